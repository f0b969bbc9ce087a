// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served
// in this build. It keeps the logged events in memory and writes them to the log; nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Names of the events logged so far, oldest first. */
    public final List<String> events = new ArrayList<>();
    /** The parameters of each event, in the same order as events. */
    public final List<Bundle> params = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle bundle) {
        synchronized (events) {
            events.add(name);
            params.add(bundle);
        }
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + bundle);
    }
}
