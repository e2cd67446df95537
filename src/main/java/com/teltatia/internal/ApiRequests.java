package com.teltatia.internal;

/**
 * Requests to the account API.
 */
public class ApiRequests {

    public static final String UPDATE_USER_URL = "https://api.parse.com/1/functions/updateUser"; //$NON-NLS-1$

    /**
     * @return a request builder that carries the API's headers
     */
    public static NetworkRequest.Builder newBuilder() {
        return new NetworkRequest.Builder()
                .header("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID") //$NON-NLS-1$ //$NON-NLS-2$
                .header("X-Parse-REST-API-Key", "YOUR_PARSE_REST_API_KEY"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
