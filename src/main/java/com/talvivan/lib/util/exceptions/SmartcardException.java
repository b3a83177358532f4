/*
 * Smartcard or reader failure that mirrors GenericException's constructors except the string-only
 * ones. Its code can come from an int or from an ErrorCode such as 1010 or 1011.
 */
package com.talvivan.lib.util.exceptions;

public class SmartcardException extends GenericException {

	public SmartcardException() {
		super();
	}

	public SmartcardException(Throwable throwable) {
		super(throwable);
	}

	public SmartcardException(int code, String detailMessage) {
		super(code, detailMessage);
	}

	public SmartcardException(int code, Throwable throwable) {
		super(code, throwable);
	}

	public SmartcardException(int code, String detailMessage, Throwable throwable) {
		super(code, detailMessage, throwable);
	}

	public SmartcardException(ErrorCode code, Throwable throwable) {
		super(code, throwable);
	}

	public SmartcardException(ErrorCode code) {
		super(code);
	}

}
