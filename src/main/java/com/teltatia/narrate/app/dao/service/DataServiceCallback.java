/*
 * Forwards each result sent to this ResultReceiver to the ResultListener given to setCallback, and
 * drops results while none is set. Because it is built with a null Handler, onReceiveResult runs
 * on whichever thread delivers the result.
 */
package com.teltatia.narrate.app.dao.service;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.teltatia.internal.ResultListener;

public class DataServiceCallback extends ResultReceiver {

    private ResultListener callback;

    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (callback != null) {
            callback.onResult(resultCode, resultData);
        }
    }

    protected DataServiceCallback() {
        super(null);    
    }
}
