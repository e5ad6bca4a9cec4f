/*
 * Sends one multipart form upload to Config.HOST/upload/bucket[/key], from either a File or an
 * InputStream, with the token and the persistent-processing settings as form fields. The File
 * constructors feed upload(), and the stream constructors feed uploadStream(). When a stream's
 * length cannot be learned, it is copied to a temp file, uploaded as a file, and the temp file is
 * deleted afterwards.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.StringMap;
import com.pingan.iobs.sdk.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FormUploader {

    private String SERVICE_PATH = "/upload";
    private Client client;
    private String token;
    private String bucket;
    private String key;
    private File file;
    private String mime;

    private String persistentOps;
    private String persistentNotifyUrl;


    /**
     * The stream source, its file name and its byte count, read by uploadStream and left unset by
     * the File constructors.
     */
    private InputStream ins;
    private String fileName;
    private long length;



    /**
     * No key is passed here, so buildUrl leaves the key segment out of the URL.
     */
    public FormUploader(Client client, String token, String bucket, File file, String persistentOps, String persistentNotifyUrl) {
        this.client = client;
        this.token = token;
        this.bucket = bucket;
        this.file = file;
        this.persistentNotifyUrl = persistentNotifyUrl;
        this.persistentOps = persistentOps;
    }

    public FormUploader(Client client, String token, String bucket, String key, File file, String persistentOps, String persistentNotifyUrl) {
        this.client = client;
        this.token = token;
        this.bucket = bucket;
        this.key = key;
        this.file = file;
        this.persistentNotifyUrl = persistentNotifyUrl;
        this.persistentOps = persistentOps;
    }

    public FormUploader(Client client, String token, String bucket, InputStream ins, String fileName, long length, String persistentOps, String persistentNotifyUrl) {
        this.client = client;
        this.token = token;
        this.bucket = bucket;
        this.ins = ins;
        this.fileName = fileName;
        this.length = length;
        this.persistentOps = persistentOps;
        this.persistentNotifyUrl = persistentNotifyUrl;
    }

    public FormUploader(Client client, String token, String bucket, String key, InputStream ins, String fileName, long length, String persistentOps, String persistentNotifyUrl) {
        this.client = client;
        this.token = token;
        this.bucket = bucket;
        this.key = key;
        this.ins = ins;
        this.fileName = fileName;
        this.length = length;
        this.persistentOps = persistentOps;
        this.persistentNotifyUrl = persistentNotifyUrl;
    }

    /***
     *
     * @return  Response
     * @throws IOBSException
     */
    public Response upload() throws IOBSException {
        // Uses the file field, so pair this with a File constructor.
        String url = buildUrl();
        StringMap params = buildParams();
        return client.post(url, file, params);
    }

    private StringMap buildParams() {
        StringMap params = new StringMap();
        params.putNotEmpty("token", token);
        params.putNotEmpty("persistentOps", persistentOps);
        params.putNotEmpty("persistentNotifyUrl", persistentNotifyUrl);

        return params;
    }

    private String buildUrl() {

        StringBuffer sb = new StringBuffer();
        sb.append(Config.HOST).append(SERVICE_PATH)
                .append("/").append(bucket);
        // A null or empty key gives "HOST/upload/bucket"; key "a.txt" gives
        // "HOST/upload/bucket/a.txt". The key is appended as is, with no encoding.
        if(!StringUtils.isNullOrEmpty(key)){
            sb.append("/").append(key);
        }
        return sb.toString();
    }

    /***
     * if length <= 0 get remain inputStream length(fileName  is required if length <= 0)
     * @return
     * @throws IOBSException
     */
    public Response uploadStream() throws IOBSException {
        String url = buildUrl();

        StringMap params = buildParams();
        // A length of zero or less means unknown, so the stream's available() count is tried
        // instead. The result is stored back in the field, so a second call reuses it.
        length = (length <= 0) ? getLength(ins) : length;
        // Still unknown (0, or -1 after an IOException), so the whole stream is buffered to disk
        // to learn its size.
        if(length <= 0){
            return toUploadFile(url, ins, fileName, params);
        }
        return client.post(url, ins, fileName, length, params);
    }

    /***
     *  stream copy to file(save temp file)
     * @param url
     * @param ins
     * @param fileName
     * @param params
     * @return
     * @throws IOBSException
     */
    private Response toUploadFile(String url, InputStream ins, String fileName, StringMap params) throws IOBSException {
        // Declared outside try so the finally block can delete the temp file whether the post
        // returns or throws.
        File tempFile = null;
        try {
            tempFile = copyToTempFile(ins, fileName);
            return client.post(url, tempFile, params);
        } catch (IOException e) {
            // Copy failures are wrapped as IOBSException; an IOBSException from client.post passes
            // through unchanged.
            throw new IOBSException(e);
        } finally {
            if(tempFile != null){
                // Deletion runs only after client.post has finished, so the file exists for the
                // whole upload.
                tempFile.delete();
            }
        }
    }

    private File copyToTempFile(InputStream ins, String fileName) throws IOException {
        FileOutputStream  fous = null;
        try {
            // Uses "iobs" as the prefix and fileName as the suffix, so a name ending in ".jpg"
            // keeps its extension; with a null suffix, createTempFile uses ".tmp".
            File tempFile = File.createTempFile("iobs", fileName);
            fous = new FileOutputStream(tempFile);
            // Copies in 64 KiB chunks until read returns -1, writing only the bytes actually read
            // in each pass.
            byte[] bytes = new byte[1024 * 64];
            int leng = -1;
            while ((leng = ins.read(bytes)) != -1){
                fous.write(bytes, 0, leng);
            }
            fous.flush();
            return tempFile;
        } finally {
            // The caller's stream is closed here, whether or not the copy succeeded.
            if(ins != null){
                ins.close();
            }
            if(fous != null){
                fous.close();
            }
        }
    }


    /**
     * available() counts the bytes readable without blocking, which can be fewer than the stream's
     * full size. An IOException maps to -1, which uploadStream treats as unknown.
     */
    private long getLength(InputStream ins) {
        try {
            return ins.available();
        } catch (IOException e) {
            return -1;
        }
    }


}
