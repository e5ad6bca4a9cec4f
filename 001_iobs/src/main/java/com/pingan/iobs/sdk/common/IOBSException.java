/*
 * Checked exception carrying a message, a cause or a server Response; code() reports that
 * response's status, or NetworkError (-1) when no response is attached.
 */
package com.pingan.iobs.sdk.common;

import com.pingan.iobs.sdk.model.Response;

public class IOBSException extends Exception {
    public Response response = null;

    public IOBSException(String message) {
        super(message);
    }

    public IOBSException(Response response) {
        super();
        this.response = response;
    }

    public IOBSException(Exception e) {
        super(e);
    }

    public int code() {
        return (response == null) ? Response.NetworkError : response.code();
    }
}
