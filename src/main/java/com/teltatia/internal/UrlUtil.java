/*
 * Splits a query string into a name-to-value map and leaves percent escapes undecoded.
 */
package com.teltatia.internal;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {

    /**
     * Splits "a=b&c=d" into its names and values; a part without '=' maps to "".
     */
    public static Map<String, String> parseParams(String query) {
        Map<String, String> params = new HashMap<String, String>();
        // Only the first '=' splits a part, so "a=b=c" maps a to "b=c"; a repeated name keeps its
        // last value.
        for (String part : query.split("&")) { //$NON-NLS-1$
            int eq = part.indexOf('=');
            if (eq < 0) {
                params.put(part, ""); //$NON-NLS-1$
            } else {
                params.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return params;
    }
}
