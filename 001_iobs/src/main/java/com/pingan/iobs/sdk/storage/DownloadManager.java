package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.Auth;

import java.io.UnsupportedEncodingException;

/**
 * Download URLs have the form HOST/download/bucket/key. Bucket and key are appended as given,
 * without URL encoding.
 */
public class DownloadManager {

    private String SERVICE_PATH = "/download";
    private Client client;


    public DownloadManager(){
        client = Client.getInstance();
    }

    public Response download(String url) throws IOBSException {
        return client.download(url);
    }


    /***
     *  iobs download public file
     * @param bucket  bucket name
     * @param key   file name
     * @return
     * @throws UnsupportedEncodingException
     */
    public Response downloadPublic(String bucket, String key) throws UnsupportedEncodingException, IOBSException {
        String url = downloadPublicUrl(bucket, key);
        return client.download(url);
    }


    /***
     *  iobs download private file
     * @param bucket bucket name
     * @param key file name
     * @return
     * @throws UnsupportedEncodingException
     */
    public Response downloadPrivate(String bucket, String key) throws UnsupportedEncodingException, IOBSException, AuthException {
        String signedUrl = generateSignedUrl(bucket, key);
        return client.download(signedUrl);
    }



    /**
     * Private files need the signed form of the same URL that public files use.
     */
    public String generateSignedUrl(String bucket, String key) throws AuthException {
        String url = downloadPublicUrl(bucket, key);
        return Auth.authorization(url);
    }



    /**
     * attname is appended after signing, with '&', so it is not part of the signed text. A null
     * attname returns the signed URL unchanged.
     */
    public String generateSignedUrl(String bucket, String key, String attName) throws AuthException {
        String url = downloadPublicUrl(bucket, key);
        String signedUrl = Auth.authorization(url);
        if(attName == null){
            return signedUrl;
        }
        return signedUrl + "&attname=" + attName;
    }



    /***
     *  return public file download url
     * @param bucket
     * @param key
     * @return
     */
    public String downloadPublicUrl(String bucket, String key){
        StringBuffer sb = new StringBuffer();
        sb.append(Config.HOST).append(SERVICE_PATH)
                .append("/").append(bucket)
                .append("/").append(key);
        return sb.toString();
    }


    /***
     *   return public file download url contain attname
     * @param bucket
     * @param key
     * @param attName
     * @return
     */
    public String downloadPublicUrl(String bucket, String key, String attName){
        StringBuffer sb = new StringBuffer();
        sb.append(Config.HOST).append(SERVICE_PATH)
                .append("/").append(bucket)
                .append("/").append(key);
        // This unsigned form starts its query with '?', while the signed form above appends '&'.
        if(attName != null){
            sb.append("?attname=").append(attName);
        }
        return sb.toString();
    }
}
