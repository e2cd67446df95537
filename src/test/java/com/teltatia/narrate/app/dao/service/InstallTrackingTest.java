/*
 * Simulates a Play install by broadcasting INSTALL_REFERRER to the app, running the service its
 * receiver starts, and reloading the settings. The referrer arrives percent-encoded; it is saved
 * decoded, with utm_content also kept in a field of its own.
 */
package com.teltatia.narrate.app.dao.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.teltatia.narrate.app.GlobalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {

    private static void install(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        app.sendBroadcast(referrer == null ? broadcast : broadcast.putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
        // The service the receiver started is taken from the shadow and handled here
        // synchronously.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(InstallTrackingService.class, started).create().handleIntent();
        GlobalApplication.refreshSettings();
    }

    @Test
    public void referralWithSourceAndContentIsSaved() {
        install("utm_source%3Dmail%26utm_content%3Dfriend%2B1");

        // %3D, %26 and %2B decode to '=', '&' and '+'. The '+' stays as it is in referralContent
        // rather than becoming a space.
        assertEquals("utm_source=mail&utm_content=friend+1", GlobalApplication.getSettings().referrer);
        assertEquals("friend+1", GlobalApplication.getSettings().referralContent);
    }

    @Test
    public void referralWithoutContentReferrerOrValidEscapeSavesNothing() {
        // A missing utm_content, a missing referrer and a bad escape each leave both fields null.
        install("utm_source%3Dmail");
        install(null);
        install("utm_source%3Dmail%26utm_content%3D%zz");

        assertNull(GlobalApplication.getSettings().referrer);
        assertNull(GlobalApplication.getSettings().referralContent);
    }
}
