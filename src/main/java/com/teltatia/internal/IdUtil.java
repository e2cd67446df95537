package com.teltatia.internal;

import java.util.UUID;

public class IdUtil {

    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
