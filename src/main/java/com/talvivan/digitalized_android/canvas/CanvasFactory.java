/*
 * Picks the signature canvas for the device. SpenSignatureCanvas is tried first, and
 * DefaultSignatureCanvas, whose isSupported always returns true, is used when the first reports no
 * support.
 */
package com.talvivan.digitalized_android.canvas;

import android.content.Context;

import com.talvivan.digitalized_android.canvas.basic.DefaultSignatureCanvas;
import com.talvivan.digitalized_android.canvas.spen.SpenSignatureCanvas;

/**
 * Factoría para seleccionar la implementación disponible del canvas.
 */
public class CanvasFactory {

    public static SignatureCanvas create(Context context) {
        SignatureCanvas canvas = new SpenSignatureCanvas();
        if (!canvas.isSupported(context)) {
            canvas = new DefaultSignatureCanvas();
        }
        return canvas;
    }
}
