/*
 * Holds the string keys that requests to the backend use as parameter names. Each value is the
 * wire name, so changing a value changes what is sent, while a constant can be renamed without
 * effect on requests. The class holds only constants and no behaviour.
 */
package com.talvivan.lib.network.v3;

/**
 * Constantes para conversar con el backend
 */
public class NetworkConstantsV3 {

	/** Parametros necesarios para realizar las peticiones */
	public static final String PARAM_DIGITALIZED_SIGNATURE="firma";
	/**
	 * Differs from the firma key above only by the trailing s, so the two must not be swapped.
	 */
	public static final String PARAM_DIGITALIZED_POINTS="firmas";
	public static final String PARAM_DIGITALIZED_SIGNATURE_TITLE="biometricSignatureTitle";
	public static final String PARAM_DIGITALIZED_LOCATION_INFO="locationInfo";
	public static final String PARAM_DIGITALIZED_LOCATION_DATA="locationData";
	public static final String PARAM_DIGITALIZED_LOCATION_DICTIONARY="locationDictionary";
	public static final String PARAM_DIGITALIZED_DEVICE_INFO="deviceInfo";
	public static final String PARAM_DIGITALIZED_STYLUS_INFO="pressureStylusInfo";
	public static final String PARAM_DIGITALIZED_MIN_PRESSURE = "pressureMinValue";
	public static final String PARAM_DIGITALIZED_MAX_PRESSURE = "pressureMaxValue";
	public static final String PARAM_DATA_SIGNATURE="signature";
	public static final String PARAM_DATA_ALGORITHM="algorithm";
	/**
	 * The value is the Spanish word, unlike the constant name; only the value travels.
	 */
	public static final String PARAM_DATA_CERTIFICATE="certificado";
	public static final String PARAM_DATA_SIGNATURE_ALGORITHM="signatureAlgorithm";
	/**
	 * This value is upper case, so it is a separate key from the signatureAlgorithm key above.
	 */
	public static final String PARAM_SIGNATURE_ALGORITHM="SIGNATURE_ALGORITHM";
	public static final String PARAM_DIGITALIZED_BIOMETRIC="biometrica";
	
	/** Parametros generales para identificar la aplciacion */
	public static final String PARAM_APP_KEY="appKey";
	
	/** Valores utilizados en las peticiones */
	public static final String PARAM_DOC_FILE = "docFile";
	public static final String PARAM_LOGO = "logo";
	/**
	 * The key sent is the short form rnd.
	 */
	public static final String PARAM_RANDOM = "rnd"; 
	public static final String PARAM_APP_PASS = "appPass";
	public static final String PARAM_SESSION_ID="sessionID";
	public static final String PARAM_RESULT = "result";
	public static final String PARAM_OP = "op";
	public static final String PARAM_ID_DOCUMENT="idDocument";
	public static final String PARAM_OPERATION_ACTION ="operationAction";
	public static final String PARAM_ID_DOCUMENTS = "idDocuments";
	public static final String PARAM_ID_SIGN = "idSign";
	public static final String PARAM_DOWNLOAD ="download";
	public static final String PARAM_START="start";
	public static final String PARAM_AUTO_SEND="autoSend";
	
	/**
	 * These four numbered keys carry no meaning in this class; their use depends on the requests
	 * that send them.
	 */
	public static final String PARAM_1 = "param1";	
	public static final String PARAM_2 = "param2";
	public static final String PARAM_3 = "param3";
	public static final String PARAM_4 = "param4";

}
