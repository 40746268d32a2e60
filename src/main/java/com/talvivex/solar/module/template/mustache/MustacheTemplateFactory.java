/*
 * Renders Mustache templates against a data object into a writer, a string or a file, where the
 * object may be a Map or a bean. Templates come either from named sets, each compiled from a
 * Spring resource pattern under a mapping key, or from a template string compiled on each call.
 * Spring must call setApplicationContext and the setters before afterPropertiesSet, which compiles
 * every mapping once unless debug is on. In debug mode each lookup recompiles all mappings, so
 * edited templates take effect at once. Every rendering path except mustache4D2W ends in
 * mustache4M2W, which renders and then closes the writer.
 */
package com.talvivex.solar.module.template.mustache;

import com.talvivex.solar.SolarException;
import com.talvivex.solar.logging.Log;
import com.talvivex.solar.logging.LogFactory;
import com.talvivex.solar.utils.string.StringUtils;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

/**
 * 在MustacheFactory基础上进一步简化了mustache的使用(预先编译成Object，减少运行时的解析)<br>
 * 数据来源方面支持Map或Object（javabean）<br>
 * 模板方面可以直接从数据库中读取模板的内容，然后编译填充数据，然后输出到前台html或文件 <br>
 * 本类将常用的方法模式化，并简化了书写<br>
 */
public class MustacheTemplateFactory implements ApplicationContextAware, InitializingBean {
	
	/**
	 * Used only to log failures while closing a writer after rendering.
	 */
	private static Log LOGGER = LogFactory.getLogger(MustacheTemplateFactory.class);
	
	/**
	 * Seeds the "html" mapping so the overloads without a mapping argument work with no
	 * configuration; setDirMapping or setDefaultMustachePath can later replace this path.
	 */
	public MustacheTemplateFactory() {
		dirMappings.put(DEFAULT_MUSTACHE_MAPPING, DEFAULT_MUSTACHE_PATH);
	}
	
	/**
	 * Mapping key to a map of resource file name to compiled template. It is filled only by
	 * afterPropertiesSet when debug is false, and stays empty in debug mode.
	 */
	private Map<String, Map<String, Mustache>> mustaches = new HashMap<String, Map<String, Mustache>>();
	
	public static final String DEFAULT_MUSTACHE_MAPPING = "html";
	public static final String DEFAULT_MUSTACHE_PATH = "classpath*:mustaches/*";
	/**
	 * 100 * 1024 = 102400 characters is only the starting capacity of StringWriter buffers in
	 * mustache4M2S and mustache4N2S; they grow past it as needed.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 100 * 1024;
	private int bufferSize = DEFAULT_BUFFER_SIZE;
	
	public void setBufferSize(final int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	/**
	 * Used only to decode template resources in init.
	 */
	private String charset = "UTF-8";
	/**
	 * Must be set before afterPropertiesSet runs, because that call decides whether templates are
	 * loaded up front.
	 */
	private boolean debug;
	
	/**
	 * 设置字符编码，默认为UTF-8
	 * 
	 * @param charset
	 */
	public void setCharset(final String charset) {
		this.charset = charset;
	}
	
	/**
	 * 开启后每次getMustache都会重新载入模版，使得在Mustache模版变更时即时生效。
	 * 非开发状态下建议该属性选择false，使用预先编译好的模版。
	 * 
	 * @param debug
	 */
	public void setDebug(final boolean debug) {
		this.debug = debug;
	}
	
	/**
	 * 设置目录映射,例如：
	 * 
	 * <p>
	 * dirMappings.put("html", "classpath*:mustaches/*");
	 * dirMappings.put("javascript", "classpath*:javascripts/*");
	 * </p>
	 * 
	 * 定义为html，则getMustache("html",...)
	 * 
	 * @param dirMappings
	 */
	private Map<String, String> dirMappings = new HashMap<String, String>();
	
	/**
	 * Merges into the existing entries rather than replacing them, so a supplied "html" key
	 * overrides the default path. A null map is ignored.
	 */
	public void setDirMapping(final Map<String, String> dirMappings) {
		if (dirMappings != null) {
			this.dirMappings.putAll(dirMappings);
		}
	}
	
	/**
	 * 设置默认Mustache模版目录。
	 * 
	 * @param mustachePath
	 */
	public void setDefaultMustachePath(final String mustachePath) {
		// A path that StringUtils.isEmpty reports as empty leaves the current "html" mapping
		// unchanged.
		if (!StringUtils.isEmpty(mustachePath)) {
			this.dirMappings.put(DEFAULT_MUSTACHE_MAPPING, mustachePath);
		}
	}
	
	/**
	 * One factory instance is shared by init and by every method that compiles a template string.
	 */
	private MustacheFactory mustacheFactory = new DefaultMustacheFactory();
	private ApplicationContext springContext;
	
	/**
	 * With debug off, every mapping is compiled here once. A failure in any resource throws
	 * SolarException out of bean initialisation.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (!debug) {
			init(mustaches);
		}
	}
	
	/**
	 * For each key, the pattern is resolved through springContext, so setApplicationContext must
	 * already have run. Each readable resource is compiled and stored under its file name, and the
	 * key's map in result is replaced as a whole.
	 */
	private void init(final Map<String, Map<String, Mustache>> result) {
		if (dirMappings != null && dirMappings.size() > 0) {
			for (String key : dirMappings.keySet()) {
				final String value = dirMappings.get(key);
				final Map<String, Mustache> mappingMustaches = new HashMap<String, Mustache>();
				try {
					final Resource[] resources = springContext.getResources(value);
					for (final Resource resource : resources) {
						// Resources that are not readable are skipped without an error.
						if (resource.isReadable()) {
							final Reader reader = new InputStreamReader(resource.getInputStream(), charset);
							final String fileName = resource.getFilename();
							// Lookups use this file name including its extension, for example
							// "page.html", not a bare "page".
							final Mustache mustache = mustacheFactory.compile(reader, fileName);
							mustache.init();
							mappingMustaches.put(fileName, mustache);
						}
					}
				} catch (final Exception e) {
					// Any failure stops the whole load, so this mapping and any keys not yet
					// visited are never stored.
					throw new SolarException(e.getMessage(), e);
				}
				// An empty map is stored when the pattern matches nothing, so lookups in it return
				// null instead of throwing.
				result.put(key, mappingMustaches);
			}
		}
	}
	
	/**
	 * Mustache to Writer
	 * 
	 * @param mustache
	 * @param writer
	 * @param data
	 */
	public void mustache4M2W(final Mustache mustache, final Writer writer, final Object data) {
		
		// Null data throws here, before the try, so the writer is left open in that case.
		this.check(data);
		
		try {
			// The finally block closes the writer on success and on failure. A failed close is
			// only logged, so it never hides the render outcome.
			mustache.execute(writer, data);
		} catch (final Exception e) {
			throw new TemplateException(e.getMessage(), e);
		} finally {
			try {
				writer.close();
			} catch (final IOException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Mustache to String
	 * 
	 * @param data
	 * @param mustache
	 * @return
	 */
	public String mustache4M2S(final Mustache mustache, final Object data) {
		// StringWriter.close has no effect, so toString still returns the output after
		// mustache4M2W closes the writer.
		final StringWriter writer = new StringWriter(bufferSize);
		mustache4M2W(mustache, writer, data);
		return writer.toString();
	}
	
	/**
	 * Mustache to File
	 * 
	 * @param data
	 *            数据
	 * @param mustache
	 *            编译后的模版
	 * @param fileName
	 *            html文件名字
	 * @return
	 */
	public File mustache4M2F(final Mustache mustache, final Object data, final String fileName) {
		// Data is checked first so that null data never creates directories or truncates the
		// target file.
		this.check(data);
		File html = null;
		FileWriter writer = null;
		try {
			// createFile only prepares parent directories; FileWriter then creates the file or
			// truncates an existing one.
			html = createFile(fileName);
			writer = new FileWriter(html);
		} catch (final Exception e) {
			throw new TemplateException(e.getMessage(), e);
		}
		mustache4M2W(mustache, writer, data);
		return html;
	}
	
	/**
	 * DB Data(String) to Writer
	 * 
	 * @param writer
	 * @param templateData
	 * @param data
	 */
	public void mustache4D2W(final String templateData, final Object data, final Writer writer) {
		// Compiles the template string on every call with no caching. A null template fails inside
		// the try, so it still surfaces as TemplateException and the writer is closed.
		this.check(data);
		try {
			final Mustache mustache = mustacheFactory.compile(new StringReader(templateData), "temp");
			mustache.execute(writer, data);
		} catch (final Exception e) {
			throw new TemplateException(e.getMessage(), e);
		} finally {
			try {
				writer.close();
			} catch (final IOException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * DB(String) to String
	 * 
	 * @param templateData
	 *            数据库内的源码
	 * @param data
	 *            数据
	 * @return
	 */
	public String mustache4D2S(final String templateData, final Object data) {
		
		// Validates both inputs before compiling; the check on data duplicates what check would
		// do.
		if (StringUtils.isEmpty(templateData)) {
			throw new TemplateException("没有模版数据");
		}
		
		if (data == null) {
			throw new TemplateException("没有转换数据");
		}
		
		// Compilation sits outside any try, so template syntax errors propagate as the library
		// throws them, not as TemplateException.
		final Mustache mustache = mustacheFactory.compile(new StringReader(templateData), "temp");
		final StringWriter writer = new StringWriter();
		mustache4M2W(mustache, writer, data);
		return writer.toString();
	}
	
	/**
	 * 编译mustache
	 * 
	 * @param templateData
	 * @return
	 */
	public Mustache complie(final String templateData) {
		// A template that StringUtils.isEmpty reports as empty is compiled as an empty template
		// instead of failing.
		String template = templateData;
		if (StringUtils.isEmpty(template)) {
			template = "";
		}
		
		return mustacheFactory.compile(new StringReader(template), "temp");
	}
	
	/**
	 * DB(String) to File
	 * 
	 * @param templateData
	 *            数据库内的源码
	 * @param data
	 *            数据
	 * @param fileName
	 *            定义文件名称
	 * @return
	 */
	public File mustache4D2F(final String templateData, final Object data, final String fileName) {
		
		// Rejects an empty template before touching the file system.
		if (StringUtils.isEmpty(templateData)) {
			throw new TemplateException("没有模版数据");
		}
		
		this.check(data);
		
		final Mustache mustache = mustacheFactory.compile(new StringReader(templateData), "temp");
		
		File html = null;
		FileWriter writer = null;
		
		try {
			html = createFile(fileName);
			writer = new FileWriter(html);
		} catch (final Exception e) {
			throw new TemplateException(e.getMessage(), e);
		}
		
		mustache4M2W(mustache, writer, data);
		
		return html;
	}
	
	/**
	 * Mustache Name to Writer
	 * 
	 * @param templateName
	 * @param writer
	 * @param data
	 */
	public void mustache4N4W(final String templateName, final Writer writer, final Object data) {
		// Delegates with the default "html" mapping.
		mustache4N4W(DEFAULT_MUSTACHE_MAPPING, templateName, writer, data);
	}
	
	/**
	 * Mustache Name to Writer
	 * 
	 * @param mapping
	 * @param templateName
	 * @param writer
	 * @param data
	 */
	public void mustache4N4W(final String mapping, final String templateName, final Writer writer, final Object data) {
		// An unknown template name yields null here; execute on null then throws
		// NullPointerException, which mustache4M2W wraps in TemplateException after closing the
		// writer.
		final Mustache mustache = getMustache(mapping, templateName);
		mustache4M2W(mustache, writer, data);
	}
	
	/**
	 * Mustache (Name) to String
	 * 
	 * @param templateName
	 *            template name
	 * @param data
	 * @return
	 */
	public String mustache4N2S(final String templateName, final Object data) {
		return mustache4N2S(DEFAULT_MUSTACHE_MAPPING, templateName, data);
	}
	
	/**
	 * Mustache (Name) to String
	 * 
	 * @param templateName
	 *            template name
	 * @param data
	 * @return
	 */
	public String mustache4N2S(final String mapping, final String templateName, final Object data) {
		final Mustache mustache = getMustache(mapping, templateName);
		final StringWriter writer = new StringWriter(bufferSize);
		mustache4M2W(mustache, writer, data);
		return writer.toString();
	}
	
	/**
	 * Mustache(Name) to HTML File
	 * 
	 * @param templateName
	 *            template name
	 * @param data
	 * @param fileName
	 *            html file name
	 * @return
	 */
	public File mustache4N2F(final String templateName, final Object data, final String fileName) {
		return mustache4N2F(DEFAULT_MUSTACHE_MAPPING, templateName, data, fileName);
	}
	
	/**
	 * Mustache(Name) to HTML File
	 * 
	 * @param templateName
	 *            template name
	 * @param data
	 * @param fileName
	 *            html file name
	 * @return
	 */
	public File mustache4N2F(final String mapping, final String templateName, final Object data, final String fileName) {
		// Among the file-writing methods, only this overload and the one that delegates to it
		// reject an empty file name up front.
		if (StringUtils.isEmpty(fileName)) {
			throw new TemplateException("没有定义html的文件名称");
		}
		
		this.check(data);
		
		// An unknown mapping throws NullPointerException here, outside any try, before any file is
		// created.
		final Mustache mustache = getMustache(mapping, templateName);
		
		File html = null;
		FileWriter writer = null;
		
		try {
			html = createFile(fileName);
			writer = new FileWriter(html);
		} catch (final Exception e) {
			throw new TemplateException(e.getMessage(), e);
		}
		
		mustache4M2W(mustache, writer, data);
		
		return html;
	}
	
	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
		// Kept only so init can resolve resource patterns.
		springContext = applicationContext;
	}
	
	/**
	 * Debug mode rebuilds every mapping on each call and discards all but one template, so cost
	 * grows with the total number of templates.
	 */
	public Mustache getMustache(final String templateName) {
		if (debug) {
			final Map<String, Map<String, Mustache>> result = new HashMap<String, Map<String, Mustache>>();
			init(result);
			return result.get(DEFAULT_MUSTACHE_MAPPING).get(templateName);
		} else {
			// Returns null for an unknown template name, and throws NullPointerException if the
			// default mapping was never loaded.
			return mustaches.get(DEFAULT_MUSTACHE_MAPPING).get(templateName);
		}
	}
	
	public Mustache getMustache(final String mapping, final String templateName) {
		if (debug) {
			final Map<String, Map<String, Mustache>> result = new HashMap<String, Map<String, Mustache>>();
			init(result);
			// Same rebuild as the single-argument overload; a mapping absent from dirMappings
			// throws NullPointerException.
			return result.get(mapping).get(templateName);
		} else {
			return mustaches.get(mapping).get(templateName);
		}
	}
	
	private void check(final Object data) {
		if (data == null) {
			throw new TemplateException("没有转换数据");
		}
	}
	
	/**
	 * Creates missing parent directories but not the file itself. For example, "site/a/b.html"
	 * creates site/a under the working directory when it is absent.
	 */
	private File createFile(final String fileName) {
		final File file = new File(fileName);
		// The path is made absolute first because new File("b.html").getParentFile() is null; the
		// absolute form yields the working directory as the parent.
		final File parentFile = file.getAbsoluteFile().getParentFile();
		if (parentFile != null && !parentFile.exists()) {
			parentFile.mkdirs();
		}
		return file;
	}
}
