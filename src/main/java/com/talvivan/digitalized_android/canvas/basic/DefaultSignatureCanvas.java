/*
 * Adapts SignatureView to the SignatureCanvas contract. attach builds the view, adds it to the
 * container and starts a fresh SignatureParams. Most other methods forward to that view behind a
 * null check, so before attach the setters are dropped and the getters return 0, null, UNKNOWN or
 * true. getSignatureParams fills fixed pressure bounds, the pen type and the on-screen area.
 * getSignatureData closes the raw point register into a bracketed array of strokes.
 */
package com.talvivan.digitalized_android.canvas.basic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talvivan.digitalized_android.CanvasListener;
import com.talvivan.digitalized_android.canvas.SignatureCanvas;
import com.talvivan.digitalized_android.model.CanvasConfiguration;
import com.talvivan.digitalized_android.model.Rectangle;
import com.talvivan.digitalized_android.model.SignatureParams;
import com.talvivan.digitalized_android.model.SignatureParams.PenType;

/**
 * Canvas basado en la vista de firma propia de la librería.
 */
public class DefaultSignatureCanvas implements SignatureCanvas {

    /**
     * Created by attach and null until then, which is what the null checks in the other methods
     * guard against.
     */
    private SignatureView signatureView;
    private SignatureParams params;

    @Override
    public void clear() {
        if (signatureView != null) {
            signatureView.clear();
        }
    }

    @Override
    public void setStrokeWidth(int width) {
        if (signatureView != null) {
            signatureView.setStrokeWidth(width);
        }
    }

    /**
     * As with the other forwarding setters, a value passed before attach is discarded rather than
     * kept for the view created later.
     */
    @Override
    public void setCanvasListener(CanvasListener listener) {
        if (signatureView != null) {
            signatureView.setCanvasListener(listener);
        }
    }

    /**
     * Replaces the params that getSignatureParams completes; a later attach overwrites whatever
     * was set here.
     */
    @Override
    public void setParams(SignatureParams params) {
        this.params = params;
    }

    @Override
    public void setPointRegister(StringBuilder pointRegister) {
        if (signatureView != null) {
            signatureView.setPointRegister(pointRegister);
        }
    }

    @Override
    public void setDrawingEnabled(boolean enabled) {
        if (signatureView != null) {
            signatureView.setDrawingEnabled(enabled);
        }
    }

    @Override
    public boolean isSupported(Context context) {
        return true;
    }

    @Override
    public boolean attach(FrameLayout container, Activity activity, CanvasConfiguration configuration) {
        // Each attach starts new params whose start time is in whole Unix seconds, e.g. 5,999 ms
        // gives 5.
        params = new SignatureParams();
        params.setStart_time_unix(System.currentTimeMillis() / 1000);

        // The view is built with the application context and fills the container; its bitmap
        // exists only once layout gives it a size.
        signatureView = new SignatureView(activity.getApplicationContext(), configuration);
        signatureView.setDrawingCacheEnabled(true);

        ViewGroup.LayoutParams signatureLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(signatureView, signatureLayoutParams);
        return true;
    }

    @Override
    public View getView() {
        return signatureView;
    }

    @Override
    public void setColor(int color) {
        if (signatureView != null) {
            signatureView.setColor(color);
        }
    }

    @Override
    public float getMaxPressure() {
        return signatureView != null ? signatureView.getMaxPressure() : 0f;
    }

    @Override
    public boolean hasSignature() {
        // A register exists as soon as any event is handled, hover included, so hasDrawn is also
        // needed to prove that something was actually painted.
        return signatureView != null
                && signatureView.getPointRegister() != null
                && signatureView.getPointRegister().length() > 0
                && signatureView.hasDrawn();
    }

    @Override
    public SignatureParams getSignatureParams() {
        // Returns null when neither attach nor setParams supplied params; otherwise it mutates and
        // returns that same object.
        if (this.params != null) {
            // Pressure bounds are written as a fixed 1 and 0 here, not as the view's tracked
            // minimum and maximum.
            this.params.setMaxPressure(1f);
            this.params.setMinPressure(0f);
            this.params.setPenType(getPenType());
            int[] location = new int[2];
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            // Without a view the sign area stays the zero rectangle; with one it is the view's box
            // in screen coordinates, e.g. a 600x300 view at (40, 200) gives (40, 200, 640, 500).
            if (signatureView != null) {
                signatureView.getLocationOnScreen(location);
                left = location[0];
                top = location[1];
                right = left + signatureView.getWidth();
                bottom = top + signatureView.getHeight();
            }
            this.params.setSignArea(new Rectangle(left, top, right, bottom));
        }
        return this.params;
    }
 
    @Override
    public PenType getPenType() {
        // Maps the view's current tool mode; only a missing view or a tool type outside the three
        // listed gives UNKNOWN.
        PenType penType = PenType.UNKNOWN;
        if (signatureView != null) {
            if (signatureView.getEventToolType() == MotionEvent.TOOL_TYPE_STYLUS) {
                penType = PenType.STYLUS;
            } else if (signatureView.getEventToolType() == MotionEvent.TOOL_TYPE_FINGER) {
                penType = PenType.FINGER;
            } else if (signatureView.getEventToolType() == MotionEvent.TOOL_TYPE_MOUSE) {
               penType = PenType.MOUSE;
            }
        }
        return penType;
    }

    @Override
    public float getMinPressure() {
        return signatureView != null ? signatureView.getMinPressure() : 0f;
    }

    @Override
    public Bitmap getBitmap() {
        return signatureView != null ? signatureView.getBitmap() : null;
    }

    @Override
    public boolean finishDrawing() {
        if (signatureView != null) {
            // Reports the view's drawing-enabled flag, or true when there is no view.
            return signatureView.isDrawingEnabled();
        }
        return true;
    }

    @Override
    public int getColor() {
        return signatureView != null ? signatureView.getColor() : 0;
    }

    @Override
    public int getStrokeWidth() {
        // This is the paint's current width in pixels, truncated. Each draw call resets it from
        // pressure, so it reflects the last segment drawn rather than the configured base width in
        // dp.
        return signatureView != null ? (int) signatureView.getStrokeWidth() : 0;
    }

    @Override
    public String getSignatureData() {
        // Returns null when there is no view or no register yet, which includes right after clear.
        if (signatureView == null || signatureView.getPointRegister() == null) {
            return null;
        }
        // Works on a copy, so the view's register is left untouched. After a finished stroke the
        // register ends in "],[", so trimming two characters and wrapping turns "[[P]],[" into
        // "[[P]]" and then "[[[P]]]".
        StringBuilder builder = new StringBuilder(signatureView.getPointRegister());
        // A register that holds only its opening "[" yields null.
        if (builder.length() > 2) {
            builder.setLength(builder.length() - 2);
            String data = "[" + builder + "]";
            // While a stroke is still open the register ends in "...,1],", and the trim cuts the
            // point's closing bracket. The character before the final "]" is then not a bracket,
            // so "]]" is appended, giving "[[[P]]]" again.
            if (data.length() > 3 && !"]".equals(String.valueOf(data.charAt(data.length() - 2)))) {
                data += "]]";
            }
            return data;
        }
        return null;
    }

    @Override
    public void release() {
        // No hay recursos adicionales que liberar en esta implementación
    }
}
