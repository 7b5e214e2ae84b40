package com.dradetor.mobile.library.common;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the usage-analytics service, whose SDK cannot be had here: it only logs the start
 * and end of a session.
 */
public class FlurryHelper {
    /**
     * The key is not used; only the context's class name is logged, so context must not be null.
     */
    public static void startLoging(Context context, String key) {
        Log.d("FlurryHelper", "session start: " + context.getClass().getSimpleName());
    }

    public static void stopLoging(Context context) {
        Log.d("FlurryHelper", "session end: " + context.getClass().getSimpleName());
    }
}
