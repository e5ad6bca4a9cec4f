/*
 * Builds the error body that handleException returns, holding the status code and a message.
 */
package com.pingan.iobs.core.model;

/**
 * Error body: its getters give the JSON {"code":…,"message":…}.
 */
public class ErrorResp {

	private int code;

	private String message;

	/**
	 * Only this factory sets the fields, since the class has no setters.
	 */
	public static ErrorResp newErrorResp(int code, String message) {
		ErrorResp errorResp = new ErrorResp();
		errorResp.code = code;
		errorResp.message = message;
		return errorResp;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
