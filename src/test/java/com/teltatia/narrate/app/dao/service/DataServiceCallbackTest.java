/*
 * Checks that the callback drops a result sent before a listener is set and delivers the ones sent
 * after.
 */
package com.teltatia.narrate.app.dao.service;

import static org.junit.Assert.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataServiceCallbackTest {

    @Test
    public void resultsReachTheListenerOnceSet() {
        List<Integer> received = new ArrayList<Integer>();
        DataServiceCallback callback = new DataServiceCallback();
        // No listener is set yet, so code 1 is lost and only 5 should arrive.
        callback.send(1, Bundle.EMPTY);
        callback.setCallback((resultCode, resultData) -> received.add(resultCode));
        callback.send(5, Bundle.EMPTY);

        assertEquals(List.of(5), received);
    }
}
