package com.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Records app events in the log. No analytics service is part of this app.
 */
public class AnalyticsWrapper {

    /**
     * params may be null.
     */
    public static void sendEvent(String name, String label, Map<String, String> params) {
        Log.d("ANALYTICS", name + " label=" + label + (params != null ? " params=" + params : ""));
    }
}
