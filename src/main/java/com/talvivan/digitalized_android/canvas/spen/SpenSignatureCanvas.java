/*
 * Implements the signature canvas on a pen-SDK drawing surface. attach initialises the SDK, adds a
 * transparent surface to the given layout, wires touch and hover listeners, and creates a one-page
 * note document that holds the rendered ink. Each accepted event passes through acceptEvent, which
 * may switch from finger to stylus mode, and then through recordEvent, which appends its samples
 * as text arrays to a shared buffer. getSignatureData closes that buffer into a nested array of
 * strokes, while getBitmap, getSignatureParams and the pressure getters report the image, area,
 * pen type and pressure range. The pen, color and capture methods do nothing until attach has run,
 * and release closes the surface and the document.
 */
package com.talvivan.digitalized_android.canvas.spen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenSimpleSurfaceView;
import com.samsung.android.sdk.pen.engine.SpenTouchListener;
import com.talvivan.digitalized_android.CanvasListener;
import com.talvivan.digitalized_android.DigitalizedUtil;
import com.talvivan.digitalized_android.R;
import com.talvivan.digitalized_android.canvas.SignatureCanvas;
import com.talvivan.digitalized_android.model.CanvasConfiguration;
import com.talvivan.digitalized_android.model.Rectangle;
import com.talvivan.digitalized_android.model.SignatureParams;

import java.io.IOException;
import java.util.Locale;

public class SpenSignatureCanvas implements SignatureCanvas {
    /**
     * Created by attach and set to null by release; while it is null, most methods do nothing or
     * return defaults.
     */
    SpenSimpleSurfaceView surfaceView;
    /**
     * Text of recorded points: it starts as "[" and grows by one "[...]," entry per sample. Null
     * means nothing has been recorded since the last clear or attach, and setPointRegister may
     * replace it with a buffer the caller supplies.
     */
    private StringBuilder strokeBuilder;
    private CanvasListener listener;
    private boolean drawingEnabled = true;
    /**
     * Pressure range seen across all samples. The minimum starts at 1 and skips pressures at or
     * below 0.001, so lifted or hovering samples never pull it to zero. Neither clear nor attach
     * resets these values.
     */
    private float maxPressure = 0f;
    private float minPressure = 1;
    /**
     * Display density read in attach, used to scale stroke widths into pixels.
     */
    private float density = 1;
    /**
     * Event time of the first accepted touch in milliseconds. 0 means no touch yet; that value
     * both triggers onFirstTouch and blocks hover recording.
     */
    private long startTime = 0;
    /**
     * True while the current stroke has at least one point whose trailing comma has not yet been
     * closed off.
     */
    private boolean inStroke = false;
    /**
     * Set only by contact samples with pressure above 0.001, so hover points alone never make
     * hasSignature true.
     */
    private boolean drawn = false;
    /**
     * Tool the canvas currently accepts. It is finger until a stylus touches down or hovers in,
     * then stylus until clear runs.
     */
    private int toolType = MotionEvent.TOOL_TYPE_FINGER;
    /**
     * Taken from the configuration's allow-finger flag. When false, the canvas stays in stylus
     * mode and finger events are rejected.
     */
    private boolean fingerEnabled = true;
    /**
     * Document and single page created by attach. The page holds the ink the surface shows, and
     * clear empties it.
     */
    private SpenNoteDoc noteDoc;
    private SpenPageDoc pageDoc;

    private SignatureParams signatureParams;
    /**
     * Last values applied to the pen settings, returned by getColor and getStrokeWidth. penSize is
     * the width before density scaling.
     */
    private int penColor;
    private int penSize;

    /* Those models support SPen. */
    private static String[] MODEL_PREFIXES = new String[]{"GT-N", "SM-P", "SM-N"};


    /**
     * Result of handleSpenException. attach returns false after any initialisation exception,
     * whatever level it maps to.
     */
    private enum SupportLevel {SUPPORTED, NOT_SUPPORTED, PARTIALLY_SUPPORTED}


    /**
     * Types 0 and 1 only log. For types 2 to 4 the activity must not be null, since it is used to
     * build the dialog. Only type 4 gives partial support.
     */
    private SupportLevel handleSpenException(Activity activity, SsdkUnsupportedException ex) {
        ex.printStackTrace();
        switch (ex.getType()) {
            // Both cases share one branch. The warning is skipped when no activity is given, and
            // the result is still NOT_SUPPORTED.
            case 0:
            case SsdkUnsupportedException.DEVICE_NOT_SUPPORTED:
                // Spen is not supported on this device.
                if (activity != null) {
                    Log.w(SpenSignatureCanvas.class.getCanonicalName(), activity.getString(R.string.spen_not_supported), ex);
                }
                return SupportLevel.NOT_SUPPORTED;
            case 2:
                // The Spen support module needs to be installed.
                showUpdateDialog(activity, activity.getString(R.string.spen_need_install), false);
                return SupportLevel.NOT_SUPPORTED;
            case 3:
                // An update is needed.
                showUpdateDialog(activity, activity.getString(R.string.spen_need_update), false);
                return SupportLevel.NOT_SUPPORTED;
            case 4:
                // An update is recommended.
                showUpdateDialog(activity, activity.getString(R.string.spen_recommend_update), false);
                return SupportLevel.PARTIALLY_SUPPORTED;
        }
        return SupportLevel.NOT_SUPPORTED;
    }

    /**
     * Shows an alert whose positive button opens the store page for the pen support package and
     * then finishes the activity. The negative button and cancel finish it only when
     * finishOnDismiss is true, and every call in this class passes false.
     */
    private void showUpdateDialog(final Activity activity, String message, final boolean finishOnDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        builder.setTitle(activity.getString(R.string.spen_update_available));
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        final String appPackageName = "com.samsung.android.sdk.spen30";
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // New-task and clear-task flags start the store in a fresh task, because
                        // the calling activity is finished right after.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        dlg.dismiss();
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        if (finishOnDismiss) {
                            activity.finish();
                        }
                        dlg.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                if (finishOnDismiss) {
                    activity.finish();
                }
            }
        }).show();
    }

    /**
     * Decides whether an event is recorded. In stylus mode a finger event is rejected, and the
     * finger action on the surface is set to none so it draws nothing. The tool-switch check then
     * runs on every event, and drawingEnabled has the final say.
     */
    private boolean acceptEvent(MotionEvent event) {
        boolean accept = true;

        if ((toolType == MotionEvent.TOOL_TYPE_STYLUS) && (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER)) {
            surfaceView.setToolTypeAction(MotionEvent.TOOL_TYPE_FINGER, SpenSimpleSurfaceView.ACTION_NONE);
            accept = false;
        }

        // Runs after the finger check, so a stylus down that switches modes is still accepted.
        // Because clear has reset startTime, that event counts as a new first touch.
        this.handleToolSwitch(event);
        return accept && drawingEnabled;
    }

    /**
     * Resets the start time, tool mode, point buffer and drawn flag for a new signature, then
     * empties the page and redraws the surface. The pressure range and pen settings are kept.
     */
    @Override
    public void clear() {
        this.startTime = 0;
        if (fingerEnabled) {
            toolType = MotionEvent.TOOL_TYPE_FINGER;
        } else {
            toolType = MotionEvent.TOOL_TYPE_STYLUS;
        }
        // Dropping the buffer makes the next recordEvent start a new one with "[". A buffer passed
        // in through setPointRegister is detached, not emptied.
        this.strokeBuilder = null;
        this.drawn = false;

        if (pageDoc != null) {
            pageDoc.removeAllObject();
        }

        if (surfaceView != null) {
            surfaceView.update();
            // Finger drawing is restored here because acceptEvent may have set the finger action
            // to none while in stylus mode.
            if (fingerEnabled)
                surfaceView.setToolTypeAction(MotionEvent.TOOL_TYPE_FINGER, SpenSimpleSurfaceView.ACTION_STROKE);
        }


    }

    /**
     * Width is scaled by display density before it reaches the pen: width 3 at density 2.0 gives
     * size 6.0, while getStrokeWidth later returns 3. The call is ignored until attach has created
     * the surface.
     */
    @Override
    public void setStrokeWidth(int width) {
        if (surfaceView != null) {

            SpenSettingPenInfo penInfo = surfaceView.getPenSettingInfo();
            if (penInfo == null) penInfo = new SpenSettingPenInfo();

            penInfo.size = width * density;

            if (penInfo != null) {
                surfaceView.setPenSettingInfo(penInfo);
                this.penSize = width;
            }
        }
    }

    /**
     * Appends the samples of one event to the point buffer. Each point is written as
     * [x,y,pressure,time,0.0,azimuth,elevation,flag] plus a comma, with flag 1 for contact and 0
     * for hover. ACTION_UP and ACTION_HOVER_EXIT close the open stroke. The method is synchronized
     * so concurrent calls cannot interleave their appends.
     */
    public synchronized void recordEvent(MotionEvent event) {
        if (strokeBuilder == null) {
            strokeBuilder = new StringBuilder();
            strokeBuilder.append("[");
            // A fresh buffer has no open stroke, whatever the flag held before.
            this.inStroke = false;
        }

        float elevation = DigitalizedUtil.tiltToElevationDegrees(event.getAxisValue(MotionEvent.AXIS_TILT));
        float azimuth = DigitalizedUtil.orientationToAzimuthDegrees(event.getAxisValue(MotionEvent.AXIS_ORIENTATION));
        float pressure = event.getPressure();
        minPressure = pressure > 0.001 ? Math.min(pressure, minPressure) : minPressure;
        maxPressure = Math.max(pressure, maxPressure);
        // Times are relative to the first touch: with startTime 1000 and an event at 1250, the
        // point gets time 250.
        long eventTime = event.getEventTime() - startTime;
        int action = event.getAction();
        long historicalTime;
        float historicalX;
        float historicalY;
        float historicalTilt;
        float historicalOrientation;
        float historicalPressure;
        float historicalElevation;
        float historicalAzimuth;

        // Batched samples carried by the event are replayed first, in order, so the buffer keeps
        // every sample and not only the latest one. All of them share the event's action.
        int count = event.getHistorySize();
        for (int historyIndex = 0; historyIndex < count; historyIndex++) {
            historicalX = event.getHistoricalX(historyIndex);
            historicalY = event.getHistoricalY(historyIndex);
            historicalTilt = event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, historyIndex);
            historicalOrientation = event.getHistoricalAxisValue(MotionEvent.AXIS_ORIENTATION, historyIndex);
            historicalElevation = DigitalizedUtil.tiltToElevationDegrees(historicalTilt);
            historicalAzimuth = DigitalizedUtil.orientationToAzimuthDegrees(historicalOrientation);

            Log.d("Pencil", "elevation:" + historicalElevation + " azimuth:" + historicalAzimuth);

            historicalPressure = event.getHistoricalPressure(historyIndex);
            minPressure = historicalPressure > 0.001 ? Math.min(historicalPressure, minPressure) : minPressure;
            maxPressure = Math.max(historicalPressure, maxPressure);
            // A batched sample older than the first touch moves startTime back, so its relative
            // time is not negative.
            if (event.getHistoricalEventTime(historyIndex) < startTime) {
                startTime = event.getHistoricalEventTime(historyIndex);
            }
            historicalTime = event.getHistoricalEventTime(historyIndex) - startTime;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A batched sample with the same relative time as the event itself is skipped,
                    // because the event's own sample is appended after the loop.
                    if (historicalTime != eventTime) {

                        // Contact samples at or below 0.001 pressure are dropped and do not set
                        // drawn.
                        if (historicalPressure > 0.001) {
                            strokeBuilder.append("[" + historicalX + "," + historicalY + "," + historicalPressure + "," + historicalTime + "," + 0f + "," + historicalAzimuth + "," + historicalElevation + ",1" + "],");
                            inStroke = true;
                            drawn = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_HOVER_MOVE:
                    // Hover points are written whatever their pressure, with flag 0.
                    if (historicalTime != eventTime) {
                        strokeBuilder.append("[" + historicalX + "," + historicalY + "," + historicalPressure + "," + historicalTime + "," + 0f + "," + historicalAzimuth + "," + historicalElevation + ",0" + "],");
                        inStroke = true;
                    }
                    break;
                case MotionEvent.ACTION_HOVER_ENTER:
                    break;

                case MotionEvent.ACTION_HOVER_EXIT:
                    // Removing the trailing comma and appending "],[" closes the current stroke
                    // and opens the next, so "[[a],[b]," becomes "[[a],[b]],[". The inStroke check
                    // stops a second exit from closing an empty stroke.
                    if (inStroke) {
                        strokeBuilder.setLength(strokeBuilder.length() - 1);
                        strokeBuilder.append("],[");
                        inStroke = false;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // No batched points are written for an up event. The first pass closes the
                    // stroke and clears inStroke, so the later closes do nothing.
                    if (inStroke) {
                        strokeBuilder.setLength(strokeBuilder.length() - 1);
                        strokeBuilder.append("],[");
                        inStroke = false;
                    }
                    break;
                default:
                    break;
            }
        }


        // The event's own sample follows the batched-sample rules, without the duplicate-time
        // check.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressure > 0.001) {
                    strokeBuilder.append("[" + event.getX() + "," + event.getY() + "," + pressure + "," + eventTime + "," + 0f + "," + azimuth + "," + elevation + ",1" + "],");
                    inStroke = true;
                    drawn = true;
                }
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                strokeBuilder.append("[" + event.getX() + "," + event.getY() + "," + pressure + "," + eventTime + "," + 0f + "," + azimuth + "," + elevation + ",0" + "],");
                inStroke = true;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                if (inStroke) {
                    strokeBuilder.setLength(strokeBuilder.length() - 1);
                    strokeBuilder.append("],[");
                    inStroke = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inStroke) {
                    strokeBuilder.setLength(strokeBuilder.length() - 1);
                    strokeBuilder.append("],[");
                    inStroke = false;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void setCanvasListener(CanvasListener listener) {
        this.listener = listener;
    }

    @Override
    public void setParams(SignatureParams signatureParams) {
        this.signatureParams = signatureParams;
    }

    /**
     * Lets the caller supply the buffer. recordEvent appends to it as it is and only starts one
     * with "[" when the field is null. clear and attach drop it again.
     */
    @Override
    public void setPointRegister(StringBuilder pointRegister) {
        strokeBuilder = pointRegister;
    }

    /**
     * When false, acceptEvent rejects every event, so nothing more is recorded; the surface
     * listeners stay in place.
     */
    @Override
    public void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
    }

    /**
     * Reports support if the upper-cased device model starts with one of the listed prefixes, or
     * else if the system lists a feature with the name below, compared ignoring case. It does not
     * initialise the SDK, so attach can still fail on a device reported as supported.
     */
    @Override
    public boolean isSupported(Context context) {
        String model = Build.MODEL;
        for (String prefix : MODEL_PREFIXES) {
            if (model.toUpperCase(Locale.ENGLISH).startsWith(prefix)) {
                return true;
            }
        }
        PackageManager packageManager = context.getPackageManager();
        FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
        for (FeatureInfo feature : features) {
            if (feature.name != null) {
                if ("com.sec.feature.spen_usp".equalsIgnoreCase(feature.name))
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds the canvas inside the layout and returns false only when SDK initialisation throws.
     * Failures in the document setup that follows are reported, but the method still returns true.
     */
    @Override
    public boolean attach(FrameLayout layout, final Activity activity, CanvasConfiguration configuration) {
        // remove old elements
        release();

        signatureParams = new SignatureParams();
        // The start time is stored in whole seconds, so 12345678 ms becomes 12345.
        signatureParams.setStart_time_unix(System.currentTimeMillis() / 1000);

        density = activity.getResources().getDisplayMetrics().density;

        // Recording restarts with no buffer and no first touch.
        strokeBuilder = null;
        startTime = 0;

        // Initialize
        Spen spenPackage = new Spen();
        boolean isFeatureEnabled = false;

        try {
            spenPackage.initialize(activity);
            // The feature flag read here only decides whether a short notice is shown later.
            isFeatureEnabled = spenPackage.isFeatureEnabled(0);
        } catch (Throwable ex) {
            // Only the SDK's unsupported exception leads to a dialog or log; any other failure
            // returns false with no message.
            if (ex instanceof SsdkUnsupportedException) {
                handleSpenException(activity, (SsdkUnsupportedException) ex);
            }
            return false;
        }

        surfaceView = new SpenSimpleSurfaceView(activity);
        layout.addView(surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // The surface is drawn above the window with a transparent pixel format, so only the ink
        // covers what lies beneath.
        surfaceView.setZOrderOnTop(true);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);

        // A configuration that disallows fingers locks the canvas in stylus mode; a null
        // configuration allows fingers.
        if (configuration != null && !configuration.isAllowFinger()) {
            surfaceView.setToolTypeAction(MotionEvent.TOOL_TYPE_FINGER, SpenSimpleSurfaceView.ACTION_NONE);
            toolType = MotionEvent.TOOL_TYPE_STYLUS;
            fingerEnabled = false;
        } else {
            surfaceView.setToolTypeAction(MotionEvent.TOOL_TYPE_FINGER, SpenSimpleSurfaceView.ACTION_STROKE);
            toolType = MotionEvent.TOOL_TYPE_FINGER;
            fingerEnabled = true;
        }

        signatureParams.setPenType(getPenType());

        // Two further tool types are set to draw nothing.
        surfaceView.setToolTypeAction(5, SpenSimpleSurfaceView.ACTION_NONE);
        surfaceView.setToolTypeAction(6, SpenSimpleSurfaceView.ACTION_NONE);

        surfaceView.setTouchListener(new SpenTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean status = false;

                // An accepted touch sets the start time on the first touch, notifies the listener,
                // reports points outside the surface and then records the event. Both branches
                // return false, so the listener never marks an event as consumed.
                if (acceptEvent(event)) {
                    // It's the first touch
                    if (startTime == 0) {
                        startTime = event.getEventTime();
                        if (listener != null)
                            listener.onFirstTouch(v, event);
                    }
                    // A point counts as outside when either coordinate is negative or beyond the
                    // surface width or height. It is still recorded.
                    if (surfaceView != null && listener != null && (event.getX() < 0 || event.getY() < 0 || event.getX() > surfaceView.getWidth() || event.getY() > surfaceView.getHeight())) {
                        listener.onTouchOutOfCanvas(surfaceView, event);
                    }
                    recordEvent(event);
                    status = false;
                } else {
                    status = false;
                }


                return status;
            }
        });

        surfaceView.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View view, MotionEvent event) {
                // Hover is recorded only after the first touch, so pen movement above the screen
                // before signing begins is ignored.
                if (SpenSignatureCanvas.this.acceptEvent(event) && SpenSignatureCanvas.this.startTime != 0) {
                    SpenSignatureCanvas.this.recordEvent(event);
                }
                return false;
            }
        });

        if (!isFeatureEnabled) {
            Toast.makeText(activity, activity.getString(R.string.spen_disabled), Toast.LENGTH_SHORT).show();
        }

        try {
            // A layout that has not been measured yet reports zero size, so the document falls
            // back to the display size.
            if (layout.getWidth() != 0 && layout.getHeight() != 0) {
                noteDoc = new SpenNoteDoc(activity, layout.getWidth(), layout.getHeight());
            } else {
                noteDoc = new SpenNoteDoc(activity, activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight());
            }

            pageDoc = noteDoc.appendPage();
            pageDoc.setBackgroundColor(Color.TRANSPARENT);
            pageDoc.clearHistory();
            surfaceView.setPageDoc(pageDoc, true);
        } catch (IOException e) {
            Toast.makeText(activity, activity.getString(R.string.error_create_doc), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A configured color of 0, or a width of 0 or less, counts as unset and keeps the pen's
        // current value.
        if (configuration != null && configuration.getStrokeColor() != 0) {
            setColor(configuration.getStrokeColor());
        }

        if (configuration != null && configuration.getStrokeWidth() > 0) {
            setStrokeWidth(configuration.getStrokeWidth());
        }

        return true;
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    /**
     * Stores the color in the pen settings and in penColor; does nothing before attach.
     */
    @Override
    public void setColor(int color) {
        if (surfaceView != null) {

            SpenSettingPenInfo penInfo = surfaceView.getPenSettingInfo();
            if (penInfo == null) penInfo = new SpenSettingPenInfo();

            penInfo.color = color;

            if (penInfo != null) {
                surfaceView.setPenSettingInfo(penInfo);
                this.penColor = color;
            }
        }
    }

    /**
     * Switches from finger to stylus mode the first time a stylus touches down or hovers in while
     * in finger mode. clear runs first because it resets the tool type. It also discards the
     * finger strokes drawn so far, so the signature holds only stylus input.
     */
    public void handleToolSwitch(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER)
                && toolType == MotionEvent.TOOL_TYPE_FINGER
                && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            this.clear();
            toolType = event.getToolType(0);
        }
    }

    @Override
    public float getMaxPressure() {
        return maxPressure;
    }


    /**
     * True only when the buffer is non-empty and at least one contact point above the pressure
     * threshold was written since the last clear. A bare "[" or a buffer holding only hover points
     * does not count.
     */
    @Override
    public boolean hasSignature() {
        return strokeBuilder != null && strokeBuilder.length() > 0 && this.drawn;
    }

    /**
     * Refreshes the params before returning them: pressure bounds are set to the fixed range 0 to
     * 1, the sign area to the surface's on-screen rectangle, and the pen type to the current mode.
     * Without a surface, the area is all zeros; if no params were ever set, null is returned.
     */
    @Override
    public SignatureParams getSignatureParams() {
        if (signatureParams != null) {

            signatureParams.setMaxPressure(1f);
            signatureParams.setMinPressure(0f);

            int[] location = new int[2];
            int left = 0, top = 0, right = 0, bottom = 0;
            if (surfaceView != null) {
                surfaceView.getLocationOnScreen(location);
                left = location[0];
                top = location[1];
                // A 600 by 300 surface at screen position (20, 100) gives the rectangle 20, 100,
                // 620, 400.
                right = left + surfaceView.getWidth();
                bottom = top + surfaceView.getHeight();
            }

            signatureParams.setSignArea(new Rectangle(left, top, right, bottom));
            signatureParams.setPenType(getPenType());
        }
        return signatureParams;
    }

    /**
     * FINGER requires finger input to be allowed as well as finger mode. Stylus mode maps to SPEN,
     * the mouse type to MOUSE, and anything else to UNKNOWN.
     */
    @Override
    public SignatureParams.PenType getPenType() {
        SignatureParams.PenType penType = SignatureParams.PenType.UNKNOWN;
        if (fingerEnabled && toolType == MotionEvent.TOOL_TYPE_FINGER) {
            penType = SignatureParams.PenType.FINGER;
        } else if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
            penType = SignatureParams.PenType.SPEN;
        } else if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
            penType = SignatureParams.PenType.MOUSE;
        }
        return penType;
    }

    @Override
    public float getMinPressure() {
        return minPressure;
    }

    /**
     * Captures what the surface currently shows. Returns null before attach, or when the capture
     * throws, after logging the error.
     */
    @Override
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        try {
            if (surfaceView != null) {
                bitmap = surfaceView.captureCurrentView(false);
            }
        } catch (Exception e) {
            Log.e("a", e.getLocalizedMessage(), e);
        }
        return bitmap;
    }

    /**
     * Only reports whether drawing is enabled; it changes no state.
     */
    @Override
    public boolean finishDrawing() {
        return drawingEnabled;
    }

    @Override
    public int getColor() {
        return penColor;
    }

    @Override
    public int getStrokeWidth() {
        return penSize;
    }

    /**
     * Returns the buffer as a nested array of strokes, each an array of points, without changing
     * the buffer. A closed stroke ends "[[a],[b]],[", which loses ",[" and is wrapped to
     * "[[[a],[b]]]". An open stroke ends "[[a],[b]," and loses "],", so its second-to-last
     * character is not "]", and "]]" is appended to give the same result.
     */
    @Override
    public String getSignatureData() {
        String base = null;
        if (strokeBuilder != null && surfaceView != null) {
            StringBuilder strokeBuilderCopy = new StringBuilder(strokeBuilder);
            // A buffer of two characters or fewer, such as a bare "[", gives null, as do a missing
            // buffer and a canvas that is not attached.
            if (strokeBuilderCopy.length() > 2) {
                strokeBuilderCopy.setLength(strokeBuilderCopy.length() - 2);
                base = "[" + strokeBuilderCopy + "]";
                if (base.length() > 3) {
                    if (!"]".equals(String.valueOf(base.charAt(base.length() - 2)))) {
                        base = base.concat("]]");
                    }
                }
            }
        }
        return base;
    }

    /**
     * Closes the surface and the document and drops both references, so a later attach starts
     * fresh. Errors while closing the document are only printed.
     */
    @Override
    public void release() {
        if (surfaceView != null) {
            surfaceView.close();
            surfaceView = null;
        }

        if (noteDoc != null) {
            try {
                noteDoc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            noteDoc = null;
        }
    }
}
