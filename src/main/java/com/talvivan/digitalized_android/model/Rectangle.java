package com.talvivan.digitalized_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Area given by its edges, in screen pixels: left and top of the corner, right and bottom of the
 * opposite corner.
 */
public class Rectangle implements Parcelable, Serializable {

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Rectangle createFromParcel(Parcel in) {
			return new Rectangle(in);
		}

		public Rectangle[] newArray(int size) {
			return new Rectangle[size];
		}
	};

	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rectangle(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Reads the edges in the order writeToParcel writes them.
	 */
	public Rectangle(Parcel in) {
		this.left = in.readInt();
		this.top = in.readInt();
		this.right = in.readInt();
		this.bottom = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.left);
		dest.writeInt(this.top);
		dest.writeInt(this.right);
		dest.writeInt(this.bottom);
	}
}
