/*
 * Converts JSON text to a MultiSourceBean and a ResultsBean to JSON text using fastjson; each
 * method catches any exception, prints its stack trace, and then returns null.
 */
package com.velrelin.utils;

import com.alibaba.fastjson.JSON;
import com.velrelin.bean.MultiSourceBean;
import com.velrelin.bean.ResultsBean;

public class ImageJsonUtils {

	public static MultiSourceBean getMultiSourceBean(String jsonStr) {
		MultiSourceBean msb = null;

		try {
			msb = JSON.parseObject(jsonStr, MultiSourceBean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msb;
	}

	public static String getResultStr(ResultsBean rb) {
		String resultStr = null;
		try {
			resultStr = JSON.toJSONString(rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}
}
