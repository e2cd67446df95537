package com.teltatia.internal;

import java.io.IOException;

import okhttp3.Call;

public class NetworkCall {

    private final Call call;

    NetworkCall(Call call) {
        this.call = call;
    }

    /**
     * Sends the request and waits for the answer on the calling thread.
     */
    public NetworkResponse execute() throws IOException {
        return new NetworkResponse(call.execute());
    }
}
