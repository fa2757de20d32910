// Stand-in for Crashlytics crash reporting (a remote service): records by logging under its own
// tag.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    public static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded exception", throwable);
    }
}
