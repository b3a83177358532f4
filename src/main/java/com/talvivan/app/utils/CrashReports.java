/*
 * Sends non-null throwables to Firebase Crashlytics as non-fatal exception records; null is
 * ignored.
 */
package com.talvivan.app.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReports {

    public static void log(Throwable e){
        if(e != null)
            FirebaseCrashlytics.getInstance().recordException(e);
    }
}
