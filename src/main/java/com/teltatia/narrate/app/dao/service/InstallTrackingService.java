/*
 * Records a referral event for every intent, then reads the "referrer" extra, URL-decodes it and
 * splits it into parameters with UrlUtil.parseParams. Only when both utm_source and utm_content
 * are present does it store the decoded string and the utm_content value through
 * SettingsManager.saveReferral.
 */
package com.teltatia.narrate.app.dao.service;

import android.app.IntentService;
import android.content.Intent;

import com.teltatia.internal.EventTracker;
import com.teltatia.internal.LogUtil;
import com.teltatia.internal.UrlUtil;
import com.teltatia.internal.SettingsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class InstallTrackingService extends IntentService {

    public InstallTrackingService() {
        super("InstallTrackingService");
    }

    @Override
    protected void onHandleIntent(Intent inte) {

        LogUtil.log("InstallTrackingService", "onHandleIntent()"); //$NON-NLS-1$

        // The event is tracked before the null check, so it is counted even when no referrer
        // arrives.
        EventTracker.track("UserReferral");

        String referrer = inte.getStringExtra("referrer"); //$NON-NLS-1$

        if (referrer == null) {
            return;
        }

        String decoded = ""; //$NON-NLS-1$

        try {
            // Decodes %xx escapes and turns '+' into spaces. A malformed escape is caught, and
            // nothing is saved.
            decoded = URLDecoder.decode(referrer, "UTF-8");

            // For example, a referrer of "utm_source%3Da%26utm_content%3Db" reaches this line as
            // "utm_source=a&utm_content=b".
            Map<String, String> extractedParams = UrlUtil.parseParams(decoded);

            if (extractedParams.get("utm_source") != null //$NON-NLS-1$
                    && (extractedParams.get("utm_source") instanceof String) //$NON-NLS-1$
                    && extractedParams.get("utm_content") != null //$NON-NLS-1$
                    && (extractedParams.get("utm_content") instanceof String)) { //$NON-NLS-1$

                SettingsManager.saveReferral(this, decoded, extractedParams.get("utm_content")); //$NON-NLS-1$
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
