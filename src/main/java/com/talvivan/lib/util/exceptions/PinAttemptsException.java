/*
 * Wrong-PIN failure that records how many attempts remain and always sets its code to 1012,
 * ERROR_SMARTCARD_WRONG_PIN.
 */
package com.talvivan.lib.util.exceptions;

public class PinAttemptsException extends GenericException {

	int remainingAttempts;
	
	public int getRemainingAttempts() {
		return this.remainingAttempts;
	}
	
	public PinAttemptsException(int remainingAttempts) {
		super();
		this.remainingAttempts = remainingAttempts;
		this.code = ErrorCode.ERROR_SMARTCARD_WRONG_PIN.getCode();
	}
	
	public PinAttemptsException(int remainingAttempts, String detailMessage) {
		// Calls the no-argument parent and then sets the package-visible fields directly, so
		// getMessage returns detailMessage while the superclass message stays null.
		super();
		this.remainingAttempts = remainingAttempts;
		this.code = ErrorCode.ERROR_SMARTCARD_WRONG_PIN.getCode();

		this.message = detailMessage;
	}
}
