// Stand-in for the Samsung Pen SDK (com.samsung.android.sdk.pen.document.SpenPageDoc), written from
// its callers: one page of a note, holding the strokes drawn on it and its background color.
package com.samsung.android.sdk.pen.document;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class SpenPageDoc {

    private final int width;
    private final int height;
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private int backgroundColor = Color.WHITE;

    SpenPageDoc(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * The page keeps no undo history in this stand-in, so there is nothing to clear.
     */
    public void clearHistory() {
        // no history kept
    }

    public void removeAllObject() {
        paths.clear();
        paints.clear();
    }

    public void appendStroke(Path path, Paint paint) {
        paths.add(path);
        paints.add(paint);
    }

    public void draw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
