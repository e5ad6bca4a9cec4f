/*
 * Pairs an exception with an HTTP-style status code and turns any caught exception into a servlet
 * response status plus a JSON error body built from ErrorResp. The constructors without a code
 * default to 406, except the message-and-cause one, which leaves the code at 0. handleException
 * sets the status on the response and returns the JSON text for the caller to write. Exceptions of
 * any other type always become status 599 with "Internal Error!".
 */
package com.pingan.iobs.core.exception;

import com.pingan.iobs.core.model.ErrorResp;
import com.pingan.radosgw.sdk.common.util.json.JSONObject;

import javax.servlet.http.HttpServletResponse;

public class IobsCoreException extends Exception {

	private static final long serialVersionUID = 1L;
	private int statusCode;

	public IobsCoreException(int statusCode, String message) {
		this(statusCode, message, null);
	}

	public IobsCoreException(String message) {
		this(406, message, null);
	}

	public IobsCoreException(Throwable t) {
		this(406, t.getMessage(), t);
	}

	public IobsCoreException(int statusCode, String message, Throwable t) {
		super(message, t);
		this.statusCode = statusCode;
	}

	public IobsCoreException(String message, Throwable t) {
		super(message, t);
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public static String handleException(HttpServletResponse resp, Exception e) {
		JSONObject retJsonObj = null;
		if ((e instanceof IobsCoreException))
			retJsonObj = handleIobsCoreException(resp, (IobsCoreException) e);
		else {
			resp.setStatus(599);
			retJsonObj = new JSONObject(ErrorResp.newErrorResp(599, "Internal Error!"));
		}

		return retJsonObj.toString();
	}

	/**
	 * Translates the stored code. 404 becomes 612 with the not-found text. 410 stays 410. 500
	 * becomes 612 if the message contains "404", otherwise 599. 0 or 599 become 599. Any other
	 * code, say 403, is passed through unchanged with the generic "Internal Error!" text, so the
	 * exception's own message never reaches the body.
	 */
	private static JSONObject handleIobsCoreException(HttpServletResponse resp, IobsCoreException ce) {
		if (ce.getStatusCode() == 404) {
			resp.setStatus(612);
			return new JSONObject(ErrorResp.newErrorResp(612, "Not find a specified file!"));
		}if (ce.getStatusCode() == 410) {
			resp.setStatus(410);
			return new JSONObject(ErrorResp.newErrorResp(410, "Upload file lose efficacy!"));
		}
		if (ce.getStatusCode() == 500) {
			if (ce.getMessage().contains("404")) {
				resp.setStatus(612);
				return new JSONObject(ErrorResp.newErrorResp(612, "Not find a specified file!"));
			}
			resp.setStatus(599);
			return new JSONObject(ErrorResp.newErrorResp(599, "Internal Error!"));
		}
		if ((ce.getStatusCode() == 599) || (ce.getStatusCode() == 0)) {
			resp.setStatus(599);
			return new JSONObject(ErrorResp.newErrorResp(599, "Internal Error!"));
		}
		resp.setStatus(ce.getStatusCode());
		return new JSONObject(ErrorResp.newErrorResp(ce.getStatusCode(), "Internal Error!"));
	}
}
