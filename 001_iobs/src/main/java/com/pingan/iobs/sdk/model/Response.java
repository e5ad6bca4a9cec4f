/*
 * Wraps an HTTP reply as a status code, error text, success body (message) and the raw
 * HttpResponse. createBaseResponse reads the whole body; createDownloadResponse leaves a 200 body
 * unread for downloadFileStream. isOK, isServerError, isNetworkBroken and needRetry all derive
 * their answer from the code and the error.
 */
package com.pingan.iobs.sdk.model;

import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.repkg.org.apache.http.HttpResponse;
import com.pingan.iobs.sdk.repkg.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;

public class Response {

    public static final int NetworkError = -1;

    public int code() {
        return this.responseJson.code;
    }

    public String error() {
        return this.error;
    }

    public String message() {
        return this.responseJson.message;
    }

    /**
     * Meaningful after createDownloadResponse with code 200, whose entity has not been consumed.
     */
    public InputStream downloadFileStream() throws IllegalStateException, IOException {
        return this.httpResponse.getEntity().getContent();
    }

    public HttpResponse httpResponse() {
        return this.httpResponse;
    }

    /**
     * A 200 whose body could not be read has a non-null error, so it is not OK and needRetry
     * returns true.
     */
    public boolean isOK() {
        return this.responseJson.code == 200 && this.error == null;
    }

    /**
     * Example: 503 gives true and 579 gives false; 996 is also treated as a server error.
     */
    public boolean isServerError() {
        return (this.responseJson.code >= 500 && this.responseJson.code < 600 && this.responseJson.code != 579) ||
                this.responseJson.code == 996;
    }

    public boolean needRetry() {
        return isNetworkBroken() || isServerError() || this.responseJson.code == 406 ||
                (this.responseJson.code == 200 && this.error != null);
    }

    public boolean isNetworkBroken() {
        return this.responseJson.code == NetworkError;
    }

    public Response(int code, String error) {
        this(null, code, error, null);
    }

    public Response(int code, String error, String message) {
        this(null, code, error, message);
    }

    public Response(HttpResponse httpResponse, int code, String error, String message) {
        this.error = error;
        this.responseJson = new ResponseJson(code, message);
        this.httpResponse = httpResponse;
    }
    
    /**
     * Holds the status code and, for successful replies, the body text.
     */
    class ResponseJson {
    	public ResponseJson(int code, String message) {
    		this.code = code;
    		this.message = message;
		}
    	public int code;
        public String message;
        
    }
    
    private ResponseJson responseJson;
    private HttpResponse httpResponse;
    private String error;


    /**
     * Reads the body as error text only for codes of 400 and above, so a 302 yields a null error;
     * if reading a 4xx/5xx body throws, the error stays null.
     */
    private static String getErrorMessage(HttpResponse response, int code) {
        String error = null;
        try {
            if (code >= 400) {
                error = EntityUtils.toString(response.getEntity(), Config.CHARSET);
            }
        } catch (Exception e) {
            if (code < 300) {
                error = e.getMessage();
            }
        }
        return error;
    }

    /**
     * For 200 the body becomes message; otherwise it becomes error, e.g. a 404 with body "not
     * found" gives code 404, error "not found" and message null.
     */
    public static Response createBaseResponse(HttpResponse response) {

        int code;
        String error = null, message = null;
        code = response.getStatusLine().getStatusCode();

        if (code != 200) {
            error = getErrorMessage(response, code);
        } else {
            try {

                message = EntityUtils.toString(response.getEntity(), Config.CHARSET);
            } catch (IOException e1) {
                error = e1.getMessage();
            }
        }
        return new Response(response, code, error, message);
    }

    /**
     * For 200 the body is left unread and the connection stays leased until the caller reads or
     * closes the stream.
     */
    public static Response createDownloadResponse(HttpResponse response) {
        int code;
        String error = null;
        code = response.getStatusLine().getStatusCode();

        if (code != 200) {
            error = getErrorMessage(response, code);
        }
        return new Response(response, code, error, null);
    }
}
