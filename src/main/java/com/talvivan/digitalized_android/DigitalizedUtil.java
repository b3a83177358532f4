package com.talvivan.digitalized_android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.talvivan.digitalized_android.model.SignatureParams;
import com.talvivan.digitalized_android.model.json.PositionJsonParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class with utilities to pen actions
 */
public class DigitalizedUtil {

	/**
	 * key to the position x value
	 */
	public static final String POSITION_X = "x";
	/**
	 * key to the position y value
	 */
	public static final String POSITION_Y = "y";
	/**
	 * key to pressure value
	 */
	public static final String PRESSURE = "pressure";
	/**
	 * key to time Ms value
	 */
	public static final String TIME_MS = "time_ms";

	/**
	 * Check if TypeEvent is finger
	 *
	 * @param event Motion Event to check
	 * @return True if it touched by finger, False another case
	 */
	public static boolean sPenEventIsFinger(MotionEvent event) {
		// Only the first pointer, index 0, is checked.
		return MotionEvent.TOOL_TYPE_FINGER == event.getToolType(0);
	}

	/**
	 * Check if TypeEvent is stylus
	 *
	 * @param event Motion Event to check
	 * @return True if it touched by stylus, False another case
	 */
	public static boolean sPenEventIsStylus(MotionEvent event) {
		return MotionEvent.TOOL_TYPE_STYLUS == event.getToolType(0);
	}

	/**
	 * Convert tilt to elevation
	 *
	 * @param tiltRadians The tilt value in radians
	 * @return The elevation in degrees
	 */
	public static float tiltToElevationDegrees(float tiltRadians) {
		// A tilt of 0 rad gives 90°, and a tilt of π/2 gives 0°.
		return 90f - (float) Math.toDegrees(tiltRadians);
	}

	/**
	 * Builds the 1.1 layout. The points string is spliced in as raw JSON text and is not escaped.
	 */
	private static String buildV11Json(final Display display, String points, SignatureParams params) {
		Map<String, Object> mapJson = new LinkedHashMap<>();

		Map<String, Object> mapDevice = new HashMap<>();

		mapDevice.put("manufacturer", Build.MANUFACTURER);
		mapDevice.put("model", Build.MODEL);
		mapDevice.put("pen_type", params.getPenType().name());
		mapDevice.put("os_version", "Android Version: " + Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL + " - FingerPrint: " + Build.FINGERPRINT);
		Map<String, Object> mapSpecs = new HashMap<>();
		mapSpecs.put("minPressure", params.getMinPressure());
		mapSpecs.put("maxPressure", params.getMaxPressure());

		Map<String, Object> mapSize = new HashMap<>();
		mapSize.put("width", display != null ? display.getWidth() : 0);
		mapSize.put("height", display != null ? display.getHeight() : 0);

		Map<String, Object> mapScreen = new HashMap<>();

		mapScreen.put("size", mapSize);

		mapSpecs.put("screen", mapScreen);

		Map<String, Object> mapSignArea = new HashMap<>();

		Map<String, Object> mapSignAreaPosition = new HashMap<>();
		mapSignAreaPosition.put("x", params.getSignArea().left);
		mapSignAreaPosition.put("y", params.getSignArea().top);

		mapSignArea.put("position", mapSignAreaPosition);

		Map<String, Object> mapSignAreaSize = new HashMap<>();
		mapSignAreaSize.put("width", params.getSignArea().right - params.getSignArea().left);
		mapSignAreaSize.put("height", params.getSignArea().bottom - params.getSignArea().top);

		mapSignArea.put("size", mapSignAreaSize);

		mapSpecs.put("sign_area", mapSignArea);


		mapDevice.put("specs", mapSpecs);

		mapJson.put("device", mapDevice);

		Map<String, Object> mapSignature = new HashMap<>();
		mapSignature.put("start_time_unix", params.getStart_time_unix());

		mapJson.put("signature", mapSignature);

		String json = new Gson().toJson(mapJson);

		// Removes the outer closing brace and the closing brace of the last nested object Gson
		// wrote, the signature object, as mapJson keeps insertion order. The points key then lands
		// inside it.
		json = json.substring(0, json.length() - 2);

		json += ",\"points\":" + points + "}}";


		return json;
	}


	/**
	 * Method to convert to the correct format
	 *
	 * @param data  Json
	 * @param level Level of the object
	 * @return json formatted
	 */
	private static String convertPoints(String data, int level) {
		if (level == 0) {
			// Level 0 strips the outermost brackets before the strokes are matched.
			data = data.substring(data.indexOf("[") + 1, data.lastIndexOf("]"));
			return "[" + convertPoints(data, ++level) + "]";
		} else if (level == 1) {
			// Each [[...]] is one stroke. The reluctant quantifier stops at the first "]]", so
			// neighbouring strokes are not merged.
			Pattern pattern = Pattern.compile("\\[\\[.*?\\]\\]");
			Matcher matcher = pattern.matcher(data);

			List<String> strList = new ArrayList<>();
			while (matcher.find()) {
				strList.add(convertPoints(matcher.group(), level + 1));
			}

			return TextUtils.join(",", strList);
		} else if (level == 2) {
			// Each flat [numbers] group is one point. A group holding spaces, letters or exponents
			// does not match and is dropped.
			Pattern pattern = Pattern.compile("\\[[0-9\\.\\-,]+\\]");
			Matcher matcher = pattern.matcher(data);

			List<String> strList = new ArrayList<>();
			while (matcher.find()) {
				strList.add(convertPoints(matcher.group(), level + 1));
			}

			return "{\"points\":[" + TextUtils.join(",", strList) + "]}";
		} else if (level == 3) {
			// At least eight numbers are needed, in this order: x, y, p, t, pr, pa, pe, s. With
			// fewer, get() throws, and convertPointsToV1_3 then returns "". Extra numbers are
			// ignored, and r is always 0.0.
			Pattern pattern = Pattern.compile("[0-9\\.\\-]+");
			Matcher matcher = pattern.matcher(data);

			List<String> strList = new ArrayList<>();
			while (matcher.find()) {
				strList.add(matcher.group());
			}

			// [1,2,0.5,100,0,90,45,1] becomes
			// {"x":1,"y":2,"p":0.5,"t":100,"r":0.0,"pr":0,"pa":90,"pe":45,"s":1}.
			data = "{\"x\":" + strList.get(0) + ",";
			data += "\"y\":" + strList.get(1) + ",";
			data += "\"p\":" + strList.get(2) + ",";
			data += "\"t\":" + strList.get(3) + ",";
			data += "\"r\":0.0,";
			data += "\"pr\":" + strList.get(4) + ",";
			data += "\"pa\":" + strList.get(5) + ",";
			data += "\"pe\":" + strList.get(6) + ",";
			data += "\"s\":" + strList.get(7);
			data += "}";

			return data;
		}
		return "";
	}

	private static String buildV13Json(final Display display, String points, SignatureParams params) {
		Map<String, Object> mapJson = new HashMap<>();
		// A missing help text is written as "", not as null.
		String helptext = params.getHelpText() != null ? params.getHelpText() : "";
		mapJson.put("helpText", helptext);
		Map<String, Object> mapDevice = new HashMap<>();

		mapDevice.put("manufacturer", Build.MANUFACTURER);
		mapDevice.put("model", Build.MODEL);
		mapDevice.put("penType", params.getPenType().name());
		mapDevice.put("osVersion", "Android Version: " + Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL + " - FingerPrint: " + Build.FINGERPRINT);

		Map<String, Object> mapSpecs = new HashMap<>();
		mapSpecs.put("minPressure", params.getMinPressure());
		mapSpecs.put("maxPressure", params.getMaxPressure());

		Map<String, Object> mapSize = new HashMap<>();
		mapSize.put("width", display != null ? display.getWidth() : 0);
		mapSize.put("height", display != null ? display.getHeight() : 0);

		float ppi = 0;
		if (display != null) {
			DisplayMetrics metricsReal = new DisplayMetrics();
			display.getMetrics(metricsReal);
			// With densityDpi 320 this gives 320. Without a display it stays 0.
			ppi = metricsReal.densityDpi;
		}
		Map<String, Object> mapScreen = new HashMap<>();
		// Stored as strings, so the JSON holds quoted values such as "320.0" and "true".
		mapScreen.put("ppi", "" + ppi);
		mapScreen.put("rotationAllowed", "" + params.isRotationAllowed());
		mapScreen.put("size", mapSize);

		mapSpecs.put("screen", mapScreen);

		Map<String, Object> mapSignArea = new HashMap<>();

		Map<String, Object> mapSignAreaPosition = new HashMap<>();
		mapSignAreaPosition.put("x", params.getSignArea().left);
		mapSignAreaPosition.put("y", params.getSignArea().top);

		mapSignArea.put("position", mapSignAreaPosition);

		Map<String, Object> mapSignAreaSize = new HashMap<>();
		mapSignAreaSize.put("width", params.getSignArea().right - params.getSignArea().left);
		mapSignAreaSize.put("height", params.getSignArea().bottom - params.getSignArea().top);

		mapSignArea.put("size", mapSignAreaSize);

		mapJson.put("signArea", mapSignArea);


		mapDevice.put("specs", mapSpecs);

		mapJson.put("device", mapDevice);
		/*--------------  GEOLOCATION SECTION --------------*/
		Map<String, Object> mapGeolocation = new HashMap<>();
		// The geolocation key is always written, as an empty object when no geolocation params
		// exist.
		if (params.getGeolocationJsonParams() != null) {
			mapGeolocation.put("accuracy", params.getGeolocationJsonParams().getAccuracy());
			mapGeolocation.put("locationData", "" + params.getGeolocationJsonParams().getLocationData());
			mapGeolocation.put("locationInfo", "" + params.getGeolocationJsonParams().getLocationInfo());
			mapGeolocation.put("latitude", "" + params.getGeolocationJsonParams().getLatitude());
			mapGeolocation.put("longitude", "" + params.getGeolocationJsonParams().getLongitude());
		}
		mapJson.put("geolocation", mapGeolocation);

		/*---------  SIGNATURE IMAGE -----------*/
		mapJson.put("image", "" + params.getImageBase64());
		/* -------- POSITION SECTION ----------*/
		List<Map<String, Object>> positions = new ArrayList<>();

		// No positions gives an empty array, not a missing key.
		if (params.getPositionsJsonParams() != null) {
			for (PositionJsonParams positionObj : params.getPositionsJsonParams() ){
				Map<String, Object> position = new HashMap<>();
				position.put("height", positionObj.getHeight());
				position.put("width", positionObj.getWidth());
				position.put("x", positionObj.getX());
				position.put("y", positionObj.getY());
				position.put("page", positionObj.getPage());
				positions.add(position);
			}

		}

		mapJson.put("position", positions);
		String json = new Gson().toJson(mapJson);

		String convertedPoints = convertPointsToV1_3(points);

		// Drops only the outer closing brace, so data becomes a top-level key. {"a":1} turns into
		// {"a":1,"data":{...}}.
		json = json.substring(0, json.length() - 1);

		json += ",\"data\": { \"startTimeUnix\":" + params.getStart_time_unix();

		json += ",\"strokes\":" + convertedPoints + "}}";


		return json;
	}



	/**
	 * Any failure while parsing the points is logged and gives "".
	 */
	public static String convertPointsToV1_3(final String points) {
		try {
			return convertPoints(points, 0);
		} catch (Exception e) {
			Log.e("DigitalizedUtil", e.getLocalizedMessage(), e);
		}
		return "";
	}


	/**
	 * Corrige el valor de azimuth recibido
	 *
	 * @param azimuthRadians Azimut recibido en radianes
	 * @return Azimuth con valor positivo en grados
	 */
	public static float orientationToAzimuthDegrees(float azimuthRadians) {
		float azimuthDegrees = (float) Math.toDegrees(azimuthRadians);

		// Azimuth para text azimuth < 0 debemos transformar
		if (azimuthDegrees > 0) {
			return azimuthDegrees;
		} else {

			// Zero and negative angles are shifted by 360: -90° becomes 270°, and 0° becomes 360°,
			// not 0°.
			azimuthDegrees = 180 - Math.abs(azimuthDegrees) + 180;
			return azimuthDegrees;
		}
	}

	/**
	 * Only ISO_197947_V1_1 selects the 1.1 builder. V1_2, V1_3 and JSON_V1 all produce the 1.3
	 * layout.
	 */
	public enum OutputFormat {
		/**
		 * The format that pointer must returned
		 */
		ISO_197947_V1_3,
		ISO_197947_V1_2,
		ISO_197947_V1_1,
		JSON_V1,
	}


	/**
	 * Transform to JSON points representation
	 * ISO to use by default and not input per parameter format
	 *
	 * @param activity    Activity to work with
	 * @param points      Plain points
	 * @param penInfoData Information data pen
	 * @return JSON
	 */
	public static String pointsToJson(final Activity activity, String points, SignatureParams penInfoData) {
		// A null activity gives a null display, so width, height and ppi are written as 0.
		Display display = activity != null ? activity.getWindowManager().getDefaultDisplay() : null;
		return pointsToJson(display, points, penInfoData);
	}

	/**
	 * Transform to JSON points representation.
	 * ISO to use by default and not input per parameter format
	 *
	 * @param context     Context to work with
	 * @param points      Plain points
	 * @param penInfoData Information data pen
	 * @return JSON
	 */
	public static String pointsToJson(final Context context, String points, SignatureParams penInfoData) {
		Display display = context != null ? ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay() : null;
		return pointsToJson(display, points, penInfoData, OutputFormat.ISO_197947_V1_3);
	}

	/**
	 * Transform to JSON points representation.
	 * ISO to use by default and not input per parameter format
	 *
	 * @param display     Display to work with
	 * @param points      Plain points
	 * @param penInfoData Information data pen
	 * @return JSON
	 */
	public static String pointsToJson(final Display display, String points, SignatureParams penInfoData) {
		return pointsToJson(display, points, penInfoData, OutputFormat.ISO_197947_V1_3);
	}

	/**
	 * Transform to JSON points representation.
	 *
	 * @param display     Display to work with
	 * @param points      Plain points
	 * @param penInfoData Information data pen
	 * @param format      Type of Norm to work with
	 * @return JSON
	 */
	public static String pointsToJson(final Display display, String points, SignatureParams penInfoData, final OutputFormat format) {
		if (format == OutputFormat.ISO_197947_V1_1) {
			return buildV11Json(display, points, penInfoData);
		} else {
			return buildV13Json(display, points, penInfoData);
		}
	}

}
