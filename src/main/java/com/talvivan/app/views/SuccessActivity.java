/*
 * Shows the success_activity layout. Its builder makes an explicit intent for this screen, can set
 * flags on it, and starts it from the context it was given.
 */
package com.talvivan.app.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import talvivan.mobile.R;

/**
 * Pantalla final que indica que la operación se ha realizado correctamente (finishWith=message).
 */
public class SuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_activity);
    }

    public static IntentBuilder intent(Context context) {
        return new IntentBuilder(context);
    }

    public static class IntentBuilder {
        private final Intent intent;
        private final Context context;

        public IntentBuilder(Context context) {
            this.context = context;
            this.intent = new Intent(context, SuccessActivity.class);
        }

        public IntentBuilder flags(int intentFlags) {
            // setFlags replaces any flags already on the intent rather than adding to them.
            intent.setFlags(intentFlags);
            return this;
        }

        public void start() {
            // When the context is not an activity, the caller must pass FLAG_ACTIVITY_NEW_TASK
            // through flags for the start to work.
            this.context.startActivity(this.intent);
        }
    }
}
