/*
 * Holds where a signature goes on a document: the page, the corner x and y, the width and the
 * height. It can travel in a Parcel, as five ints in a fixed order, or through Java serialization.
 * There are no setters, so values come only from the Parcel constructor or deserialization; the
 * no-argument constructor leaves all five at zero.
 */
package com.talvivan.digitalized_android.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Posicion de la firma en una pagina del documento: pagina, esquina (x, y) y tamaño.
 */
public class PositionJsonParams implements Parcelable, Serializable {

    /**
     * Android rebuilds the object through this field, so it must stay public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<PositionJsonParams> CREATOR = new Parcelable.Creator<PositionJsonParams>() {
        public PositionJsonParams createFromParcel(Parcel in) {
            return new PositionJsonParams(in);
        }

        public PositionJsonParams[] newArray(int size) {
            return new PositionJsonParams[size];
        }
    };
    private int page;
    private int x;
    private int y;
    private int width;
    private int height;

    public PositionJsonParams() {

    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    public PositionJsonParams(Parcel in) {

        // Changing this order, or that of writeToParcel, on one side only would shift every field,
        // for example reading x into page.
        this.page = in.readInt();
        this.x = in.readInt();
        this.y = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public int getPage() {
        return page;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {

        // Zero, since the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(this.page);
        dest.writeInt(this.x);
        dest.writeInt(this.y);
        dest.writeInt(this.width);
        dest.writeInt(this.height);

    }
}
