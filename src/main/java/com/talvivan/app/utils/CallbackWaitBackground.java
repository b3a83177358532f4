/*
 * An abstract callback with one hook that receives an untyped Object result.
 */
package com.talvivan.app.utils;

public abstract class CallbackWaitBackground {

    public abstract void onResult(Object result);
}
