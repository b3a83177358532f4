/*
 * Gathers the result of a signature capture (signature bitmaps, biometric data string, page
 * positions, pressure range text and title) together with device, pen and location details, and
 * carries them across components as a Parcel. Location is filled in one of two ways.
 * updateLocationData waits asynchronously for one fix from the best enabled provider, resolves its
 * street address with Geocoder, records the raw fix with storeLocation and passes the address to a
 * callback. updateLocationDataHistory instead takes a cached last-known fix right away. Both paths
 * fill locationInfo, locationData and locationDictionaryString, and stopLocationUpdates cancels a
 * request that is still waiting.
 */
package com.talvivan.digitalized_android.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.talvivan.digitalized_android.CanvasManager;
import com.talvivan.digitalized_android.utilities.CallbackLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DigitalizedParams implements Parcelable {
	
	/*
	 * The bitmap that contains the annotation signature.
	 */
	@Deprecated
	private Bitmap annotationImage;

	/*
	* The bitmap that contains the signature.
	*/
	private Bitmap signImage;
	
	/*
	 * The biometric data string that contains the signature representation.
	 */
	private String biometricData;
	private List<PagePositions> positions;
	
	/*
	 * GeoLocalized
	 */

    public String getLocationDictionaryString() {
        return locationDictionaryString;
    }

    /**
     * The fix last recorded by storeLocation. It is parcelled as it stands and is null until a fix
     * arrives.
     */
    private Location location;

	/**
	 * Set by updateLocationData so that stopLocationUpdates can remove the pending request, and
	 * set back to null by stopLocationUpdates.
	 */
	private LocationListener locationListener;

    /**
     * Pairs of the form "--Key:value" for provider, accuracy, altitude, bearing, latitude,
     * longitude, speed and time, built by storeLocation. Unlike the other location getters, its
     * getter returns null rather than "-" while unset.
     */
    private String locationDictionaryString;

	/**
	 * Short coordinate text built by storeLocation, for example "(lat,long): [ 40.4 , -3.7 ] ".
	 */
	private String locationData;
	/**
	 * Either "address line, country" from the geocoder or "-", as set by resolveAddress.
	 */
	private String locationInfo;

	public String getBiometricSignatureTitle() {

		// Returns "-" instead of null, so callers can print the value directly. The pressure
		// getters below follow the same rule.
		return biometricSignatureTitle == null ? "-" : biometricSignatureTitle;
	}

	public void setBiometricSignatureTitle(String biometricSignatureTitle) {
		this.biometricSignatureTitle = biometricSignatureTitle;
	}

	private String biometricSignatureTitle;

	public String getPressureMaxValue() {
		return pressureMaxValue == null ? "-" : pressureMaxValue;
	}

	public void setPressureMaxValue(String pressureMaxValue) {
		this.pressureMaxValue = pressureMaxValue;
	}

	public String getPressureMinValue() {
		return pressureMinValue == null ? "-" : pressureMinValue;
	}

	public void setPressureMinValue(String pressureMinValue) {
		this.pressureMinValue = pressureMinValue;
	}

	private String pressureMaxValue;
	private String pressureMinValue;

	/*
	 * Extra info
	 */

	private String extraInfo1;
	private String extraInfo2;


	/*
	 * Constructor
	 */

	public DigitalizedParams() {

	}
	
	/*
	 * Getters and setters.
	 */

	public Bitmap getAnnotationImage() {

		return annotationImage;
		
	}

	public void setAnnotationImage(Bitmap annotationImage) {
		this.annotationImage = annotationImage;
	}
	
	public String getBiometricData() {
		return biometricData;
	}



	public void setBiometricData(String biometricData) {
		this.biometricData = biometricData;
	}


	public List<PagePositions> getPositions() {

		return positions;
	}


	public void setPositions(List<PagePositions> positions) {
		this.positions = positions;
	}


	public String getPressureStylusInfo() {

		// The pen name comes from the type held by the CanvasManager singleton, not from any field
		// here, so it reflects the canvas state at the time of the call.
		SignatureParams.PenType penType = CanvasManager.getInstance().getType();

		switch (penType) {

			case SPEN:

				return "Samsung S-Pen";

			case STYLUS:

				return "Android Stylus";

			case FINGER:

				return "Finger";

			// MOUSE and UNKNOWN have no case of their own, so they fall through to "Unknown".
			default:
				break;
		}

		return "Unknown";
	}

    /*
     * Parcelable
     */

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() { public DigitalizedParams createFromParcel(Parcel in) {return new DigitalizedParams(in);}
		public DigitalizedParams[] newArray(int size) {return new DigitalizedParams[size];} };


	/**
	 * Reads in the same order that writeToParcel writes. Adding a field means adding it at the
	 * same spot on both sides.
	 */
	public DigitalizedParams(Parcel in){

		annotationImage = in.readParcelable(Bitmap.class.getClassLoader());

		signImage = in.readParcelable(Bitmap.class.getClassLoader());

		biometricData = in.readString();

		// readTypedList fills a list it is given, so the list must be created before the read.
		positions = new ArrayList<>();

		in.readTypedList(positions, PagePositions.CREATOR);

		location = in.readParcelable(Location.class.getClassLoader());

		locationDictionaryString = in.readString();

		locationData = in.readString();

		locationInfo = in.readString();

		pressureMaxValue = in.readString();

		pressureMinValue = in.readString();

		extraInfo1 = in.readString();

		extraInfo2 = in.readString();

		biometricSignatureTitle = in.readString();
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {


		// The deprecated annotation image is still written first. Dropping it here without
		// dropping it from the Parcel constructor would shift every later field.
		dest.writeParcelable(annotationImage, flags);

		dest.writeParcelable(signImage, flags);

		dest.writeString(biometricData);

		dest.writeTypedList(positions);

		dest.writeParcelable(location, flags);

		dest.writeString(locationDictionaryString);

		dest.writeString(locationData);

		dest.writeString(locationInfo);

		dest.writeString(pressureMaxValue);

		dest.writeString(pressureMinValue);

		dest.writeString(extraInfo1);

		dest.writeString(extraInfo2);

		dest.writeString(biometricSignatureTitle);
	}


	/**
	 * Turns a fix into "first address line, country name" and stores that in locationInfo. For a
	 * null location it sets "-" and returns null. When the geocoder finds no address it sets and
	 * returns "-". On an IOException it logs, leaves locationInfo unchanged and returns null.
	 */
	private String resolveAddress(Context context, Location location) {

		if(location == null){

			locationInfo = "-";

			return null;

		}

		Geocoder geocoder = new Geocoder(context, Locale.getDefault());

			try{

				// Asks for at most one result, so only the closest match is used.
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

				if (addresses.size() > 0)  {

					Address address = addresses.get(0);

					locationInfo = address.getAddressLine(0) + ", " + address.getCountryName() ;
				}
				else {

					locationInfo = "-";
				}

				return locationInfo;

			}
			catch (IOException e){

				Log.e("[DigitalizedParams]", "Unable to retrieve geolocation data." );

				e.printStackTrace();
			}

		return null;

	}

	/**
	 * Dereferences the location without a null check, so callers must pass a non-null fix. It sets
	 * the three location strings and keeps the Location itself for parcelling.
	 */
	private void storeLocation(Location location) {

		String resultString = "";

		resultString += "--Provider:" + location.getProvider();

		resultString += "--Accuracy:" + location.getAccuracy();

		resultString += "--Altitude:" + location.getAltitude();

		resultString += "--Bearing:" + location.getBearing();

		resultString += "--Latitude:" + location.getLatitude();

		resultString += "--Longitude:" + location.getLongitude();

		resultString += "--Speed:" + location.getSpeed();

		resultString += "--Time:" + location.getTime();

		locationData = "(lat,long): [ " + location.getLatitude()  + " , " + location.getLongitude() + " ] ";

		this.location = location;

		locationDictionaryString = resultString;

	}

	/*
     * Manualmente actualiza la información de geolocalizacion.
     */

	public void updateLocationData(final Context context, final CallbackLocation callback) {


		// Returns without calling the callback unless fine or coarse location permission is
		// granted. A caller waiting on the callback must allow for it never being called.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();

		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Only enabled providers are considered, with fine accuracy preferred. With none enabled
		// there is no fix to wait for, and the callback is not called.
		String bestProvider = locationManager.getBestProvider(criteria, true);
		if (bestProvider == null) {
			return;
		}

		// The listener is one-shot: on the first fix it removes itself, so later fixes do not
		// repeat the geocoding or the callback.
		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {

				locationManager.removeUpdates(this);

				// The address is resolved before storeLocation runs. The callback receives the
				// address string, which may be null or "-".
				String locationInfo = resolveAddress(context, location);

				storeLocation(location);

				if(callback != null) {
					callback.success(locationInfo);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {

				Log.d("DigitalizedParams", "onProviderDisabled");
			}

			@Override
			public void onProviderEnabled(String provider) {

				Log.d("DigitalizedParams", "onProviderEnabled");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d("DigitalizedParams", "onStatusChanged");
			}

		};
		// A minimum time and distance of 0 ask for a fix as soon as the provider has one. Passing
		// the main looper makes the listener, the geocoding and the callback all run on the main
		// thread.
		locationManager.requestLocationUpdates(bestProvider,0,0, locationListener, Looper.getMainLooper());

	}

	/**
	 * Stops waiting for the fix that updateLocationData asked for, when none has come.
	 */
	public void stopLocationUpdates(Context context) {
		// Setting the field to null afterwards makes a second call do nothing.
		if (locationListener != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
			locationListener = null;
		}
	}


	/**
	 * A synchronous alternative that uses only cached fixes and has no callback. Like
	 * updateLocationData, it returns silently when neither location permission is granted.
	 */
	public void updateLocationDataHistory(final Context context) {


		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return ;
		}

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Location lastKnownLocation = null;

		// Takes the first enabled provider that has a cached fix, in the order that getProviders
		// returns them. That fix may be old.
		List<String> providers = locationManager.getProviders(true);

		for (String provider : providers) {

			lastKnownLocation = locationManager.getLastKnownLocation(provider);

			if (lastKnownLocation != null) {

				break;

			}
		}

		if(lastKnownLocation != null) {

			// The return value is ignored, because resolveAddress has already stored the address
			// in locationInfo.
			resolveAddress(context, lastKnownLocation);

			storeLocation(lastKnownLocation);
		}
		else {
			// When no cached fix exists, the location fields keep whatever values they had before.
			Log.i("[DigitalizedParam]", "Unable to retrieve localizable data. Please, turn on localization settings.");
		}

	}


	public String getLocationData() {

		return locationData == null ? "-" : locationData;
	}

	public String getLocationInfo() {
		return locationInfo == null ? "-" : locationInfo;
	}

	public Bitmap getSignImage() {
		return signImage;
	}

	public void setSignImage(Bitmap signImage) {
		this.signImage = signImage;
	}

	/*
	 *
	 * Extra info
	 */

	public String getDeviceInfo() {

		String manufacturer = Build.MANUFACTURER;

		String model = Build.MODEL;

		// For a model "X" and manufacturer "Y" this gives "X (Y) ", including the trailing space.
		return model + " (" + manufacturer + ") ";
	}

}
