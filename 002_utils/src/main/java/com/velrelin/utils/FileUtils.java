package com.velrelin.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
	
	public static boolean writeTo(String path,String result) {
		boolean flag = true;
		// Truncates any existing file and writes in the platform default charset. The writer is
		// closed whether or not the write succeeds.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(path))) {
			bw.write(result);
		} catch (IOException e) {
			flag = false;
			e.printStackTrace();
		}
		
		return flag;
	}

}
