/*
 * execute works in a fixed order: it loads or creates the per-block Context list, uploads each
 * unfinished block through UploadBlock, calls mkfile with the file's token, size, name and digest,
 * and then deletes the record. Progress is saved as Gson JSON of the Context list. UploadBlock
 * calls back into recordContextList after its slices and changes the same Context objects. The
 * RandomAccessFile opened in the constructor is read by every block and closed when execute ends,
 * and it is not reopened, so each run needs a new instance.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.core.exception.IobsCoreException;
import com.pingan.iobs.core.model.Context;
import com.pingan.iobs.core.model.PutResult;
import com.pingan.iobs.core.service.FileService;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.HttpClientFactory;
import com.pingan.iobs.sdk.repkg.com.google.gson.Gson;
import com.pingan.iobs.sdk.repkg.org.apache.http.HttpResponse;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.HttpClient;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.methods.HttpPost;
import com.pingan.iobs.sdk.repkg.org.apache.http.util.EntityUtils;
import com.pingan.iobs.sdk.storage.Persistent.FileRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a file in blocks of Config.BLOCK_SIZE and records per-block progress under
 * java.io.tmpdir/iobs, keyed by bucket, key and the file's length and modification time. A later
 * run of the same file with the same bucket and key resumes from that record. mkfile finishes the
 * upload.
 */
public class ResumeUploader{

    private final String upToken;
    private final String bucket;
    private final String key;
    private final File file;
    private final String recordKey;
    private final FileRecorder recorder;
    /**
     * Per-block progress. It is set by execute and changed through the shared Context objects by
     * UploadBlock, and recordContextList serializes it.
     */
    private List<Context> contextList;
    /**
     * Opened once for reading, shared with every UploadBlock, and closed in the finally block of
     * execute.
     */
    private RandomAccessFile randomAccessFile;
    private FileService fileService;
    private static final String MKFILE_SERVICE = "/mkfile";


    public ResumeUploader(String upToken, String bucket, String key, File file) throws IOBSException {
        try {
            this.upToken = upToken;
            this.bucket = bucket;
            this.key = key;
            this.file = file;
            // The record belongs to the file as it is now, so a changed or another file starts afresh.
            recordKey = key + "_" + file.length() + "_" + file.lastModified();
            // Record store under the system temp directory; each recorder call takes bucket and
            // recordKey together.
            recorder = new FileRecorder(System.getProperty("java.io.tmpdir") + File.separator + "iobs");
            // Opening the file here makes a missing or unreadable file fail at construction, as
            // IOBSException, before any upload.
            randomAccessFile = new RandomAccessFile(file, "r");
            fileService = new FileService();
        } catch (IOException e) {
            throw new IOBSException(e);
        }
    }

    public PutResult execute() throws IOBSException {
        try {
            contextList = getContextList();
            sliceAndUpload();
            PutResult putResult = mkFile();
            // The record is removed only after mkfile succeeds, so a failure in any earlier step
            // leaves it for the next run to resume.
            recorder.del(bucket, recordKey);
            return putResult;
        } catch (Exception e) {
            // Every failure, including an interrupted sleep, is wrapped as IOBSException.
            throw new IOBSException(e);
        }finally {
            try {
                // An IOException from close is thrown from finally and takes the place of any
                // exception already thrown from the try block.
                randomAccessFile.close();
            } catch (IOException e) {
                throw new IOBSException(e);
            }
        }
    }


    private void sliceAndUpload() throws IOException, InterruptedException, IOBSException {
        for (Context ctx : contextList) {
            // Finished blocks are skipped, so a resumed run sends only what the record marks as
            // not done. The record is rewritten after each block.
            if(!ctx.isUploadOver()){
                uploadBlock(ctx);
                recordContextList();
            }
        }
    }


    private PutResult mkFile() throws IOException, IobsCoreException, NoSuchAlgorithmException, InterruptedException {
        String respMsg = null;
        // Up to three attempts, with a one-second pause after each non-200 reply; the parameters
        // and the file digest are recomputed on every attempt.
        for (int i = 0; i < 3; i++) {
            HttpPost httpPost = null;
            try {
                Map<String, String> paramMap = getParamMap();
                String mkFileUrl = getMkFileUrl();
                String mkFileUrlWithParams = createUrlWithParams(paramMap, mkFileUrl);
                HttpClient httpClient = HttpClientFactory.createHttpClient();
                httpPost = new HttpPost(mkFileUrlWithParams);
                HttpResponse resp = httpClient.execute(httpPost);
                respMsg = EntityUtils.toString(resp.getEntity(), "UTF-8");
                if (resp.getStatusLine().getStatusCode() == 200) {
                    // A 200 body is parsed as PutResult JSON; any other status keeps the body for
                    // the final exception.
                    return new Gson().fromJson(respMsg, PutResult.class);
                }
                Thread.sleep(1000);
            } finally {
                // Released in finally so each attempt gives back its connection, even when execute
                // or parsing throws.
                releaseConnection(httpPost);
            }
        }
        // Reached after three non-200 replies, with the last body as the message; I/O exceptions
        // are not retried and propagate at once.
        throw new IobsCoreException(respMsg);
    }


    private void releaseConnection(HttpPost post){
        if (post != null) {
            post.releaseConnection();
        }
    }


    public String getMkFileUrl(){
        StringBuffer sb = new StringBuffer();
        // Example: bucket "b" and key "k" give HOST + "/mkfile/b/k"; the key is not URL-encoded
        // here.
        return sb.append(Config.HOST).append(MKFILE_SERVICE).append("/").append(bucket).append("/").append(key).toString();
    }


    private String createUrlWithParams(Map<String, String> paramMap, String basicUrl) {
        StringBuffer sb = new StringBuffer();
        sb.append(basicUrl).append("?");
        for (String key : paramMap.keySet()) {
            sb.append(key).append("=").append(URLEncoder.encode(paramMap.get(key), StandardCharsets.UTF_8)).append("&");
        }
        // Drops the trailing '&'. For example, "u?token=t&fileSize=10&" becomes
        // "u?token=t&fileSize=10". Values are URL-encoded, and HashMap gives no fixed parameter
        // order.
        return sb.substring(0, sb.length() - 1);
    }



    private Map<String, String> getParamMap() throws IOException, NoSuchAlgorithmException {
        Map<String, String> paramMap = new HashMap<String, String>();
        // Reads the whole file on every call.
        String md5 = bigFileMD5(file);
        paramMap.put("token", upToken);
        paramMap.put("fileSize", String.valueOf(file.length()));
        paramMap.put("fileName", file.getName());
        paramMap.put("md5", md5);
        return paramMap;
    }

    /**
     * A digest of digests: each BLOCK_SIZE chunk is hashed with fileService.MD5, the per-block
     * results are joined in order, and that text is hashed again. A file of two and a half blocks
     * gives three per-block digests.
     */
    private String bigFileMD5(File bigFile) throws NoSuchAlgorithmException, IOException {
        StringBuilder sb = new StringBuilder();
        FileInputStream fis = new FileInputStream(bigFile);
        try {
            byte[] bytes = new byte[Config.BLOCK_SIZE];
            int len = 0;
            while ((len = fis.read(bytes)) != -1) {
                // A short read is taken as the final partial block, sized as file length modulo
                // BLOCK_SIZE; for example, length 10 with BLOCK_SIZE 4 gives 2 bytes.
                if (len != Config.BLOCK_SIZE) {
                    int remainLen = (int) (bigFile.length() % Config.BLOCK_SIZE);
                    sb.append(fileService.MD5(Arrays.copyOf(bytes, remainLen)));
                } else {
                    sb.append(fileService.MD5(bytes));
                }
            }
        } finally {
            fis.close();
        }
        return fileService.MD5(sb.toString().getBytes());
    }



    private void uploadBlock(Context context) throws IOException, InterruptedException, IOBSException {
        // Block ids start at 1, so block 3 starts at 2 × BLOCK_SIZE; the long cast keeps large
        // offsets from overflowing int.
        long start = (context.getBlockId() - 1) * ((long) Config.BLOCK_SIZE);
        // The last block can be shorter: a 10-byte file with BLOCK_SIZE 4 gives block 3 a length
        // of 2.
        int len = (int) Math.min(Config.BLOCK_SIZE, file.length() - start);
        UploadBlock uploadBlock = new UploadBlock(this, context, start, len, randomAccessFile);
        uploadBlock.execute();
    }

    private List<Context> getContextList() throws IOException {
        byte[] bytes = recorder.get(bucket, recordKey);
        // With no record for this bucket and recordKey, initRecorder builds a fresh list;
        // otherwise the saved list restores progress.
        if (bytes == null) {
            return recorder.initRecorder(file, bucket, recordKey);
        }
        return recorder.getRecordCtxList(bucket, recordKey);
    }



    /**
     * Called after each block here and after slices in UploadBlock, so the record holds the latest
     * sliceId and uploadOver values.
     */
    public void recordContextList() {
        String contextListJson = new Gson().toJson(contextList);
        recorder.set(bucket, recordKey, contextListJson.getBytes());
    }

    /**
     * These getters supply UploadBlock with its URL segments and token parameter.
     */
    public String getBucket() {
        return bucket;
    }

    public String getUpToken() {
        return upToken;
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }

}
