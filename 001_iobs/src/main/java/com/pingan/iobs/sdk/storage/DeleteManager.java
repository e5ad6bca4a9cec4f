/*
 * Builds delete requests for one object: bucket and key are joined as "bucket:key", URL-safe
 * Base64 encoded, appended to Config.HOST plus the /delete path, signed by Auth, and sent through
 * the Client. A caller can also sign a URL with generateSignedUrl and later pass it to the
 * one-argument delete overload.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.core.auth.UrlSafeBase64;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.Auth;

import java.io.UnsupportedEncodingException;

public class DeleteManager {

    private String SERVICE_PATH = "/delete";
    private Client client;


    public DeleteManager(){
        client = Client.getInstance();
    }

    public Response delete(String bucket, String key) throws UnsupportedEncodingException, IOBSException, AuthException {
        // Signing happens before any request, so an AuthException ends the call with no network
        // traffic.
        String signedUrl = generateSignedUrl(bucket, key);
        return client.delete(signedUrl);
    }

    public String generateSignedUrl(String bucket, String key) throws UnsupportedEncodingException, AuthException {
        String url = baseDeleteUrl(bucket, key);
        return Auth.authorization(url);
    }

    public Response delete(String signedUrl) throws IOBSException{
        return client.get(signedUrl);
    }

    /**
     * Example: bucket "b" and key "k" give Config.HOST + "/delete/" + the Base64 of "b:k"; the key
     * never appears in the path as raw text.
     */
    public String baseDeleteUrl(String bucket, String key) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        String encodedEntryURI = encodeBucketKey(bucket, key);
        sb.append(Config.HOST).append(SERVICE_PATH).append("/").append(encodedEntryURI);
        return sb.toString();
    }

    private  String encodeBucketKey(String bucket, String key) throws UnsupportedEncodingException {
        // The colon separates bucket from key inside one URL-safe token, so slashes or other path
        // characters in the key cannot split the URL path.
        return UrlSafeBase64.encodeToString(bucket + ":" + key);
    }


}
