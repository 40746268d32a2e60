/*
 * Subclass of SolarException, so code catching SolarException also catches these; both
 * constructors pass message and cause straight up.
 */
package com.talvivex.solar.module.template.mustache;

import com.talvivex.solar.SolarException;

/**
 * 模版数据缺失、转换数据缺失或渲染输出失败时抛出
 */
public class TemplateException extends SolarException {
	
	private static final long serialVersionUID = 1L;
	
	public TemplateException(final String message) {
		super(message);
	}
	
	public TemplateException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
