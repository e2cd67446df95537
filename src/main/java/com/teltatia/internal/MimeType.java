package com.teltatia.internal;

import okhttp3.MediaType;

public class MimeType {

    final MediaType mediaType;

    private MimeType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public static MimeType parse(String type) {
        return new MimeType(MediaType.parse(type));
    }
}
