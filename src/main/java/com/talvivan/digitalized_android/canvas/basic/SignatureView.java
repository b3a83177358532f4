/*
 * A View that paints pen input onto its own bitmap and also appends every handled sample as text
 * to pointRegister. Touches arrive through onTouchEvent and hover events through the listener set
 * in applyConfiguration, and both go to handleTouch. handleTouch filters by tool mode, records the
 * historical samples and then the current one, and draws with a width derived from pressure. The
 * bitmap and its canvas come from onSizeChanged, so drawing and onDraw rely on the view having
 * been laid out first. A stroke is closed by turning the trailing comma into "],[", which
 * DefaultSignatureCanvas later trims and wraps.
 */
package com.talvivan.digitalized_android.canvas.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.talvivan.digitalized_android.CanvasListener;
import com.talvivan.digitalized_android.DigitalizedUtil;
import com.talvivan.digitalized_android.model.CanvasConfiguration;

/**
 * Vista de la propia libreria    .
 */
public class SignatureView extends View {

	private Paint paint;    // used onTouchEvent to buffer drawings onto the current Canvas
	private Canvas canvas;  // Canvas backed by the bitmap
	private Bitmap bitmap;  // the Canvas current Bitmap
	/**
	 * End of the previous drawn sample; the next segment starts here.
	 */
	private float lastX, lastY;
	/**
	 * When false, handleTouch still consumes events but neither records nor draws them.
	 */
	private boolean drawingEnabled = true;
	private CanvasListener listener;

	/**
	 * In FINGER mode every tool is accepted; in STYLUS mode finger events are ignored until clear
	 * switches back.
	 */
	private int toolType = MotionEvent.TOOL_TYPE_FINGER;
	/**
	 * Set false only by configuration, after which clear keeps the view in stylus mode.
	 */
	private boolean allowFinger = true;
	/**
	 * Starting inverted, at 0 and 1, lets the first recorded pressure become both bounds; clear
	 * does not reset them.
	 */
	private float maxPressure = 0;
	private float minPressure = 1;
	/**
	 * Set when a point is appended. It is reset when a new register is started or a stroke is closed.
	 */
	private boolean hasPoints = false;

	//Configuraciones
	private int strokeWidth = 10;

	/**
	 * Set by every draw call and reset only by clear; hasSignature needs it because hover samples
	 * fill the register without drawing.
	 */
	private boolean hasDrawn = false;

	//Registro de puntos
	private StringBuilder pointRegister = null;
	/**
	 * Zero means no event has been handled since the last clear; the dt values in the register are
	 * milliseconds from this time.
	 */
	private long firstEventTime = 0;

	/**
	 * Converts dp to pixels using the display density, e.g. 6 dp at density 2 gives 12 px.
	 */
	private float toPixels(float dp) {
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				getResources().getDisplayMetrics()
		);
	}
	/**
	 * Draws from the previous sample to this one and moves the start point, so consecutive MOVE
	 * samples join into one line.
	 */
	private void drawSegment(float x, float y, float pressure) {
		hasDrawn = true;
		float width = pressureToWidth(pressure);
		paint.setStrokeWidth(toPixels(width));
		canvas.drawLine(lastX, lastY, x, y, paint);
		lastX = x;
		lastY = y;
	}

	/**
	 * A zero color keeps black and a non-positive width keeps the default of 10 dp; disallowing
	 * finger input puts the view in stylus mode from the start.
	 */
	private void applyConfiguration(CanvasConfiguration configuration) {
		int strokeColor = Color.BLACK;
		if (configuration != null && configuration.getStrokeColor() != 0){
			strokeColor = configuration.getStrokeColor();
		}
		if (configuration != null && configuration.getStrokeWidth() > 0) {
			strokeWidth = configuration.getStrokeWidth();
		}
		if (configuration != null && !configuration.isAllowFinger()) {
			allowFinger = false;
			toolType = MotionEvent.TOOL_TYPE_STYLUS;
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(strokeColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(toPixels(strokeWidth));
		// Hover samples take the same path as touches, which is how in-air points are recorded
		// with contact flag 0.
		this.setOnHoverListener(new OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				return handleTouch(event);
			}
		});
	}

	/**
	 * Integer division splits the base width into a one-third minimum and a two-thirds range.
	 * Width 10 gives 3 + 6 × pressure dp, so pressure 0.5 draws 6 dp and 1.0 draws 9 dp.
	 */
	private float pressureToWidth(float pressure) {
		int minWidth = strokeWidth / 3;
		int widthRange = strokeWidth * 2 / 3;
		return widthRange * pressure + minWidth;
	}

	private void drawPoint(float x, float y, float pressure) {
		hasDrawn = true;
		float width = pressureToWidth(pressure);   // depende de presión
		paint.setStrokeWidth(toPixels(width));
		canvas.drawPoint(x, y, paint);
		lastX = x;
		lastY = y;
	}

	/**
	 * Unlike drawSegment, this leaves lastX and lastY at the previous sample; the next DOWN resets
	 * them through drawPoint.
	 */
	private void endStroke(float x, float y, float pressure) {
		hasDrawn = true;
		float width = pressureToWidth(pressure);
		paint.setStrokeWidth(toPixels(width));
		canvas.drawLine(lastX, lastY, x, y, paint);
	}

	private boolean shouldHandle(MotionEvent event) {
		// handle is computed before updateToolType, so the event that switches the mode is judged
		// under the old mode; a stylus event passes either way. The mode update also runs while
		// drawing is disabled.
		boolean handle = !(toolType == MotionEvent.TOOL_TYPE_STYLUS && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER);
		updateToolType(event);
		return handle && drawingEnabled;
	}

	public SignatureView(Context context, CanvasConfiguration configuration) {
		super(context);
		applyConfiguration(configuration);
	}

	/**
	 * The bitmap only exists after onSizeChanged; before the first layout there is nothing to erase.
	 */
	public void clear() {
		firstEventTime = 0;
		// Dropping the register makes the next handled event start a new one with its opening "[".
		pointRegister = null;
		hasDrawn = false;
		if (bitmap != null) bitmap.eraseColor(Color.TRANSPARENT);
		// Restores finger mode unless configuration disallowed it.
		toolType = allowFinger ? MotionEvent.TOOL_TYPE_FINGER : MotionEvent.TOOL_TYPE_STYLUS;
		invalidate();
	}

	public boolean handleTouch(MotionEvent ev) {
		// Rejected events are still reported as consumed.
		if (!shouldHandle(ev)) return true;

		//Registar evento tactil de inicio
		if (firstEventTime == 0){
			firstEventTime = ev.getEventTime();
			if (listener != null) {
				listener.onFirstTouch(this, ev);
			}
		}

		// An out-of-bounds sample only notifies the listener; it is still recorded and drawn
		// below.
		if (ev.getX()<0 || ev.getY()<0 || ev.getX() > getWidth() || ev.getY() > getHeight()) {
			if (listener != null) {
				listener.onTouchOutOfCanvas(this, ev);
			}
		}

		// The opening "[" becomes the opening bracket of the first stroke.
		if (this.pointRegister == null) {
			this.pointRegister = new StringBuilder();
			this.pointRegister.append("[");
			hasPoints = false;
		}
		// tiempo del evento actual relativo al primer toque
		final long eventDt = ev.getEventTime() - firstEventTime;

		// formato punto: [x, y, presion, dt, 0.0, azimut, elevacion, 1 en contacto / 0 en hover]
		for (int i = 0, n = ev.getHistorySize(); i < n; i++) {
			float x = ev.getHistoricalX(i);
			float y = ev.getHistoricalY(i);

			float tilt = ev.getHistoricalAxisValue(MotionEvent.AXIS_TILT, i);
			float elevation = DigitalizedUtil.tiltToElevationDegrees(tilt);

			final float orientation = ev.getHistoricalAxisValue(MotionEvent.AXIS_ORIENTATION, i);
			final float azimuth = DigitalizedUtil.orientationToAzimuthDegrees(orientation);

			float pressure = ev.getHistoricalPressure(i);
			this.minPressure = Math.min(pressure, this.minPressure);
			this.maxPressure = Math.max(pressure, this.maxPressure);

			// El tiempo inicial nunca es posterior a un punto histórico
			if (ev.getHistoricalEventTime(i) < firstEventTime) {
				firstEventTime = ev.getHistoricalEventTime(i);
			}
			final long dt = ev.getHistoricalEventTime(i) - firstEventTime;

			// getAction belongs to the whole event, so every historical sample is handled as that
			// one action.
			final int action = ev.getAction();

			StringBuilder pointBuilder;
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// primer punto de un trazo
					pointRegister.append("[" + x + "," + y + "," + pressure + "," + dt + ",0.0,"
							+ azimuth + "," + elevation + ",1],");
					hasPoints = true;
					drawPoint(x, y, pressure);
					break;
				case MotionEvent.ACTION_UP:
					if (hasPoints) {
						// quitamos la última coma e iniciamos un nuevo trazo
						this.pointRegister.setLength(this.pointRegister.length() - 1);
						this.pointRegister.append("],[");
						hasPoints = false;
					}
					endStroke(x, y, pressure);
					break;
				case MotionEvent.ACTION_MOVE:
					// A historical sample with the same dt as the current one is drawn but not
					// recorded, because the current sample is appended after the loop.
					if (dt != eventDt) {
						pointBuilder = new StringBuilder();
						pointBuilder.append("["
								+ x + "," + y + "," + pressure + "," + dt + "," + "0.0,"
								+ azimuth + "," + elevation + ",1],");
						this.pointRegister.append(pointBuilder.toString());
						hasPoints = true;
					}
					drawSegment(x, y, pressure);
					break;
				case MotionEvent.ACTION_HOVER_MOVE:
					// se omite si coincide con el tiempo del evento actual
					if (dt == eventDt) {
						continue;
					}
					pointBuilder = new StringBuilder();
					pointBuilder.append("[")
							.append(x).append(",").append(y).append(",").append(pressure).append(",")
							.append(dt).append(",").append("0.0,")
							.append(azimuth).append(",").append(elevation)
							.append(",0],");
					this.pointRegister.append(pointBuilder.toString());
					hasPoints = true;
					// Hover cases skip invalidate because nothing was drawn.
					continue;
				case MotionEvent.ACTION_HOVER_ENTER:
					pointBuilder = new StringBuilder();
					pointBuilder.append("[")
							.append(x).append(",").append(y).append(",").append(pressure).append(",")
							.append(dt).append(",").append("0.0,")
							.append(azimuth).append(",").append(elevation)
							.append(",0],");
					this.pointRegister.append(pointBuilder.toString());
					hasPoints = true;
					continue;
				case MotionEvent.ACTION_HOVER_EXIT:
					if (hasPoints) {
						this.pointRegister.setLength(this.pointRegister.length() - 1);
						this.pointRegister.append("],[");  // inicia un nuevo trazo
						hasPoints = false;
					}
					continue;
				default:
					continue;
			}
			invalidate();
		}

		// The current sample is recorded with eventDt, the value computed before the history loop.
		final float x = ev.getX();
		final float y = ev.getY();

		final float tilt = ev.getAxisValue(MotionEvent.AXIS_TILT);
		final float orientation = ev.getAxisValue(MotionEvent.AXIS_ORIENTATION);

		final float elevation = DigitalizedUtil.tiltToElevationDegrees(tilt);
		final float azimuth = DigitalizedUtil.orientationToAzimuthDegrees(orientation);

		final float pressure = ev.getPressure();
		this.minPressure = Math.min(pressure, this.minPressure);
		this.maxPressure = Math.max(pressure, this.maxPressure);

		StringBuilder pointBuilder;

		// Multi-pointer actions carry a pointer index inside getAction, so they and CANCEL fall to
		// default and are neither recorded nor drawn.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_HOVER_MOVE:
				pointBuilder = new StringBuilder();
				pointBuilder.append("[").append(x).append(",").append(y)
						.append(",").append(pressure).append(",").append(eventDt).append(",")
						.append("0.0").append(",")
						.append(azimuth).append(",")
						.append(elevation).append(",")
						.append("0").append("]")
						.append(",");
				this.pointRegister.append(pointBuilder.toString());
				hasPoints = true;
				// Hover samples return early: they are recorded with contact 0 and never drawn.
				return true;
			case MotionEvent.ACTION_HOVER_EXIT:
				if (hasPoints) {
					this.pointRegister.setLength(this.pointRegister.length() - 1);
					this.pointRegister.append("],[");
					hasPoints = false;
				}
				return true;
			case MotionEvent.ACTION_DOWN:
				this.pointRegister.append("[" + x + "," + y + "," + pressure + "," + eventDt + ","
						+ "0.0" + "," + azimuth + "," + elevation + ",1]" + ",");
				hasPoints = true;
				drawPoint(x, y, pressure);
				break;
			case MotionEvent.ACTION_MOVE:
				this.pointRegister.append("[" + x + "," + y + "," + pressure + "," + eventDt + ","
						+ "0.0" + "," + azimuth + "," + elevation + ",1]" + ",");
				hasPoints = true;
				drawSegment(x, y, pressure);
				break;
			case MotionEvent.ACTION_UP:
				if (hasPoints) {
					// Replaces the trailing comma with "],[", closing this stroke and opening the
					// next. This is skipped if no point was appended since the last stroke end.
					this.pointRegister.setLength(this.pointRegister.length() - 1);
					this.pointRegister.append("],[");
					hasPoints = false;
				}
				// The UP position is drawn as the end of the line but is not added to the
				// register.
				endStroke(x, y, pressure);
				break;
			default:
				return true;
		}
		invalidate();
		return true;
	}

	public void updateToolType(MotionEvent event) {
		// The first stylus DOWN or HOVER_ENTER while in finger mode wipes everything drawn and
		// recorded so far and switches to stylus mode. After that, finger input is ignored.
		if ((event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_HOVER_ENTER)
				&& toolType == MotionEvent.TOOL_TYPE_FINGER
				&& event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
			clear();
			toolType = event.getToolType(0);
		}
	}

	public boolean isDrawingEnabled() {
		return drawingEnabled;
	}
	public boolean hasDrawn() {
		return hasDrawn;
	}

	public int getColor() {
		return paint != null ? paint.getColor() : 0;
	}

	public int getEventToolType() {
		return toolType;
	}

	public float getMaxPressure() {
		return maxPressure;
	}

	public float getMinPressure() {
		return minPressure;
	}

	/**
	 * Returns the live builder, not a copy, so a caller that changes it changes what is recorded.
	 */
	public StringBuilder getPointRegister() {
		return this.pointRegister;
	}

	/**
	 * The pixel width last applied to the paint, which every draw call resets from pressure.
	 */
	public float getStrokeWidth() {
		return paint != null ? paint.getStrokeWidth() : 0f;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Needs the bitmap created in onSizeChanged.
		canvas.drawBitmap(bitmap, 0, 0, paint);
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// Create a new image bitmap and attach a brand new canvas to it
		bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleTouch(ev);
	}

	public void setCanvasListener(CanvasListener listener){
		this.listener = listener;
	}

	public void setColor(int color) {
		paint.setColor(color);

	}

	public void setDrawingEnabled(boolean drawingEnabled) {
		this.drawingEnabled = drawingEnabled;
	}

	/**
	 * Passing null makes the next handled event start a fresh register.
	 */
	public void setPointRegister(StringBuilder pointRegister) {
		this.pointRegister = pointRegister;
	}

	public void setStrokeWidth(float strokeWidth) {
		// The dp base width used by pressureToWidth is truncated to an int; the paint width set
		// here lasts only until the next draw call.
		this.strokeWidth = (int) strokeWidth;
		paint.setStrokeWidth(toPixels(strokeWidth));
	}

	/**
	 * The canvas is not rebuilt, so drawing keeps targeting the bitmap made in onSizeChanged.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
