/*
 * Network-related failure built on GenericException, which can also hold an extra string given at
 * construction.
 */
package com.talvivan.lib.util.exceptions;

import org.json.JSONException;

public class NetworkException extends GenericException {

	/**
	 * Stays null unless the code, message and extra constructor is used.
	 */
	String extra = null;

	public NetworkException() {
		super();
	}

	public NetworkException(Throwable throwable) {
		super(throwable);

	}
	
	/**
	 * Accepts only a JSONException as its cause and leaves the code at -1.
	 */
	public NetworkException(String detailMessage, JSONException throwable) {
		super(detailMessage, throwable);

	}


	public NetworkException(int code, String detailMessage) {
		super(code, detailMessage);
	}

	public NetworkException(int code, String detailMessage, String extra) {
		super(code, detailMessage);
		this.extra = extra;
	}

	public NetworkException(int code, Throwable throwable) {
		super(code, throwable);
	}

	public NetworkException(int code, String detailMessage, Throwable throwable) {
		super(code, detailMessage, throwable);
	}

}
