/*
 * Writes each event to the debug log as "category: value" under one tag; the context passed to the
 * constructor is not kept.
 */
package com.Talnelor.deepsleep.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes app events to the log; no analytics service is used.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public Analytics(Context context) {
    }

    public void logEvent(String category, String value) {
        Log.d(TAG, category + ": " + value);
    }
}
