package query;

import java.util.ArrayList;
import java.util.List;

/**
 * Claves de los parametros de la URI con la que se abre la aplicacion.
 */
public enum QueryParam {
    URL("url"),
    URL_TALVIVAN("urlTalvivan"),
    SESSION_ID("sessionID"),
    OP("op"),
    ID_DOCUMENTS("idDocuments"),
    SERIAL_NUMBER_FILTER("serialNumberFilter"),
    CA_FILTER("caFilter"),
    API_KEY("apiKey"),
    API_PASS("apiPass"),
    RETURN_SCHEME("returnScheme"),
    RETURN_TO("returnTo"),
    SIGNATURE_ALGORITHM("signatureAlgorithm"),
    HIDE_ANDROID_DOWNLOAD_DOCUMENT("hideAndroidDownloadDocument"),
    SIGN_POSITION_ENABLE("signPositionEnable"),
    BIOMETRIC_SIGNATURE_TITLE("biometricSignatureTitle"),
    HIDE_MOBILE_BUTTONS("hideMobileButtons"),
    FINISH_WITH("finishWith"),
    SIGN_RED("signRed"),
    SIGN_GREEN("signGreen"),
    SIGN_BLUE("signBlue"),
    NUM_DOCUMENTS("numDocuments"),
    DATA_TO_SIGN("dataToSign"),
    TYPE_FILE("typeFile"),
    FILENAME("filename"),
    TYPE_FORMAT_SIGN("typeFormatSign"),
    TYPE_SIGN("typeSign");

    private final String key;

    QueryParam(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * A new, modifiable list with the keys of every parameter.
     */
    public static List<String> getKeys() {
        List<String> keys = new ArrayList<String>();
        for (QueryParam param : values()) {
            keys.add(param.getKey());
        }
        return keys;
    }

    /**
     * The key, so that a parameter joined into a string (DATA_TO_SIGN + "_" + i) names the same
     * URI key as getKey().
     */
    @Override
    public String toString() {
        return key;
    }
}
