// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), a vendor
// service that is not rebuilt: a user property the app sets is written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setUserProperty(String name, String value) {
        Log.d("FirebaseAnalytics", "User property " + name + "=" + value);
    }
}
