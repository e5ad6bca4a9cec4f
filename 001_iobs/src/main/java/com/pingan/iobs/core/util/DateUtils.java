/*
 * Converts an RFC 1123 style GMT date string into epoch milliseconds, returning -1 when the string
 * is empty or cannot be parsed.
 */
package com.pingan.iobs.core.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 时间处理相关工具类
 *
 */
public class DateUtils {
	
	private static final Log log = LogFactory.getLog(DateUtils.class);
	
	/**
	 * 将格林尼治时间转换成时间戳
	 * <p>
	 * 如果<code>gmtStr</code>格式不合法，会导致转换失败，此时返回-1
	 * <p>
	 * <b>注1：如果</b><code>gmtStr</code>中三个字母表示的星期和实际对应的星期不一致不影响结果<br>
	 * <b>注2：GMT时间的标准格式为</b><i>星期X,日 月份字符串缩写 年 时:分:秒 GMT<i>
	 * <p>
	 * 例如：Mon, 09 Nov 2009 08:26:17 GMT
	 * 
	 * @param gmtStr
	 * @return long
	 */
	public static long parseStrToGMT(String gmtStr) {
		if (StringUtils.isEmpty(gmtStr)) {
			return -1;
		}
		try {
			// SimpleDateFormat is not thread-safe, so a new instance is built on each call;
			// Locale.ENGLISH lets day and month names parse under any default locale.
			DateFormat gmtDF = new SimpleDateFormat(
			        "EEE, d MMM yyyy HH:mm:ss z",
			            Locale.ENGLISH);
			// The result is in milliseconds, while callers elsewhere compare expiries in seconds.
			return gmtDF.parse(gmtStr).getTime();
		} catch (ParseException e) {
			log.error("parse a date string unsuccessfully, GMT:" + gmtStr, 
				e);
			return -1;
		}
	}
}
