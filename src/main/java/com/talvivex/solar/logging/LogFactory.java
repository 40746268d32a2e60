/*
 * Builds a new Log around the JDK logger named after the class's full name.
 */
package com.talvivex.solar.logging;

import java.util.logging.Logger;

/**
 * 按类取得日志
 */
public class LogFactory {
	
	public static Log getLogger(final Class<?> clazz) {
		return new Log(Logger.getLogger(clazz.getName()));
	}
}
