/*
 * An abstract callback with two hooks: one receives a DigitalizedParams result and an Activity,
 * the other takes no arguments.
 */
package com.talvivan.app.utils;

import android.app.Activity;

import com.talvivan.digitalized_android.model.DigitalizedParams;

public abstract class CallbackSignDialog {

    public abstract void onResult(DigitalizedParams result, Activity activity);

    public abstract void onDismiss();
}
