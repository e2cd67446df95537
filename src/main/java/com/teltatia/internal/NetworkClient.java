package com.teltatia.internal;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * HTTP client of the account API. When the system property "narrate.api.url" is set, requests
 * go to that address instead, with their own path (a local server in place of the API).
 */
public class NetworkClient {

    private final OkHttpClient client = new OkHttpClient();

    public NetworkCall newCall(NetworkRequest networkRequest) {
        Request request = networkRequest.request;
        String apiUrl = System.getProperty("narrate.api.url"); //$NON-NLS-1$
        if (apiUrl != null) {
            request = request.newBuilder().url(HttpUrl.get(apiUrl).resolve(request.url().encodedPath())).build();
        }
        return new NetworkCall(client.newCall(request));
    }
}
