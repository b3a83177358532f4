/*
 * FrameLayout that forces its measured size to a width-to-height ratio read from styled
 * attributes, defaulting to 2:1. onMeasure fits the largest box of that ratio inside the size
 * offered by the parent, then measures itself and its children against exact specs.
 */
package com.talvivan.lib.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talvivan.lib.R;

/**
 * Clase que extiende FrameLayout y que impone una relación de aspecto a tener en
 * cuenta a la hora de hacer un resize
 *
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {

	private int aspectRatioWidth;
    private int aspectRatioHeight;

	/**
	 * Unset attributes fall back to 2 and 1, and the TypedArray is recycled immediately after
	 * reading.
	 */
	private void readAttributes(Context context, AttributeSet attributeSet){
		TypedArray attributes = context.obtainStyledAttributes(attributeSet,
				R.styleable.FixedAspectRatioFrameLayout);
		aspectRatioWidth = attributes.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 2);
		aspectRatioHeight = attributes.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 1);
        attributes.recycle();
	}

	public FixedAspectRatioFrameLayout(Context context) {
		super(context);
		// Same defaults as the styled attributes
		aspectRatioWidth = 2;
		aspectRatioHeight = 1;
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        readAttributes(context,attrs);
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        readAttributes(context,attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Only the sizes are used; the measure spec modes are ignored.
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Ponemos como prioridad la altura
		int calculatedHeight = originalWidth * aspectRatioHeight / aspectRatioWidth;
		// Width comes first: height is derived from width, and if it exceeds the offered height,
		// height is clamped and width recomputed. With 1000x300 offered at 2:1, height 500 is
		// greater than 300, so the result is 600x300. Division truncates, and a zero ratio
		// attribute makes it throw ArithmeticException.
		int calculatedWidth = calculatedHeight > originalHeight ? originalHeight
				* aspectRatioWidth / aspectRatioHeight : originalWidth;
		if (calculatedHeight > originalHeight) {
			calculatedHeight = originalHeight;
		}

		// Both dimensions are passed as EXACTLY so the frame takes the computed box and its
		// children measure against it.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(calculatedWidth,
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(calculatedHeight,
						MeasureSpec.EXACTLY));
	}
}
