/*
 * Sends one block of the file in slices of at most Config.SLICE_SIZE. The first slice goes to
 * mkblk, which answers with a Context; each later slice goes to bput, with that Context serialized
 * into the URL. The shared Context's sliceId records how far the block got, and
 * ResumeUploader.recordContextList saves it after each later slice, so a resumed block skips work
 * already done. Bytes are read from the shared RandomAccessFile at the block offset plus the slice
 * start.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.core.model.Context;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.HttpClientFactory;
import com.pingan.iobs.sdk.repkg.com.google.gson.Gson;
import com.pingan.iobs.sdk.repkg.org.apache.commons.codec.binary.Base64;
import com.pingan.iobs.sdk.repkg.org.apache.http.HttpEntity;
import com.pingan.iobs.sdk.repkg.org.apache.http.HttpResponse;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.HttpClient;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.methods.HttpPost;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.BasicHttpEntity;
import com.pingan.iobs.sdk.repkg.org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class UploadBlock {

    private static final String MKBLK_SERVICE = "mkblk";
    private static final String BPUT_SERVICE = "bput";
    private ResumeUploader resumeUploader;
    private Context ctx;
    /**
     * File position of the block's first byte; slice starts are relative to it.
     */
    private long offset;
    private int blockLen;
    private RandomAccessFile randomAccessFile;
    private HttpClient httpClient;

    public UploadBlock(ResumeUploader resumeFileUpload, Context ctx, long start, int len, RandomAccessFile randomAccessFile) throws IOException {
        this.resumeUploader = resumeFileUpload;
        this.ctx = ctx;
        this.offset = start;
        this.blockLen = len;
        this.randomAccessFile = randomAccessFile;
        httpClient = HttpClientFactory.createHttpClient();
    }


    public void execute() throws IOException, InterruptedException, IOBSException {
        // A block no larger than SLICE_SIZE is sent whole by mkblk; for example, blockLen 3 with
        // SLICE_SIZE 4 sends 3 bytes and no bput.
        int firstUpLen = Math.min(blockLen, Config.SLICE_SIZE);
        firstSliceUpload(firstUpLen);
        remainSliceUpload();
    }

    private void remainSliceUpload() throws IOException, InterruptedException, IOBSException {
        // uploadOver is set here only after every remaining slice has been sent.
        if (blockLen > Config.SLICE_SIZE) {
            loopUploadSlice();
            ctx.setUploadOver(true);
            resumeUploader.recordContextList();
        }
    }

    private void firstSliceUpload(int firstUpLen) throws IOException, InterruptedException, IOBSException {
        // A sliceId of 0 means mkblk has not yet succeeded for this block; a resumed block with a
        // nonzero sliceId skips it.
        if (ctx.getSliceId() == 0) {
            Context returnCtx = mkblk(offset, firstUpLen);
            // Only sliceId is taken from the reply; the rest of ctx stays as recorded.
            ctx.setSliceId(returnCtx.getSliceId());
        }
    }



    private void loopUploadSlice() throws IOException, InterruptedException, IOBSException {
        // Example: blockLen 10 with SLICE_SIZE 4 gives count 3. If the reply set sliceId to 1,
        // slices start at 4 and 8, with lengths 4 and 2.
        int count = (int) Math.ceil(blockLen / (double) Config.SLICE_SIZE);
        for (int i = ctx.getSliceId(); i < count; i++) {
            // i advances by one on each pass; the returned sliceId is stored for a later resumed
            // run, not used to pick the next i.
            long start = Config.SLICE_SIZE * i;
            int len = Math.min((int) (blockLen - start), Config.SLICE_SIZE);
            Context returnCtx = uploadSlice(ctx, start, len);
            ctx.setSliceId(returnCtx.getSliceId());
            resumeUploader.recordContextList();
        }
    }



    private Context uploadSlice(Context ctx, long start, int upLen) throws IOException, InterruptedException, IOBSException {
        String bputUrl = getBputUrl(ctx, start);
        // offset + start turns the in-block start into a file position for reading, while the URL
        // carries the in-block start.
        return upload(bputUrl, offset + start, upLen);
    }




    private Context mkblk(long offset, int upLen) throws IOException, InterruptedException, IOBSException {
        String mkblkUrl = getMkblkUrl();
        return upload(mkblkUrl, offset, upLen);
    }


    /***
     *   tries the upload up to three times, throws an exception if all attempts fail
     * @param url
     * @param offset
     * @param len
     * @return
     * @throws IOException
     * @throws InterruptedException
     * @throws IOBSException
     */
    private Context upload(String url, long offset, int len) throws IOException, InterruptedException, IOBSException {
        String respMsg = null;
        // Three attempts, with a one-second pause after each non-200 reply; each attempt rereads
        // the bytes and builds a new post.
        for (int index = 0; index < 3; index++) {
            HttpPost post = null;
            try {
                post = buildUpPost(url, resumeUploader.getUpToken());
                post.setEntity(bulidHttpEtity(offset, len));
                HttpResponse resp = httpClient.execute(post);
                respMsg = EntityUtils.toString(resp.getEntity(), "UTF-8");
                if (resp.getStatusLine().getStatusCode() == 200) {
                    return new Gson().fromJson(respMsg, Context.class);
                }
                Thread.sleep(1000);
            } finally {
               releaseConnection(post);
            }
        }
        // Reached after three non-200 replies, with the last body as the message; exceptions from
        // execute propagate without a retry.
        throw new IOBSException(respMsg);
    }

    private void releaseConnection(HttpPost post){
      if (post != null) {
          post.releaseConnection();
        }
    }


    private HttpEntity bulidHttpEtity(long offset, int len) throws IOException {
        BasicHttpEntity basicHttpEntity = new BasicHttpEntity();
        // The whole slice, up to SLICE_SIZE bytes, is held in memory, and its length is declared
        // explicitly.
        basicHttpEntity.setContentLength(len);
        basicHttpEntity.setContent(new ByteArrayInputStream(readRandomAccessFile(offset, len)));
        return basicHttpEntity;
    }

    private HttpPost buildUpPost(String url, String upToken) {
        // The token is appended as is, with no URL encoding.
        url = url + "?token=" + upToken;
        return new HttpPost(url);
    }



    private byte[] readRandomAccessFile(long offset, int len) throws IOException {
        byte[] bytes = new byte[len];
        // Seeking before each read means the shared file pointer's earlier position does not
        // matter.
        randomAccessFile.seek(offset);
        randomAccessFile.read(bytes);
        return bytes;
    }


    public String getMkblkUrl() {
        // Example: HOST/mkblk/b/k/3 for block 3 of bucket b and key k.
        return String.format("%s/%s/%s/%s/%s", Config.HOST, MKBLK_SERVICE, resumeUploader.getBucket(), resumeUploader.getKey(), ctx.getBlockId());
    }


    /**
     * Sends the current context as URL-safe Base64 of its JSON in the path, followed by the slice
     * start within the block.
     */
    public String getBputUrl(Context ctx, long start) throws UnsupportedEncodingException {
        String ctxJson = new Gson().toJson(ctx);
        // getBytes uses the platform default charset for the JSON.
        String ctxJsonBase64 = Base64.encodeBase64URLSafeString(ctxJson.getBytes());
        return String.format("%s/%s/%s/%s/%s/%s", Config.HOST, BPUT_SERVICE, resumeUploader.getBucket(), resumeUploader.getKey(), ctxJsonBase64, start);
    }


}
