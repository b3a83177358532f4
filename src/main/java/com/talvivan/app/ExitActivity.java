/*
 * Closes the application's task from any context. exitActivity starts this activity in a new task
 * that is kept out of the recents list and is shown without animation. The activity sets a layout
 * and, about 100 ms later, calls finishAndRemoveTask to remove its own task.
 */
package com.talvivan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import talvivan.mobile.R;

public class ExitActivity extends Activity {

    /**
     * Bound to the main looper, so the delayed runnable runs on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.immersive_activity);

        // Finishing through a posted runnable lets onCreate return before the task is removed.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishAndRemoveTask();
            }
        }, 100);
    }

    public static void exitActivity(Context context) {
        // A null context is ignored, so nothing starts.
        if(context != null) {
            Intent intent = new Intent(context, ExitActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context,
            // start this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }
}
