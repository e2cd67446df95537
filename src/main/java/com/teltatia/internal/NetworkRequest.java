package com.teltatia.internal;

import okhttp3.Request;

public class NetworkRequest {

    final Request request;

    private NetworkRequest(Request request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return request.toString();
    }

    public static class Builder {

        private final Request.Builder builder = new Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Builder header(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public Builder post(RequestPayload payload) {
            builder.post(payload.body);
            return this;
        }

        public NetworkRequest build() {
            return new NetworkRequest(builder.build());
        }
    }
}
