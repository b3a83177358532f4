/*
 * Holds the drawing settings for a signature canvas (stroke color, stroke width and whether finger
 * input is accepted) and passes them between Android components as a Parcel. The Parcel
 * constructor reads the three values in the same order that writeToParcel writes them, with the
 * finger flag carried as an int.
 */
package com.talvivan.digitalized_android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CanvasConfiguration implements Parcelable {


	/*
     * Stroke color
     */

    private int strokeColor;


    /*
     * Stroke width
     */

    private int strokeWidth;



    /*
     *
     * Allow use finger as input? Default: yes.
     */

    private boolean allowFinger = true;




    /*
     * Constructor
     */

    public CanvasConfiguration() {

    }


    /*
     * Parcelable
     */

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CanvasConfiguration createFromParcel(Parcel in) {
            return new CanvasConfiguration(in);
        }

        public CanvasConfiguration[] newArray(int size) {
            return new CanvasConfiguration[size];
        }
    };


    /**
     * Reads the fields in exactly the order that writeToParcel writes them. Reordering either side
     * shifts each value into the wrong field.
     */
    public CanvasConfiguration(Parcel in) {

        strokeColor = in.readInt();

        strokeWidth = in.readInt();

        // Any value other than 1 becomes false. writeToParcel only ever writes 1 or 0, so a round
        // trip keeps the flag.
        allowFinger = in.readInt() == 1;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(strokeColor);

        dest.writeInt(strokeWidth);

        // The boolean is stored as an int, with 1 for true and 0 for false.
        dest.writeInt(allowFinger ?  1 : 0);

    }

    /*
     * Getters and Setters
     */

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public boolean isAllowFinger() {
        return allowFinger;
    }

    public void setAllowFinger(boolean allowFinger) {
        this.allowFinger = allowFinger;
    }


}
