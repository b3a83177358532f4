package app.remote;

import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.NetworkException;

import certificate.CertificateStatus;

/**
 * Turns the status the server gives for a certificate into the outcome of the check.
 */
public class CertificateStatusHandler {

	/**
	 * Returns for a valid certificate. A missing status, or a certificate the server does not
	 * accept, throws NetworkException with the server's code and message.
	 */
	public static void handle(CertificateStatus status) throws NetworkException {
		if (status == null) {
			throw new NetworkException(ErrorCode.ERROR_WITH_CERTIFICATE.getCode(), ErrorCode.ERROR_WITH_CERTIFICATE.getDetail());
		}
		if (!status.isValid()) {
			throw new NetworkException(status.getErrorCode(), status.getErrorMessage());
		}
	}
}
