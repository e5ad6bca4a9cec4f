/*
 * Makes sure a directory path exists by trying mkdirs more than once, then building it one segment
 * at a time; it throws IOException if the path is still missing.
 */
package com.pingan.iobs.core.util;

import java.io.File;
import java.io.IOException;

/**
 * 文件夹处理
 *
 */
public class FileUtils {

	public static void createDirs(String blockDir) throws IOException {
		File blockDirFile = new File(blockDir);
		if (!blockDirFile.isDirectory()) {
			// The result of this first attempt is ignored; the exists check below decides whether
			// to retry.
			blockDirFile.mkdirs();
		}
		boolean flag = true;
		// flag stays true whenever the path already exists, and that includes a path that exists
		// as a plain file.
		if (!blockDirFile.exists()) {
			flag = blockDirFile.mkdirs();
			if (!flag) {
				flag = makeDirs(blockDir);
			}
		}
		if (!flag) {
			throw new IOException(
					"Write Index File fail,please check the director : "
							+ blockDirFile.getAbsolutePath());
		}

	}

	/**
	 * 分段创建文件夹，转换拆分后的字符串数组，新建新的源字符串，创建目录
	 * 
	 * @param blockDir
	 * @return
	 */
	private static boolean makeDirs(String blockDir) {
		File file = new File(blockDir);
		if (file.mkdirs()) {
			return true;
		}
		// The path is split only on "/" and rebuilt from "/", so a relative path such as "a/b" is
		// created as "/a" and then "/a/b".
		String[] dirs = blockDir.split("/");
		StringBuffer newDir = new StringBuffer("/");
		if (dirs == null || dirs.length == 0) {
			return false;
		}
		return createDir(dirs, newDir);

	}

	private static boolean createDir(String[] dirs, StringBuffer newDir) {

		for (int i = 0; i < dirs.length; i++) {
			newDir.append(dirs[i]);
			File newFile = new File(newDir.toString());
			// exists is checked again after mkdir fails, so a directory created at the same moment
			// by another thread still counts as success.
			if (!newFile.exists() && !newFile.mkdir() && !newFile.exists()) {
				return false;
			}
			newDir.append("/");
		}

		return true;
	}
}
