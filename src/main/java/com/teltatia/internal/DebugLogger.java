/*
 * Debug logging for the settings screens, passed straight on to LogUtil.
 */
package com.teltatia.internal;

/**
 * Debug logging of the settings screens; hands on to LogUtil.
 */
public class DebugLogger {

    public static void log(String tag, String message) {
        LogUtil.log(tag, message);
    }
}
