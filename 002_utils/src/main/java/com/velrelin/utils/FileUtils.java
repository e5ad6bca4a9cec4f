package com.velrelin.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
	
	public static boolean writeTo(String path,String result) {
		boolean flag = true;
		try {
			// Truncates any existing file and writes in the platform default charset.
			FileWriter fw = new FileWriter(path);
			BufferedWriter  bw = new BufferedWriter(fw);
			bw.write(result);
			bw.close();
		} catch (IOException e) {
			flag = false;
			e.printStackTrace();
		}
		
		return flag;
	}

}
