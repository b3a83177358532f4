package com.talvivan.collect.response;

/**
 * Answer of the collect server: the id of what was stored, or an error code.
 */
public class SingleResultResponse {

	private String value;
	private String errorCode;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
