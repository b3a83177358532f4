/*
 * Holds the settings for a signature capture (pen type, pressure range, rotation flag, signature
 * area, start time, help text, a Base64 image, geolocation parameters and a list of position
 * parameters). It carries them across components as a Parcel, and the class is also declared
 * Serializable. The nested PenType enum parcels itself as its ordinal, and SignatureParams writes
 * it with writeParcelable. writeToParcel and the Parcel constructor must keep the same field
 * order, because nothing in the Parcel labels the values.
 */
package com.talvivan.digitalized_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvivan.digitalized_android.model.json.GeolocationJsonParams;
import com.talvivan.digitalized_android.model.json.PositionJsonParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SignatureParams implements Parcelable, Serializable {
	
	/*
	 * Possible PenType values.
	 */
	public enum PenType implements Parcelable {
		/**
		 * The ordinal is the wire format. Reordering these constants, or inserting one before the
		 * end, changes the meaning of every PenType already parcelled.
		 */
		FINGER , SPEN , STYLUS ,  MOUSE , UNKNOWN;;



		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes the constant's position in declaration order, so STYLUS is written as 2.
			dest.writeInt(ordinal());
		}

		public static final Creator<PenType> CREATOR = new Creator<PenType>() {
			@Override
			public PenType createFromParcel(Parcel in) {
				// Indexes values() with the int that was read. Any value outside 0 to 4 throws
				// ArrayIndexOutOfBoundsException.
				return PenType.values()[in.readInt()];
			}

			@Override
			public PenType[] newArray(int size) {
				return new PenType[size];
			}
		};
	}
	
	/*
	 * Pen type. Options: finger, spen, stylus, mouse, unknown.
	 */
	private PenType penType;
	
	/*
	 * Allowed range of pressure values. minPressure<maxPressure
	 */
	private float minPressure;
	private float maxPressure;

	/*
	 * Whether the rotation is allowed.
	 */
	private boolean rotationAllowed;
	
	/*
	 * Signature area.
	 */
	private Rectangle signArea;

	/*
	 * Start time
	 */
	private long start_time_unix;
	
	/*
	 * Help text
	 */
	
	private String helpText;
	
	/*
	 * Image.
	 */
	
	private String imageBase64;

	public GeolocationJsonParams getGeolocationJsonParams() {
		return geolocationJsonParams;
	}

	public void setGeolocationJsonParams(GeolocationJsonParams geolocationJsonParams) {
		this.geolocationJsonParams = geolocationJsonParams;
	}

	/*
	 * Geolocation
	 */

	private GeolocationJsonParams geolocationJsonParams;

	/*
	 * Points
	 */
	private List<PositionJsonParams> positionsJsonParams;
	
	/*
	 * Constructor of the signature's parameters.
	 */
	public SignatureParams() {
		
	}
	
	/*
	 * Getters and Setters
	 */

	public long getStart_time_unix() {
		return start_time_unix;
	}

	public void setStart_time_unix(long start_time_unix) {
		this.start_time_unix = start_time_unix;
	}
	
	public PenType getPenType() {
		return penType;
	}

	public void setPenType(PenType penType) {
		this.penType = penType;
	}

	public float getMinPressure() {
		return minPressure;
	}

	public void setMinPressure(float minPressure) {
		this.minPressure = minPressure;
	}

	public float getMaxPressure() {
		return maxPressure;
	}

	public void setMaxPressure(float maxPressure) {
		this.maxPressure = maxPressure;
	}

	public Rectangle getSignArea() {
		return signArea;
	}

	public void setSignArea(Rectangle signArea) {
		this.signArea = signArea;
	}

	public List<PositionJsonParams> getPositionsJsonParams() {
		return positionsJsonParams;
	}

	public void setPositionsJsonParams(List<PositionJsonParams> positions) {
		this.positionsJsonParams = positions;
	}

	public boolean isRotationAllowed() {
		return rotationAllowed;
	}

	public void setRotationAllowed(boolean rotationAllowed) {
		this.rotationAllowed = rotationAllowed;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String getImageBase64() {
		return imageBase64;
	}

	public void setImageBase64(String imageBase64) {
		this.imageBase64 = imageBase64;
	}

	/*
	 * Parcelable SignatureParams
	 */



	public SignatureParams(Parcel in) {

		// The order here mirrors writeToParcel field for field. readParcelable uses the given
		// class loader to find each item's CREATOR.
		penType = in.readParcelable(PenType.class.getClassLoader());
		minPressure = in.readFloat();
		maxPressure = in.readFloat();
		// A null area written with writeParcelable comes back as null, and the same holds for the
		// pen type and geolocation.
		signArea = in.readParcelable(Rectangle.class.getClassLoader());
		start_time_unix = in.readLong();
		helpText = in.readString();
		// Any nonzero value becomes true. writeToParcel only ever writes 1 or 0.
		rotationAllowed = in.readInt() == 0 ? false : true;
 		imageBase64 = in.readString();
		geolocationJsonParams = in.readParcelable(GeolocationJsonParams.class.getClassLoader());
		// readTypedList fills a list it is given, so the list is created first. The position list
		// is read last because it is written last.
		positionsJsonParams = new ArrayList<PositionJsonParams>();
		in.readTypedList(positionsJsonParams, PositionJsonParams.CREATOR);

	}




	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public SignatureParams createFromParcel(Parcel in) {
			return new SignatureParams(in);
		}

		@Override
		public SignatureParams[] newArray(int size) {
			return new SignatureParams[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Changing the order of these writes without changing the Parcel constructor in the same
		// way shifts every later value into the wrong field.
		dest.writeParcelable(penType, flags);
		dest.writeFloat(minPressure);
		dest.writeFloat(maxPressure);
		dest.writeParcelable(signArea, flags);
		dest.writeLong(start_time_unix);
		dest.writeString(helpText);
		// The boolean is stored as an int, with 1 for true and 0 for false.
		dest.writeInt(rotationAllowed ? 1 : 0);
		dest.writeString(imageBase64);
		dest.writeParcelable(geolocationJsonParams, flags );
		dest.writeTypedList(positionsJsonParams);

	}
}
