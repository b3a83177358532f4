// Stand-in for the Samsung Pen SDK (com.samsung.android.sdk.pen.engine.SpenSimpleSurfaceView),
// written from its callers: a surface that draws the strokes of the tool types allowed to draw into
// its page, with the pen settings given, and can capture the page as a bitmap.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

public class SpenSimpleSurfaceView extends SurfaceView {

    /** Action of a tool type that does nothing on the page. */
    public static final int ACTION_NONE = 0;
    /** Action of a tool type that draws with the pen; tool types not set otherwise draw. */
    public static final int ACTION_STROKE = 2;

    private final SparseIntArray toolTypeActions = new SparseIntArray();
    private SpenSettingPenInfo penInfo;
    private SpenTouchListener touchListener;
    private SpenPageDoc pageDoc;
    private Path currentPath;

    public SpenSimpleSurfaceView(Context context) {
        super(context);
    }

    public void setToolTypeAction(int toolType, int action) {
        toolTypeActions.put(toolType, action);
    }

    public SpenSettingPenInfo getPenSettingInfo() {
        return penInfo;
    }

    public void setPenSettingInfo(SpenSettingPenInfo penInfo) {
        this.penInfo = penInfo;
    }

    public void setTouchListener(SpenTouchListener listener) {
        this.touchListener = listener;
    }

    public void setPageDoc(SpenPageDoc pageDoc, boolean update) {
        this.pageDoc = pageDoc;
        if (update) {
            update();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null && touchListener.onTouch(this, event)) {
            return true;
        }
        if (pageDoc == null || toolTypeActions.get(event.getToolType(0), ACTION_STROKE) == ACTION_NONE) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(event.getX(), event.getY());
                pageDoc.appendStroke(currentPath, newPaint());
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        currentPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    currentPath.lineTo(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentPath = null;
                break;
            default:
                break;
        }
        update();
        return true;
    }

    private Paint newPaint() {
        SpenSettingPenInfo info = penInfo != null ? penInfo : new SpenSettingPenInfo();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(info.color);
        paint.setStrokeWidth(info.size);
        return paint;
    }

    /**
     * Draws the page on the surface again, when the surface is there.
     */
    public void update() {
        SurfaceHolder holder = getHolder();
        if (pageDoc == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            pageDoc.draw(canvas);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * The page as a bitmap of the view's size (the page's size before layout). The flag is not
     * used by this stand-in.
     */
    public Bitmap captureCurrentView(boolean flag) {
        int width = getWidth() > 0 ? getWidth() : (pageDoc != null ? pageDoc.getWidth() : 1);
        int height = getHeight() > 0 ? getHeight() : (pageDoc != null ? pageDoc.getHeight() : 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (pageDoc != null) {
            pageDoc.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    public void close() {
        touchListener = null;
        pageDoc = null;
        currentPath = null;
    }
}
