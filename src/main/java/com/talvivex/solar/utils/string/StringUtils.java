package com.talvivex.solar.utils.string;

/**
 * 字符串工具
 */
public class StringUtils {
	
	/**
	 * null或""时为true
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isEmpty(final String value) {
		return value == null || value.length() == 0;
	}
}
