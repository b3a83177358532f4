/*
 * Holds the application's static values. These include the operation-type codes that routing code
 * passes to the screens, credentials and aliases for the signing features, service endpoints, file
 * and folder names, and crash-reporting settings. It is never instantiated and keeps no mutable
 * state.
 */
package com.talvivan.app;

import java.io.File;

/**
 * Clase que contiene las constantes generales de la aplicacion.
 *
 */
public class Constants {
    
    public static final String API_KEY = "<API_KEY>";
    public static final String API_PASS = "<API_PASS>";

    /**
     * These are signing operation codes. TalvivanAppToAppActivity passes them to ImmersiveActivity
     * through type_op.
     */
    public static final String TYPE_SIGN_KEYSTORE = "SIGN_KEYSTORE";
    public static final String TYPE_SIGN_SMART  = "SIGN_SMART";
    public static final String TYPE_SIGN_NFC = "SIGN_NFC";
    public static final String TYPE_SIGN_DIGITALIZED = "SIGN_DIGITALIZED";
    public static final String TYPE_SIGN_DIGITALIZED_FIXED = "SIGN_DIGITALIZED_FIXED";
    public static final String TYPE_SIGN_P12 = "SIGN_P12";

    /**
     * These are authentication operation codes, used the same way as the signing codes above.
     */
    public static final String TYPE_AUTH_NFC = "AUTH_NFC";
    public static final String TYPE_AUTH_SMART = "AUTH_SMART";
    public static final String TYPE_AUTH_P12 = "AUTH_P12";
    public static final String TYPE_AUTH_KEYSTORE = "AUTH_KEYSTORE";

    /**
     * This alias has the same value as DIGITALIZED_SIGN_ALIAS.
     */
    public static final String BIOMETRIC_ALIAS = "demo_user";
    public static final String BIOMETRIC_PASS = "<BIOMETRIC_PASS>";

    public static final String DIGITALIZED_SIGN_ALIAS = "demo_user";
    public static final String DIGITALIZED_SIGN_PASS = "<DIGITALIZED_SIGN_PASS>";

    /**
     * This is the signing service endpoint, and the two entries below are paths under the same
     * host.
     */
    public static final String URL = "http://testservices.example/service/firma/serviceV1AppletBridgeImp";


    public static final String TALVIVAN_URL = "http://testservices.example/service";
    public static final String TALVIVAN_APPS_LIST_XML = "http://testservices.example/serviceManager/externalApp";


    public static final String PDF_FILENAME = "sample_doc2.pdf";
    public static final String PDF_FILENAME_DEFAULT = "default.pdf";

	/** Carpeta donde se almacenan los ficheros en el dispositivo (esquema) */
	public static final String FOLDERNAME_SCHEME = File.separator + "viaDocs" + File.separator;

    //Bugsense activado/desactivado
    public static final boolean bugsenseEnabled = true;
    /**
     * Parameter names used when reading request parameters.
     */
    public static final String PARAM_DOWNLOAD="download";
    public static final int ERROR_CODE = -666;

    public static final String PARAM_LOGO = "logo";

    private static final String bugsenseKeyTalvivan = "<BUGSENSE_KEY>";
    /**
     * The public name exposes the private key value under a shorter field.
     */
    public static final String bugsenseKey = bugsenseKeyTalvivan;

    public static final int secondsScanningBluetoothWhenPaired = 3;    //en segundos

}
