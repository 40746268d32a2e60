/*
 * Writes template files into the folder, starts one or more factories with bean properties, then
 * checks rendered output and the exact TemplateException messages. Templates are loaded at
 * startup: mustaches/ is searched without configuration, a broken file aborts bean creation, and
 * only a debug factory picks up later edits. Contexts from start are kept and closed after each
 * test, so one test can run two factories side by side.
 */
package com.talvivex.solar.module.template.mustache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvivex.solar.SolarException;
import com.github.mustachejava.Mustache;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Each test starts the factory in a real Spring context whose classpath is a temporary folder.
 */
public class MustacheTemplateFactoryTest {
	
	/**
	 * A fresh empty folder for each test, removed afterwards, so templates from one test never
	 * leak into another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Every context that start creates, so closeContexts can close each one even when a test
	 * starts two factories.
	 */
	private final List<GenericApplicationContext> contexts = new ArrayList<GenericApplicationContext>();
	
	/**
	 * The Map renders name as "map" while Person yields "bean", so each output shows which data
	 * was used.
	 */
	private final Map<String, String> data = Collections.singletonMap("name", "map");
	
	public static class Person {
		public String getName() {
			return "bean";
		}
	}
	
	@After
	public void closeContexts() {
		for (GenericApplicationContext context : contexts) {
			context.close();
		}
	}
	
	/**
	 * Creates missing parent directories first and encodes with the given charset, which lets a
	 * test store ISO-8859-1 bytes.
	 */
	private void write(final String path, final String text, final Charset charset) throws IOException {
		final File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(charset));
	}
	
	private MustacheTemplateFactory start(final Map<String, Object> properties) throws IOException {
		final GenericApplicationContext context = new GenericApplicationContext();
		contexts.add(context);
		// A null parent keeps the test's own classpath out, so the classpath*: patterns the
		// factory resolves find only files written into the folder.
		context.setClassLoader(new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, null));
		// Each map entry becomes a bean property; refresh then creates the factory, which is when
		// templates load or a broken one fails.
		context.registerBean(MustacheTemplateFactory.class, bean -> bean.getPropertyValues().addPropertyValues(properties));
		context.refresh();
		return context.getBean(MustacheTemplateFactory.class);
	}
	
	private String read(final String path) throws IOException {
		return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()));
	}
	
	private String path(final String path) {
		return new File(folder.getRoot(), path).getPath();
	}
	
	/**
	 * Passes only on a TemplateException with exactly this message; fail throws an AssertionError,
	 * which the catch does not take, and other exceptions propagate.
	 */
	private static void assertFails(final String message, final Runnable call) {
		try {
			call.run();
			fail("expected " + message);
		} catch (final TemplateException e) {
			assertEquals(message, e.getMessage());
		}
	}
	
	@Test
	public void preloadsEveryMappingAtStart() throws IOException {
		write("mustaches/a.html", "A {{name}}", StandardCharsets.UTF_8);
		write("scripts/b.js", "B {{name}}", StandardCharsets.UTF_8);
		write("latin/c.html", "caf\u00e9 {{name}}", StandardCharsets.ISO_8859_1);
		final Map<String, Object> properties = new HashMap<String, Object>();
		// Maps the name javascript to the scripts directory, the name later passed to the
		// two-argument getMustache.
		properties.put("dirMapping", Collections.singletonMap("javascript", "classpath*:scripts/*"));
		final MustacheTemplateFactory factory = start(properties);
		assertEquals("A map", factory.mustache4M2S(factory.getMustache("a.html"), data));
		assertEquals("B map", factory.mustache4M2S(factory.getMustache("javascript", "b.js"), data));
		assertNull(factory.getMustache("missing.html"));
		
		// The same map is reused, so this factory also keeps the javascript mapping, while the
		// default directory now points at latin/, hiding a.html.
		properties.put("defaultMustachePath", "classpath*:latin/*");
		properties.put("charset", "ISO-8859-1");
		final MustacheTemplateFactory latin = start(properties);
		// The é survives only if the file bytes are decoded as ISO-8859-1, as configured.
		assertEquals("caf\u00e9 map", latin.mustache4N2S("c.html", data));
		assertNull(latin.getMustache("a.html"));
	}
	
	@Test
	public void brokenTemplateFailsTheStart() throws IOException {
		write("broken/x.html", "{{#open}}", StandardCharsets.UTF_8);
		try {
			start(Collections.<String, Object> singletonMap("dirMapping", Collections.singletonMap("broken", "classpath*:broken/*")));
			fail("expected the start to fail");
		} catch (final BeanCreationException e) {
			// contains searches the cause chain, and it also matches TemplateException, since that
			// extends SolarException.
			assertTrue(e.contains(SolarException.class));
		}
	}
	
	@Test
	public void debugReloadsChangedTemplates() throws IOException {
		write("mustaches/d.html", "v1", StandardCharsets.UTF_8);
		final MustacheTemplateFactory debug = start(Collections.<String, Object> singletonMap("debug", true));
		// Both factories start before the rewrite; only the debug one reads the file again, while
		// the other keeps the compiled v1.
		final MustacheTemplateFactory preloaded = start(Collections.<String, Object> emptyMap());
		write("mustaches/d.html", "v2", StandardCharsets.UTF_8);
		assertEquals("v2", debug.mustache4N2S("d.html", data));
		assertEquals("v1", preloaded.mustache4N2S("d.html", data));
	}
	
	@Test
	public void rendersNamedTemplates() throws IOException {
		write("mustaches/n.html", "Hi {{name}}", StandardCharsets.UTF_8);
		final MustacheTemplateFactory factory = start(Collections.<String, Object> emptyMap());
		assertEquals("Hi map", factory.mustache4N2S("n.html", data));
		assertEquals("Hi bean", factory.mustache4N2S("n.html", new Person()));
		final StringWriter writer = new StringWriter();
		factory.mustache4N4W("n.html", writer, data);
		assertEquals("Hi map", writer.toString());
		// The target's parent directories do not exist yet, so this also shows that the file
		// methods create them.
		factory.mustache4N2F("n.html", data, path("new/dir/n.html"));
		assertEquals("Hi map", read("new/dir/n.html"));
		assertFails("没有定义html的文件名称", () -> factory.mustache4N2F("n.html", data, ""));
		// Null data must be rejected without creating the output file.
		assertFails("没有转换数据", () -> factory.mustache4N2F("n.html", null, path("new/null.html")));
		assertFalse(new File(path("new/null.html")).exists());
	}
	
	@Test
	public void rendersTemplateText() throws IOException {
		final MustacheTemplateFactory factory = start(Collections.<String, Object> emptyMap());
		assertEquals("Hi map", factory.mustache4D2S("Hi {{name}}", data));
		final StringWriter writer = new StringWriter();
		factory.mustache4D2W("Hi {{name}}", new Person(), writer);
		assertEquals("Hi bean", writer.toString());
		factory.mustache4D2F("Hi {{name}}", data, path("db/d.html"));
		assertEquals("Hi map", read("db/d.html"));
		// An empty template string and a null one give the same message.
		assertFails("没有模版数据", () -> factory.mustache4D2S("", data));
		assertFails("没有模版数据", () -> factory.mustache4D2F(null, data, path("db/e.html")));
		assertFails("没有转换数据", () -> factory.mustache4D2S("Hi", null));
		assertFails("没有转换数据", () -> factory.mustache4D2F("Hi", null, path("db/null.html")));
		assertFalse(new File(path("db/null.html")).exists());
	}
	
	@Test
	public void rendersCompiledTemplates() throws IOException {
		final MustacheTemplateFactory factory = start(Collections.<String, Object> emptyMap());
		// complie accepts null and gives a template that renders as the empty string.
		assertEquals("", factory.mustache4M2S(factory.complie(null), data));
		final Mustache mustache = factory.complie("Hi {{name}}");
		assertEquals("Hi map", factory.mustache4M2S(mustache, data));
		factory.mustache4M2F(mustache, data, path("m/m.html"));
		assertEquals("Hi map", read("m/m.html"));
		assertFails("没有转换数据", () -> factory.mustache4M2F(mustache, null, path("m/null.html")));
		assertFalse(new File(path("m/null.html")).exists());
		// close throws, yet the call below must return normally with the text already written, so
		// a close failure is not passed to the caller.
		final StringWriter failingClose = new StringWriter() {
			@Override
			public void close() throws IOException {
				throw new IOException("close failed");
			}
		};
		factory.mustache4M2W(mustache, failingClose, data);
		assertEquals("Hi map", failingClose.toString());
	}
}
