/*
 * Builds a JSON body from the current settings and posts it to the account API's update-user URL
 * on a background thread. It reports true only for a successful HTTP status. Network and JSON
 * failures are logged and returned as false rather than thrown.
 */
package com.teltatia.internal;

import android.os.AsyncTask;

import com.teltatia.narrate.app.GlobalApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the stored user's details (user id, email and install referral) to the account API.
 */
public class UserUpdateTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * @return whether the API accepted the update
     */
    @Override
    public Boolean doInBackground(Void... params) {
        AppSettings settings = GlobalApplication.getSettings();
        try {
            JSONObject body = new JSONObject();
            // org.json drops a key whose value is null, so a null field such as userId is left out
            // of the body.
            body.put("userId", settings.userId); //$NON-NLS-1$
            body.put("email", settings.email); //$NON-NLS-1$
            body.put("referrer", settings.referrer); //$NON-NLS-1$
            body.put("referralContent", settings.referralContent); //$NON-NLS-1$
            Request request = ApiRequests.newBuilder()
                    .url(ApiRequests.UPDATE_USER_URL)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString())) //$NON-NLS-1$
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();
            // Only the status is used, so the body is closed at once to release the connection.
            response.body().close();
            boolean accepted = response.isSuccessful();
            LogUtil.log(AccountService.class.getSimpleName(), "User update accepted: " + accepted); //$NON-NLS-1$
            return accepted;
        } catch (IOException | JSONException e) {
            LogUtil.log(AccountService.class.getSimpleName(), "User update failed: " + e); //$NON-NLS-1$
            return false;
        }
    }
}
