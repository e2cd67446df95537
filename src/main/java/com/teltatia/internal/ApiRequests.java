/*
 * Builds OkHttp requests for the account API: every builder starts with the API's two headers, and
 * its url() can be pointed at another server through a system property.
 */
package com.teltatia.internal;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Requests to the account API.
 */
public class ApiRequests {

    public static final String UPDATE_USER_URL = "https://api.parse.com/1/functions/updateUser"; //$NON-NLS-1$

    /**
     * @return a request builder that carries the API's headers
     */
    public static Request.Builder newBuilder() {
        // header() returns the same builder, so callers still hold the subclass, and their later
        // url() call goes through the override below.
        return new ApiRequestBuilder()
                .header("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID") //$NON-NLS-1$ //$NON-NLS-2$
                .header("X-Parse-REST-API-Key", "YOUR_PARSE_REST_API_KEY"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * When the system property "narrate.api.url" is set, requests go to that address instead,
     * with their own path (a local server in place of the API).
     */
    private static class ApiRequestBuilder extends Request.Builder {

        @Override
        public Request.Builder url(HttpUrl url) {
            String apiUrl = System.getProperty("narrate.api.url"); //$NON-NLS-1$
            // The encoded path starts with "/", so resolve() keeps the property's scheme, host and
            // port but takes the request's path; a property that is not a valid URL makes
            // HttpUrl.get throw.
            return super.url(apiUrl == null ? url : HttpUrl.get(apiUrl).resolve(url.encodedPath()));
        }
    }
}
