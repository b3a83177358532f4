/*
 * Carries an error as a message, a Throwable or a numeric code, each set through its own
 * constructor, and prints all three in toString.
 */
package com.talvivan.collect.service.exception;

/**
 * Error de un evento generico
 */
public class EventError {

	public EventError(String message) {
		this.message = message;
	}

	/**
	 * Copies the Throwable's message, so a null argument throws NullPointerException.
	 */
	public EventError(Throwable error) {
		this.message = error.getMessage();
		exception = error;
	}


	/**
	 * Only this constructor sets code. The other two leave it at -1.
	 */
	public EventError(int error) {
		code = error;
	}


	/**
	 * Error code
	 */
	private int code = -1;
	/**
	 * Mensaje de error
	 */
	private String message;
	/**
	 * Excepcion de error
	 */
	private Throwable exception;



	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

	public Throwable getException() {
		return exception;
	}

	@Override
	public String toString() {

		return "Code:" + code + "\t Message:" + message + "\t Exception:" + (exception == null ? "null" : exception.getMessage()) ;
	}


}
