/*
 * Keeps one SignatureCanvas behind a lazily created shared instance and forwards drawing, styling
 * and data calls to it. One of the init methods must run first. It asks CanvasFactory for a canvas
 * suited to the activity and falls back to DefaultSignatureCanvas when that canvas will not
 * attach. Until a canvas exists, each getter returns a fixed default (null, 0, 0.0f, an empty
 * string, UNKNOWN, true or false) and each setter does nothing, so calls made too early are lost.
 */
package com.talvivan.digitalized_android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.talvivan.digitalized_android.canvas.CanvasFactory;
import com.talvivan.digitalized_android.canvas.SignatureCanvas;
import com.talvivan.digitalized_android.canvas.basic.DefaultSignatureCanvas;
import com.talvivan.digitalized_android.canvas.spen.SpenSignatureCanvas;
import com.talvivan.digitalized_android.model.CanvasConfiguration;
import com.talvivan.digitalized_android.model.SignatureParams;

/**
 * Canvas manager to contral the Canvas actions
 */
public class CanvasManager {
    /**
     * Set only by init or by the task it posts. release leaves the reference in place, so later
     * calls still reach the released canvas.
     */
    private SignatureCanvas canvas;

    private static CanvasManager instance;

    private CanvasManager() {
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards, so all
     * callers share one canvas.
     */
    public static CanvasManager getInstance() {
        if (instance == null) {
            instance = new CanvasManager();
        }
        return instance;
    }

    public void clearCanvas() {
        if (canvas != null) {
            canvas.clear();
        }
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (canvas != null) {
            bitmap = canvas.getBitmap();
        }
        return bitmap;
    }

    public View getCanvasView() {
        View v = null;
        if (canvas != null) {
            v = canvas.getView();
        }
        return v;
    }

    /**
     * Returns 0 before init, which as an Android color int is fully transparent black.
     */
    public int getColor() {
        int color = 0;
        if (canvas != null) {
            color = canvas.getColor();
        }
        return color;
    }


    public float getMaxPressure() {
        float maxPressure = 0.0f;
        if (canvas != null) {
            maxPressure = canvas.getMaxPressure();
        }
        return maxPressure;
    }


    public float getMinPressure() {
        float minPressure = 0.0f;
        if (canvas != null) {
            minPressure = canvas.getMinPressure();
        }
        return minPressure;
    }

    /**
     * Returns the empty string, not null, while no canvas exists.
     */
    public String getPointRegister() {
        String pointRegister = "";
        if (canvas != null) {
            pointRegister = canvas.getSignatureData();
        }
        return pointRegister;
    }

    public SignatureParams getSignatureParams() {
        SignatureParams params = null;
        if (canvas != null) {
            params = canvas.getSignatureParams();
        }
        return params;
    }


    public int getStrokeWidth() {
        int strokeWidth = 0;
        if (canvas != null) {
            strokeWidth = canvas.getStrokeWidth();
        }
        return strokeWidth;
    }

    /**
     * Falls back to PenType.UNKNOWN while no canvas exists.
     */
    public SignatureParams.PenType getType() {
        SignatureParams.PenType penType = SignatureParams.PenType.UNKNOWN;
        if (canvas != null) {
            penType = canvas.getPenType();
        }
        return penType;
    }

    /**
     * Probes a new SpenSignatureCanvas with the given context. The held canvas is neither used nor
     * replaced, so this can run before init.
     */
    public boolean isCompatibleWithSPen(Context context) {
        SpenSignatureCanvas spenSignatureCanvas = new SpenSignatureCanvas();
        return spenSignatureCanvas.isSupported(context);
    }

    /**
     * Reports true before init. After init it returns whatever canvas.finishDrawing() returns.
     */
    public boolean isDrawingEnabled() {
        boolean isDrawingEnabled = true;
        if (canvas != null) {
            isDrawingEnabled = canvas.finishDrawing();
        }
        return isDrawingEnabled;
    }

    public boolean isSignatureDrawn() {
        boolean isDrawn = false;
        if (canvas != null) {
            isDrawn = canvas.hasSignature();
        }
        return isDrawn;
    }


    /**
     * Attaches at once on the calling thread. If the device-specific canvas's attach returns
     * false, a DefaultSignatureCanvas is attached to the same layout with the same configuration.
     */
    public void init(final FrameLayout layout, final Activity activity, final CanvasConfiguration configuration) {
        // Using CanvasFactory to create the correct signature canvas basing on
        // the current device
        canvas = CanvasFactory.create(activity);
        // Attaching the canvas
        // If attach is false, the device has not the same specs used to attach
        if (!canvas.attach(layout, activity, configuration)) {
            // The fallback's own attach result is not checked, and this canvas is kept either way.
            canvas = new DefaultSignatureCanvas();
            canvas.attach(layout, activity, configuration);
        }
    }

    /**
     * Does the same work as the three-argument init, but on the main thread after millsTimeout
     * milliseconds. Calls made before the task runs see no canvas, or the previous one. A null
     * millsTimeout throws when it is unboxed at postDelayed.
     */
    public void init(final FrameLayout layout, final Activity activity, final CanvasConfiguration configuration, Integer millsTimeout) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable attachCanvas = new Runnable() {
            @Override
            public void run() {
                // Using CanvasFactory to create the correct signature canvas basing on
                // the current device
                canvas = CanvasFactory.create(activity);
                // Attaching the canvas
                // If attach is false, the device has not the same specs used to attach
                if (!canvas.attach(layout, activity, configuration)) {
                    canvas = new DefaultSignatureCanvas();
                    canvas.attach(layout, activity, configuration);
                }
            }
        };
        mainHandler.postDelayed(attachCanvas,millsTimeout);
    }

    public void release() {
        if (canvas != null) {
            canvas.release();
        }
    }

    public void setCanvasListener(CanvasListener listener) {
        if (canvas != null) {
            canvas.setCanvasListener(listener);
        }
    }

    public void setColor(int color) {
        if (canvas != null) {
            canvas.setColor(color);
        }
    }

    public void setDrawingEnabled(boolean enable) {
        if (canvas != null) {
            canvas.setDrawingEnabled(enable);
        }
    }

    public void setPointRegister(StringBuilder pointRegister) {
        if (canvas != null) {
            canvas.setPointRegister(pointRegister);
        }
    }

    public void setSignatureParams(SignatureParams params) {
        if (canvas != null) {
            canvas.setParams(params);
        }
    }


    public void setStrokeWidth(int strokeWidth) {
        if (canvas != null) {
            canvas.setStrokeWidth(strokeWidth);
        }
    }
}
