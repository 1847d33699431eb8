/*
 * Stand-in for the mediation host SDK that loads native-ad adapters (an ad service, not rebuilt):
 * only the members the adapter and its host's part call.
 */
package com.brilano.sdk.core.api;

import java.util.Map;

public abstract class ATInitMediation {

    /** The map's value for the key as text, or "" when it is missing. */
    public static String getStringFromMap(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : value.toString();
    }
}
