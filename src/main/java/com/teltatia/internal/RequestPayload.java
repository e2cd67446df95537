package com.teltatia.internal;

import okhttp3.RequestBody;

public class RequestPayload {

    final RequestBody body;

    private RequestPayload(RequestBody body) {
        this.body = body;
    }

    public static RequestPayload create(MimeType type, String content) {
        return new RequestPayload(RequestBody.create(type.mediaType, content));
    }
}
