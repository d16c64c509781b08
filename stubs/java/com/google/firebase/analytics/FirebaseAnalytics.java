// Stand-in for Firebase Analytics: events are written to the log instead of being sent to Google.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Runs no name or parameter checks, unlike Firebase, which drops events with invalid names.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(name);
        if (params != null)
            for (String key : params.keySet())
                sb.append(' ').append(key).append('=').append(params.get(key));
        Log.i("FirebaseAnalytics", sb.toString());
    }
}
