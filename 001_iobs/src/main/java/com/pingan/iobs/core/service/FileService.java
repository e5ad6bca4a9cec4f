/*
 * Stores chunked uploads on the NAS under root/bucket name/key, then merges and hashes them. Each
 * upload gets its own block directory; `initBlock` creates it and `getBlockDirsPath` rebuilds its
 * path later. The first slice is streamed into a new block file, and later slices are written into
 * a block at a byte offset. `sortFileByName` lists the block files in numeric order, leaving out
 * the merged file's name. `combineWholeFile` appends that list into one file in the same
 * directory, and `bigFileMD5` or `fileMD5` hash the result. The block directory must exist before
 * slices are sorted, or a 410 error is raised.
 */
package com.pingan.iobs.core.service;

import com.pingan.iobs.core.exception.IobsCoreException;
import com.pingan.iobs.core.model.request.BaseRequestParam;
import com.pingan.iobs.core.model.request.MkblkRequestParam;
import com.pingan.iobs.core.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 文件操作类
 *
 */
@Service
public class FileService {

    /**
     * NAS root under which every bucket and block directory is built, read from the property
     * bigfile.nas.root.path.
     */
    @Value("${bigfile.nas.root.path}")
    private String nasAddr;

    /**
     * 将文件流写入磁盘
     *
     * @param blockPath
     * @param ins
     */
    public void writeFirstSliceToBlock(String blockPath, InputStream ins) throws IOException {
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file, so writing a first slice again restarts
            // that block from empty.
            fos = new FileOutputStream(blockPath);
            writeInsToFops(ins, fos);
        } finally {
            // The caller's input stream is consumed and closed here; both closes are quiet, so a
            // close error never hides an exception from the copy.
            IOUtils.closeQuietly(ins);
            IOUtils.closeQuietly(fos);
        }
    }

    private void writeInsToFops(InputStream ins, FileOutputStream fos) throws IOException {
        // The 4 KB buffer is shared by slice writes and block merging; the stream is flushed after
        // every chunk.
        byte[] bytes = new byte[1024 * 4];
        int len;
        // read may return fewer bytes than the buffer holds, so only len bytes are written; -1
        // marks end of stream.
        while((len = ins.read(bytes)) != -1){
            fos.write(bytes,0,len);
            fos.flush();
        }
    }

    /**
     * 初始化文件目录
     *
     * @param requestParam
     * @return
     */
    public String initBlock(MkblkRequestParam requestParam) throws IOException {
        String blockDir = getBlockDirsPath(requestParam);
        // Missing parent directories are created too; an IOException is thrown if the directory
        // still cannot be made.
        FileUtils.createDirs(blockDir);
        return blockDir;
    }

    /**
     * 获取块文件夹路径
     *
     * @param requestParam
     * @return
     */
    public String getBlockDirsPath(BaseRequestParam requestParam) {
        // One StringBuffer is reused, so blockDir extends bucketDir; for example root "/nas", name
        // "b1" and key "k" give bucketDir "/nas/b1" and blockDir "/nas/b1/k".
        StringBuffer sb = new StringBuffer();
        String bucketDir = sb.append(nasAddr).append(File.separator).append(requestParam.getBucketInfo().getIobsName()).toString();
        String blockDir = sb.append(File.separator).append(requestParam.getKey()).toString();
        // A key that normalizes outside the bucket directory or onto it is rejected; key "../x"
        // yields "/nas/x" and key "." yields "/nas/b1", and both throw IllegalArgumentException.
        checkInsideDir(bucketDir, blockDir);
        return blockDir;
    }

    private static void checkInsideDir(String baseDir, String targetPath) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(targetPath).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/nas/b10" does not count as inside
        // "/nas/b1".
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid path: " + targetPath);
        }
    }

    /**
     * 判断块是否已经存在
     *
     * @param blockPath
     * @return
     */
    public boolean judgeBlockIsExisted(String blockPath) throws IobsCoreException {
        File blockFile = new File(blockPath);
        // Never returns false; a missing block is reported as a 410 exception so the client
        // uploads again.
        if (blockFile.exists()) {
            return true;
        }
        throw new IobsCoreException(410, "Upload file lose efficacy, please upload again!");
    }

    /**
     * 将文件流写入磁盘文件块
     *
     * @param blockPath
     * @param ins
     * @param offset
     * @throws IOException
     */
    public void writeSliceToBlock(String blockPath, InputStream ins, int offset) throws IOException {

        RandomAccessFile randomAccessFile = null;
        try {
            // Mode "rw" creates the block file if it is absent.
            randomAccessFile = new RandomAccessFile(blockPath, "rw");
            // The offset is an int, so slices can start only within the first 2^31-1 bytes;
            // seeking past the end makes the write extend the file.
            randomAccessFile.seek(offset);
            // The whole slice is read into memory before it is written.
            byte[] bytes = IOUtils.toByteArray(ins);
            randomAccessFile.write(bytes);
        }finally {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            IOUtils.closeQuietly(ins);
        }
    }

    /**
     * 根据文件名从小到大进行排序
     *
     * @param blockDir
     * @return
     */
    public List<File> sortFileByName(String blockDir, String fileName) throws IobsCoreException {
        File file = new File(blockDir);
        if (!file.exists()) {
            throw new IobsCoreException(410, "Upload file lose efficacy, please upload again!");
        }

        // Every directory entry is listed, including the merged file if combineWholeFile has
        // already run.
        List<File> blockList = Arrays.asList(file.listFiles());
        // The merged file sits in the block directory under fileName, so it is filtered out before
        // the numeric parse below.
        blockList = judgeAndRemoveBigFile(blockList, fileName);
        Collections.sort(blockList,
                new Comparator<File>() {
                    public int compare(File arg0, File arg1) {
                        // Each remaining name must parse as an int, or NumberFormatException is
                        // thrown; numeric order puts "10" after "9", where a text sort would not.
                        int num0 = Integer
                                .parseInt(arg0.getName());
                        int num1 = Integer
                                .parseInt(arg1.getName());
                        return num0 > num1 ? 1 : -1;
                    }
                });
        return blockList;
    }

    private List<File> judgeAndRemoveBigFile(List<File> blockList, String bigFileName) {
        List<File> siftBlockList = new ArrayList<File>();
        for (File file : blockList) {
            if (!file.getName().equals(bigFileName)) {
                siftBlockList.add(file);
            }
        }
        return siftBlockList;
    }

    /**
     * 文件MD5值计算(单文件)
     *
     * @param file
     * @return
     * @throws IOException
     */
    public String fileMD5(File file) throws Exception {
        // The whole file is loaded into memory before hashing.
        return MD5(org.apache.commons.io.FileUtils.readFileToByteArray(file));
    }

    public String fileMD5(String filePath) throws Exception {
        File file = new File(filePath);
        return MD5(org.apache.commons.io.FileUtils.readFileToByteArray(file));
    }

    /**
     * 大文件MD5值计算
     *
     * @param blockList
     * @return
     * @throws IOException
     */
    public String bigFileMD5(List<File> blockList) throws Exception {
        // The result is the MD5 of the joined lowercase hex digests of each block in list order,
        // not the MD5 of the merged bytes; two blocks give a 64-character string that is hashed
        // again.
        StringBuilder sb = new StringBuilder();
        for (File file : blockList) {
            String md5 = MD5(org.apache.commons.io.FileUtils.readFileToByteArray(file));
            sb.append(md5);
        }

        // getBytes uses the platform default charset; the hex text is ASCII, so every charset
        // gives the same bytes.
        return MD5(sb.toString().getBytes());
    }

    /**
     * 对文件全文生成MD5摘要
     *
     * @param btInput 要计算摘要的内容
     * @return MD5摘要码
     */
    public  String MD5(byte[] btInput) throws NoSuchAlgorithmException {
        char[] hexDigits = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // 获得MD5摘要算法的 MessageDigest 对象
        MessageDigest mdInst = MessageDigest.getInstance("MD5");
        // 使用指定的字节更新摘要
        mdInst.update(btInput);
        // 获得摘要
        byte[] md = mdInst.digest();
        // 把摘要转换成十六进制的字符串形式
        int digestLength = md.length;
        // An MD5 digest is 16 bytes, so the output is 32 hex characters.
        char[] hexOutput = new char[digestLength * 2];
        int outIndex = 0;
        for (int i = 0; i < digestLength; i++) {
            byte b = md[i];
            // A byte widens to a sign-extended int before the shift, so the mask keeps only the
            // high nibble; byte 0xA7 gives 'a' and then '7'.
            hexOutput[outIndex++] = hexDigits[b >>> 4 & 0x0f];
            hexOutput[outIndex++] = hexDigits[b & 0x0f];
        }
        return new String(hexOutput);
    }


    /**
     * 将多个块文件合并成一个完整文件
     *
     * @param blockDir
     * @param fileName
     * @param blockList
     * @return
     */
    public File combineWholeFile(String blockDir, String fileName, List<File> blockList) throws IOException {
        String bigFilePath = blockDir + File.separator + fileName;
        // fileName may not leave blockDir or resolve to blockDir itself, for example "../x" or
        // ".".
        checkInsideDir(blockDir, bigFilePath);
        File bigFile = new File(bigFilePath);
        FileOutputStream fops = null;
        try {
            // An existing merged file is overwritten from the start.
            fops = new FileOutputStream(bigFile);
            // Blocks are appended in list order, so the list should come from sortFileByName.
            loopWriteFile(fops, blockList);
        }finally {
            IOUtils.closeQuietly(fops);
        }
        return bigFile;
    }

    private void loopWriteFile(FileOutputStream fops, List<File> blockList) throws IOException {
        for (File file : blockList) {
            FileInputStream fins = null;
            try {
                fins = new FileInputStream(file);
                writeInsToFops(fins, fops);
            } finally {
                // Each block's stream is closed before the next block is opened, so only one input
                // file is open at a time.
                IOUtils.closeQuietly(fins);
            }
        }
    }

    /**
     * 递归循环删除块文件目录
     *
     * @param blockDir
     */
    public void deleteBlockDir(String blockDir) throws IOException {
        // The whole directory is removed recursively, including the merged file written into it.
        org.apache.commons.io.FileUtils.deleteDirectory(new File(blockDir));
    }
}
