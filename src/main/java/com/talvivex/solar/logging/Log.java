/*
 * Forwards warn calls, with their message and throwable, to one wrapped java.util.logging Logger
 * at WARNING level.
 */
package com.talvivex.solar.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志，写入java.util.logging
 */
public class Log {
	
	private final Logger logger;
	
	Log(final Logger logger) {
		this.logger = logger;
	}
	
	public void warn(final String message, final Throwable cause) {
		logger.log(Level.WARNING, message, cause);
	}
}
