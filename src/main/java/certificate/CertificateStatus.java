package certificate;

/**
 * Estado de un certificado tal como lo devuelve el servidor al comprobarlo (JSON).
 */
public class CertificateStatus {

    private boolean valid;
    private int errorCode;
    private String errorMessage;

    public boolean isValid() {
        return valid;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
