/*
 * Validation failure whose string-based constructors leave the code at -1, while the ErrorCode and
 * int forms set it from the value given.
 */
package com.talvivan.lib.util.exceptions;

public class ValidationFailedException extends GenericException {

	public ValidationFailedException() {
		super();
	}

	public ValidationFailedException(String detailMessage) {
		super(detailMessage);
	}

	public ValidationFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ValidationFailedException(ErrorCode code, Throwable throwable) {
		super(code, throwable);
	}

	public ValidationFailedException(int code, Throwable throwable) {
		super(code, throwable);
	}

}
