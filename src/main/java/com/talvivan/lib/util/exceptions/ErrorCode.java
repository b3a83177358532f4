/*
 * Catalogue of error conditions, each pairing a numeric code with a short error key and an English
 * detail text. Callers turn a numeric code back into a constant through valueOfByCode, and
 * toString joins all three parts into one line.
 */
package com.talvivan.lib.util.exceptions;

public enum ErrorCode {

	/**
	 * Several constants share an error key (104 and 105 both use "caducado"; 101, 111 and 112 use
	 * "CA_notSupported"), so only the numeric code tells them apart.
	 */
	ERROR_REVOKED_CERTIFICATE(107, "revocado", "Revoked certificate"), ERROR_EXPIRED_CERTIFICATE(
			104,
			"caducado",
			"Expired certificate"),

	ERROR_EXPIRED_INVALID_CERTIFICATE(105, "caducado",
			"Expired or invalid certificate"),

	ERROR_CA_NOT_SUPPORTED(101, "CA_notSupported",
			"CA not recognized by the system"),
	ERROR_CA_NOT_CONFIGURED(112, "CA_notSupported",
			"CA not configured in the system"),

	ERROR_CA_NOT_SUPPORTED_FNMT(111, "CA_notSupported",
			"FNMT: CA not recognized by the system"),

	ERROR_TALVIVAN_CONNECTION(0, "errorTalvivanConnection", "Network issue"),

	ERROR_WITH_CERTIFICATE(108, "unespecificCertificateError",
			"Unknown certificate status"),

	/**
	 * Error provocado no por la aplicación sino para propagar errores genéricos
	 */
	ERROR_UNKNOWN(1000, "unknown_error", "Unknown error"),

	/**
	 * Error producido al introducir la contraseña del certificado si la firma se hace local
	 */
	ERROR_WITH_CERTIFICATE_PASSWORD(1001, "errorWithCertificatePassword",
			"The password of the certificate is not correct"),
	ERROR_WITH_SIGNATURE_POSITIONS(1002, "signaturePositionsError",
			"The signature drawing is added in a wrong position on the pdf"),

	//- SMARTCARD ERRORs --------------------------
	ERROR_SMARTCARD_CONNECT(1010, "errorConnectSmartcard",
			"An error occurred while communicating with the smartcard (card related issue)."),

	ERROR_SMARTCARD_READER_CONNECT(1011, "errorSmartcardReaderConnect",
			"An error occurred while communicating with the smartcard reader (reader related issue)."),

	ERROR_SMARTCARD_WRONG_PIN(1012, "errorSmartcardWrongPin",
			"The password used is not correct. The smartcard could be blocked with wrong attempts"),
	
	ERROR_KEYCHAIN_CANCELED(1013, "keychain_cancel", 
			"The user closed the keychain popup without selecting any certificate"),

	ERROR_WRONG_PARAMETERS(1014, "wrong_parameters",
			"One or more parameters are incorrect."),
	ERROR_REQUEST_TIMEOUT(408, "server_timeout", "The server timed out waiting for the request.");

	/**
	 * Localiza los códigos a partir de su código numérico
	 * 
	 * @param code
	 *            - numérico del error que estamos buscando
	 */
	public static ErrorCode valueOfByCode(String code) {
		// Linear scan in declaration order; the numeric codes are all distinct, so at most one
		// constant can match.
		for (ErrorCode errorCode : ErrorCode.values()) {
			// The text is parsed again on each pass; null or non-numeric input makes
			// Integer.parseInt throw NumberFormatException instead of returning null. For example,
			// "1012" yields ERROR_SMARTCARD_WRONG_PIN.
			if (errorCode.getCode() == Integer.parseInt(code)) {
				return errorCode;
			}
		}
		// Reached only when the text parses but matches no constant, for example "999".
		return null;

	}

	/**
	 * Public and final, so callers may read it directly as well as through getCode.
	 */
	public final int code;
	private final String error;
	private final String detail;

	ErrorCode(int code, String error, String detail) {
		this.code = code;
		this.error = error;
		this.detail = detail;
	}

	public int getCode() {
		return code;
	}

	public String getDetail() {
		return detail;
	}

	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		// ERROR_UNKNOWN, for example, prints as "1000: unknown_error. Unknown error".
		return code + ": " + error + ". " + detail;
	}
}
