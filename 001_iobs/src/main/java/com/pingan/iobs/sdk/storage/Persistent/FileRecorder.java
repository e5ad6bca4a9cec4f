/*
 * Keeps resumable-upload progress as JSON files in one local directory, one file per bucket and
 * key. initRecorder splits a file into Config.BLOCK_SIZE blocks, makes one Context per block and
 * writes the list through set. getRecordCtxList reads it back through get and parses it with Gson,
 * and del removes it. I/O errors in set and get are printed, not thrown.
 */
package com.pingan.iobs.sdk.storage.Persistent;

import com.pingan.iobs.core.model.Context;
import com.pingan.iobs.core.util.FileUtils;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.repkg.com.google.gson.Gson;
import com.pingan.iobs.sdk.repkg.com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 断点续传管理器
 */
public class FileRecorder {
	private final File directory;

	/**
	 * Creates the directory when it is missing, and throws if the path still is not a directory
	 * afterwards.
	 */
	public FileRecorder(String dirPath) throws IOException {
		this.directory = new File(dirPath);
		if (!directory.exists()) {
			FileUtils.createDirs(dirPath);
		}
		if (!this.directory.isDirectory()) {
			throw new IOException("does not mkdir");
		}
	}

	// 以bucket key为参数保存断点续传记录为.json文件到本地
	public void set(String bucket, String key, byte[] data) {
		// Records live at directory/<bucket>_<key>.json, the key URL-encoded so that a '/' in it
		// stays in the name; set, get and del must build this name the same way.
		String fileName = bucket + "_" + URLEncoder.encode(key, StandardCharsets.UTF_8) + ".json";
		File f = new File(directory, fileName);
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(f);
			fo.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 完成后关闭流
		if (fo != null) {
			try {
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 以bucket key为参数获取本地断点续传记录
	public byte[] get(String bucket, String key) {
		String fileName = bucket + "_" + URLEncoder.encode(key, StandardCharsets.UTF_8) + ".json";
		File f = new File(directory, fileName);
		if (!f.exists()) {
			return null;
		}

		FileInputStream fi = null;
		// The buffer is sized from the file length and filled by a single read call.
		byte[] data = new byte[(int) f.length()];

		int read = 0;
		try {
			fi = new FileInputStream(f);
			read = fi.read(data);

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fi != null) {
			try {
				fi.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// An empty record file gives a zero-length buffer whose read returns 0, so it is treated
		// like a missing record. An exception before reading also leaves read at 0.
		if (read == 0) {
			return null;
		}
		return data;

	}

	// 本地断点续传记录保存
	public List<Context> initRecorder(File file, String bucket, String key) {
		List<Context> contextList = new ArrayList<Context>();// file blocks list
		// Rounds up, so a final partial block gets its own entry: 2.5 blocks of data gives 2, then
		// 3. A zero-length file gives no blocks and stores "[]".
		int blockCount = (int) (file.length() / Config.BLOCK_SIZE);
		if (file.length() % (Config.BLOCK_SIZE)!= 0)
			blockCount++;
		for (int blockIndex = 1; blockIndex <= blockCount; blockIndex++) {
			// 创建block信息对象
			contextList.add(new Context(blockIndex, 0, false));
		}
		// 将block信息转换为Json字符串并保存到本地
		String ctxJosn = new Gson().toJson(contextList);
		// Overwrites any earlier record for this bucket and key. It uses the default charset, as
		// the matching new String in getRecordCtxList does.
		this.set(bucket, key, ctxJosn.getBytes());
		return contextList;
	}

	// 获取本地断点续传记录转为列表
	public List<Context> getRecordCtxList(String bucket, String key) {
		byte[] bytes = this.get(bucket, key);
		// No record gives a null list, as get gives null.
		String cxtListJson = bytes == null ? null : new String(bytes);
		return new Gson().fromJson(cxtListJson,
				new TypeToken<List<Context>>() {
				}.getType());
	}

	// 根据bucket key来删除本地断点续传记录文件
	public void del(String bucket, String key) {
		String fileName = bucket + "_" + URLEncoder.encode(key, StandardCharsets.UTF_8) + ".json";
		File f = new File(directory, fileName);
		// The result of delete is ignored, so deleting a record that does not exist is silent.
		f.delete();
	}
}
