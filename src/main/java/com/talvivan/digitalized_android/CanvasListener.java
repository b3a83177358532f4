package com.talvivan.digitalized_android;

import android.view.MotionEvent;
import android.view.View;

/**
 * Canvas coverting for the descropton of the methods to override
 */
public interface CanvasListener {

	/**
	 * Callback to determine the first touch action
	 * @param view View touched
	 * @param event MotionEvent
	 */
	void onFirstTouch(View view, MotionEvent event);

	/**
	 *@param view View touched
	 * @param event MotionEvent
	 */
	void onTouchOutOfCanvas(View view, MotionEvent event);
}
