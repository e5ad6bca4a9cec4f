/*
 * Sends GET and multipart POST requests through one shared pooled HttpClient and turns each reply
 * into a Response. The public get, download, delete and post overloads each build a request,
 * execute it and hand the raw reply to a Response factory method, wrapping any IOException in
 * IOBSException. POST paths first add caller headers plus a User-Agent, then a multipart body of
 * text params with an optional file or stream part named "file". Every path except download
 * releases the connection in a finally block; download keeps it on success so the unread body
 * stays available through Response.downloadFileStream.
 */
package com.pingan.iobs.sdk.http;

import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.repkg.org.apache.http.HttpResponse;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.HttpClient;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.methods.HttpGet;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.methods.HttpPost;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.mime.HttpMultipartMode;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.mime.content.AbstractContentBody;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.mime.content.InputStreamBody;
import com.pingan.iobs.sdk.util.StringMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class Client {
    public static final String ContentTypeHeader = "Content-Type";
    public static final String DefaultMime = "application/octet-stream";
    public static final String JsonMime = "application/json";
    public static final String FormMime = "application/x-www-form-urlencoded";
    /**
     * Created once at class load and shared by every request, so all calls draw from the same pool
     * of 40 connections.
     */
    private static HttpClient httpClient = HttpClientFactory.createHttpClient();

    private Client() {
    }
    
    /**
     * Single shared instance; the private constructor means callers obtain it only through
     * getInstance.
     */
    private static Client client = new Client();

	public static Client getInstance() {
		return client;
	}

    /**
     * Rebuilt on every POST from system properties, giving a string like "<sdk>/6.1.9 (<os name>
     * <arch> <os version>) Java/<version>".
     */
    private static String userAgent() {
        String javaVersion = "Java/" + System.getProperty("java.version");
        String os = System.getProperty("os.name") + " "
                + System.getProperty("os.arch") + " "
                + System.getProperty("os.version");
        String sdkName = "QiniuJava/" + Config.VERSION;
        return sdkName + " (" + os + ") " + javaVersion;
    }

    public Response get(String url) throws IOBSException {
        return get(url, new StringMap());
    }
    
    public Response download(String url) throws IOBSException {
        return download(url, new StringMap());
    }

    public Response delete(String url) throws IOBSException {
        return delete(url, new StringMap());
    }
    
    /**
     * Builds its request as an HttpGet; each header value is appended to "" before it is added, so
     * a null value is sent as the text "null".
     */
    public Response delete(String url, StringMap headers)
            throws IOBSException {
        final HttpGet httpGet = new HttpGet(url);
        if(headers!=null){
        	headers.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                	httpGet.addHeader(key, value + "");
                }
            });
        }
        HttpResponse res;
        try {
            res = httpClient.execute(httpGet);
            return Response.createBaseResponse(res);
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            // Runs after createBaseResponse has read the whole body, so the connection can go back
            // to the pool.
            httpGet.releaseConnection();
        }
    }

    public Response get(String url, StringMap headers) throws IOBSException {
        final HttpGet httpGet = new HttpGet(url);
        setHttpHeaders(headers, httpGet);
        try {
            HttpResponse res = httpClient.execute(httpGet);
            return Response.createBaseResponse(res);
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            httpGet.releaseConnection();
        }
    }

    /**
     * No finally block here: on success the connection stays leased until the caller reads or
     * closes the body stream.
     */
    public Response download(String url, StringMap headers) throws IOBSException {
        final HttpGet httpGet = new HttpGet(url);
        setHttpHeaders(headers, httpGet);
        HttpResponse res;
        try {
            res = httpClient.execute(httpGet);
            return Response.createDownloadResponse(res);
        } catch (IOException e) {
        	// Only the failure path frees the connection, because there is no Response to return.
        	httpGet.releaseConnection();
            throw new IOBSException(e);
        }
    }

	/**
	 * A null map adds no headers; otherwise each value is sent as its string form.
	 */
	private void setHttpHeaders(StringMap headers, final HttpGet httpGet) {
		if(headers!=null){
    		headers.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                	httpGet.addHeader(key, value + "");
                }
            });
    	}
	}
    /**
     * File upload with no extra headers; delegates through post to send.
     */
    public Response post(String url, File file, StringMap params)
            throws IOBSException {
        return post(url, file, null, params);
    }

    public Response post(String url, File file, StringMap headers,
            StringMap params) throws IOBSException {
    	return send(url, headers, params, file);
    }

	/**
	 * Caller headers go first and User-Agent last; addHeader appends, so a caller-supplied
	 * User-Agent ends up as a second header.
	 */
	private void addHeaders(final HttpPost httpPost, StringMap headers) {
		headers.forEach(new StringMap.Consumer() {
            @Override
            public void accept(String k, Object v) {
                httpPost.addHeader(k, v + "");
            }
        });
        httpPost.addHeader("User-Agent", userAgent());
	}

	/**
	 * A null file leaves a body that holds only the text fields from params.
	 */
	private void addParams(HttpPost httpPost, StringMap params ,File file) {
		MultipartEntityBuilder entityBuilder = getMultipartEntityBuilder(params);
        if (file != null) {
        	 entityBuilder.addBinaryBody("file", file);
        }
        httpPost.setEntity(entityBuilder.build());
	}
	/**
	 * Uses browser-compatible mode; the later setCharset call with Config.CHARSET is the one in
	 * effect, and null params add no text parts.
	 */
	private MultipartEntityBuilder getMultipartEntityBuilder(StringMap params) {
		final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder
                .create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entityBuilder.setCharset(Charset.forName("UTF-8"));
        entityBuilder.setCharset(Charset.forName(Config.CHARSET));
        if (params != null) {
            params.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                	entityBuilder.addTextBody(key, value + "");
                }
            });
        }
		return entityBuilder;
	}
	/**
	 * Applies the same mode, charset and text fields as getMultipartEntityBuilder, but to a
	 * builder supplied by the caller.
	 */
	private void setBaseEntityBuilderParams(StringMap params,
			final MultipartEntityBuilder entityBuilder) {
		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entityBuilder.setCharset(Charset.forName("UTF-8"));
        entityBuilder.setCharset(Charset.forName(Config.CHARSET));
        if (params != null) {
            params.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                	entityBuilder.addTextBody(key, value + "");
                }
            });
        }
	}

	
    /**
     * Both headers and params may be null; the POST still carries a multipart entity, even when it
     * is empty.
     */
    public Response send(String url, StringMap headers,
    		StringMap params, File file)
            throws IOBSException {
    	
        final HttpPost httpPost = new HttpPost(url);
        if (headers != null) {
        	addHeaders(httpPost, headers);
        }
        addParams(httpPost, params, file);

        HttpResponse res;
        try {
            res = httpClient.execute(httpPost);
            return Response.createBaseResponse(res);
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            httpPost.releaseConnection();
        }
    }

	
    /**
     * Stream upload without headers; the stream is always closed once the request ends.
     */
    public Response post(String url,  InputStream ins, String fileName,
    		long length, StringMap params)
            throws IOBSException {
        return post(url, ins, fileName, length, null, params);
    }
    
    private Response post(String url, InputStream ins, String fileName,
    		long length, StringMap headers, StringMap params)
            throws IOBSException {

        return send(url, ins, fileName, length, headers, params);
    }
    
    /**
     * Owns the input stream: the finally block closes it after the request, whether it succeeded
     * or threw.
     */
    private Response send(String url, InputStream ins, String fileName,
    		long length, StringMap headers, StringMap params) throws IOBSException {

    	final HttpPost httpPost = new HttpPost(url);
        if (headers != null) {
        	 addHeaders(httpPost, headers);
        }
        addParams(httpPost, params, ins, fileName, length);
        HttpResponse res;
        try {
            res = httpClient.execute(httpPost);
            return Response.createBaseResponse(res);
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            httpPost.releaseConnection();
            closeIns(ins);
        }
	}

	/**
	 * Errors from close are ignored, so they can't replace the returned response or the
	 * IOBSException already thrown.
	 */
	private void closeIns(InputStream ins) {
		if(ins!=null){
			try {
				ins.close();
			} catch (IOException e) {
				//skip
			}
		}
	}

	/**
	 * A null fileName becomes "iobs.tmp" in the part's filename.
	 */
	private void addParams(HttpPost httpPost, StringMap params,
			InputStream ins, String fileName, final long length) {
		final MultipartEntityBuilder entityBuilder = getMultipartEntityBuilder(params);
        fileName = (fileName == null) ? "iobs.tmp" : fileName;
        AbstractContentBody content = buildInputStreamBody(ins, fileName, length);
        entityBuilder.addPart("file", content);
        httpPost.setEntity(entityBuilder.build());
	}

	/**
	 * Reports the caller's length instead of the unknown length (-1) that InputStreamBody gives by
	 * default, so the part size follows the length argument, e.g. 1048576.
	 */
	private AbstractContentBody buildInputStreamBody(InputStream ins,
			String fileName, final long length) {
		return new InputStreamBody(ins, fileName){
        	@Override
        	public long getContentLength() {
        		return length;
        	}
        };
	}


}
