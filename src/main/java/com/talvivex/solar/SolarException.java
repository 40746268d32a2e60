/*
 * Holds a message and an optional cause; as a RuntimeException it needs no throws declarations.
 */
package com.talvivex.solar;

/**
 * 框架的非受检异常
 */
public class SolarException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public SolarException(final String message) {
		super(message);
	}
	
	public SolarException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
