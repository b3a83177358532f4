// Stand-in for the Samsung Pen SDK (com.samsung.android.sdk.pen.engine.SpenTouchListener), written
// from its callers: sees each touch on a SpenSimpleSurfaceView before the view draws it; returning
// true keeps the view from drawing that event.
package com.samsung.android.sdk.pen.engine;

import android.view.MotionEvent;
import android.view.View;

public interface SpenTouchListener {

    boolean onTouch(View view, MotionEvent event);
}
