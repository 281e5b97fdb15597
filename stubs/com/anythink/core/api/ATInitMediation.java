package com.anythink.core.api;

import java.util.Map;

/** Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network. Base of a network's init manager, with the map readers adapters use on their extras. */
public abstract class ATInitMediation {

    public static String getStringFromMap(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : value.toString();
    }

    public static int getIntFromMap(Map<String, Object> map, String key) {
        try {
            return Integer.parseInt(getStringFromMap(map, key).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
