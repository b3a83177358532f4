/*
 * Base checked exception that carries an integer code alongside its message; the network,
 * persistence, PIN, smartcard and validation exceptions all extend it. getMessage returns a
 * locally stored field rather than the superclass text.
 */
package com.talvivan.lib.util.exceptions;

public class GenericException extends Exception {

	/**
	 * -1 marks an exception built without a code: the no-argument, string-only, throwable-only and
	 * string-plus-throwable constructors all leave it there.
	 */
	int code = -1;
	String message = null;

	public GenericException() {
		super();
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Returns the stored field so subclasses can replace the text by assigning it, as
	 * PinAttemptsException does; it stays null when the exception is built with no arguments.
	 */
	@Override
	public String getMessage() {
		return this.message;
	}

	public GenericException(int code, String detailMessage) {
		super(detailMessage);
		this.code = code;
		this.message = detailMessage;
	}

	public GenericException(int code, Throwable throwable) {
		super(throwable);
		this.code = code;
		// A null throwable makes this dereference throw NullPointerException.
		this.message = throwable.getMessage();
	}

	public GenericException(int code, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.code = code;
		this.message = detailMessage;
	}

	public GenericException(ErrorCode code, Throwable throwable) {
		// Uses the short error key, not the detail text, as the message.
		super(code.getError(), throwable);
		this.code = code.getCode();
		this.message = code.getError();
	}

	public GenericException(ErrorCode code) {
		super(code.getError());
		this.code = code.getCode();
		this.message = code.getError();
	}

	public GenericException(String detailMessage) {
		super(detailMessage);
		this.code = -1;
		this.message = detailMessage;
	}

	public GenericException(Throwable throwable) {
		super(throwable);
		if (throwable != null) {
			this.message = throwable.getMessage();
		}
	}

	public GenericException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.message = detailMessage;
	}

}
