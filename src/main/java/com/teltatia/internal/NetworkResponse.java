package com.teltatia.internal;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkResponse {

    private final Response response;

    NetworkResponse(Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public ResponseBody body() {
        return response.body();
    }
}
