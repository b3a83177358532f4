/*
 * Declares the contract that CanvasFactory returns and callers drive. A canvas is attached into a
 * FrameLayout and configured through setters. It is later queried for the bitmap, pressure range,
 * pen type, sign area and serialized point data, then released. In DefaultSignatureCanvas the view
 * exists only after attach, so setters called before it have no effect there.
 */
package com.talvivan.digitalized_android.canvas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.talvivan.digitalized_android.CanvasListener;
import com.talvivan.digitalized_android.model.CanvasConfiguration;
import com.talvivan.digitalized_android.model.SignatureParams;
import com.talvivan.digitalized_android.model.SignatureParams.PenType;

/**
 * Interfaz común para implementaciones de captura de firma manuscrita.
 */
public interface SignatureCanvas {

    void clear();

    void setStrokeWidth(int width);

    void setCanvasListener(CanvasListener listener);

    void setParams(SignatureParams params);

    void setPointRegister(StringBuilder pointRegister);

    void setDrawingEnabled(boolean enabled);

    /**
     * Lets CanvasFactory pass over an implementation the device cannot run.
     */
    boolean isSupported(Context context);

    boolean attach(FrameLayout container, Activity activity, CanvasConfiguration configuration);

    View getView();

    void setColor(int color);

    float getMaxPressure();

    boolean hasSignature();

    SignatureParams getSignatureParams();

    PenType getPenType();

    float getMinPressure();

    Bitmap getBitmap();

    boolean finishDrawing();

    int getColor();

    int getStrokeWidth();

    String getSignatureData();

    void release();
}
