/*
 * Holds one location reading: an accuracy string, two free-text location strings, and latitude and
 * longitude stored as longs. It can travel between Android components either through Java
 * serialization or as a Parcel. For the Parcel path, writeToParcel and the Parcel constructor must
 * handle the fields in the same order: three strings, then two longs.
 */
package com.talvivan.digitalized_android.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Clase que envolve todos los datos referentes a las coordenadas de geolocalizacion
 */
public class GeolocationJsonParams implements Parcelable, Serializable {

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     * createFromParcel delegates to the Parcel constructor, and newArray only allocates an empty
     * array of the requested size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public GeolocationJsonParams createFromParcel(Parcel in) {
            return new GeolocationJsonParams(in);
        }

        public GeolocationJsonParams[] newArray(int size) {
            return new GeolocationJsonParams[size];
        }
    };
    private String accuracy;
    private String locationData;
    private String locationInfo;
    private long latitude;
    private long longitude;

    public GeolocationJsonParams() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If one side is reordered
     * without the other, values land in the wrong fields, or a long is read where a string was
     * written.
     */
    public GeolocationJsonParams(Parcel in) {

        this.accuracy = in.readString();
        this.locationData = in.readString();
        this.locationInfo = in.readString();
        this.latitude = in.readLong();
        this.longitude = in.readLong();
    }

    public String getAccuracy() {
        return accuracy;
    }

    public long getLatitude() {
        return latitude;
    }

    public String getLocationData() {
        return locationData;
    }

    public String getLocationInfo() {
        return locationInfo;
    }

    public long getLongitude() {
        return longitude;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public void setLatitude(long latitude) {
        this.latitude = latitude;
    }

    public void setLocationData(String locationData) {
        this.locationData = locationData;
    }

    public void setLocationInfo(String locationInfo) {
        this.locationInfo = locationInfo;
    }

    public void setLongitude(long longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {

        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order here is the contract with the Parcel constructor: accuracy,
        // locationData, locationInfo, latitude, longitude.
        dest.writeString(this.accuracy);
        dest.writeString(this.locationData);
        dest.writeString(this.locationInfo);
        dest.writeLong(this.latitude);
        dest.writeLong(this.longitude);

    }
}
