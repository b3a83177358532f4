package com.talvivan.digitalized_android.utilities.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.talvivan.digitalized_android.R;

/**
 * Renders itself giving priority to a fixed aspect ratio
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
    private int aspectRatioWidth;
    private int aspectRatioHeight;

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Missing attributes give a 2:1 ratio. The TypedArray must be recycled once the values are
     * read.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        //Read values from the layout attributes. If the value is not there, we will use the provided default
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        aspectRatioWidth = attributes.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 2);
        aspectRatioHeight = attributes.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 1);
        attributes.recycle(); //Always recycle

    }


    /**
     * The width is kept and the height is derived from it, unless that height does not fit.
     * Example with 2:1: 600x400 available gives 600x300. 600x200 available gives a height of 300,
     * which exceeds 200, so the result is 400x200. Integer division truncates.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // We calculate measures ensuring aspect ratio
        int calculatedHeight = originalWidth * aspectRatioHeight / aspectRatioWidth;
        int calculatedWidth;

        // Check if available space is enough to respect calculated height, else recalculate width
        if (calculatedHeight > originalHeight) {
            calculatedWidth = originalHeight * aspectRatioWidth / aspectRatioHeight;
            calculatedHeight = originalHeight;
        } else {
            calculatedWidth = originalWidth;
        }

        // Render using fixed sizes
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(calculatedWidth,
                View.MeasureSpec.EXACTLY);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(calculatedHeight, View.MeasureSpec.EXACTLY);
        // EXACTLY specs make the layout measure to the computed box whatever mode the parent
        // passed.
        super.onMeasure(measureSpecWidth, measureSpecHeight);
    }

}
