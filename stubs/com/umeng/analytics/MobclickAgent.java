package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Umeng analytics SDK (com.umeng.umsdk:common), whose classes do not load under
 * Robolectric (their bytecode fails verification). Only the calls the app makes: each event is
 * written to the Android log under the tag "MobclickAgent" instead of being sent to Umeng.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i(TAG, "onEvent " + eventId + " " + new TreeMap<>(params));
    }
}
