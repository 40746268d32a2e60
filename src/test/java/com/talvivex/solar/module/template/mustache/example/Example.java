/*
 * Opens a Spring context from example-context.xml and fetches the factory from it. It prints four
 * renderings: hello.html with a Map, config.js through the javascript mapping with a JavaBean,
 * inline template text, and hello.html written to a file and read back. The try block closes the
 * context on exit.
 */
package com.talvivex.solar.module.template.mustache.example;

import com.talvivex.solar.module.template.mustache.MustacheTemplateFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the factory in its host, a Spring context declared in example-context.xml, and prints
 * what it renders from the example's own templates.
 */
public class Example {
	
	/**
	 * JavaBean data for the javascript template.
	 */
	public static class Settings {
		/**
		 * The getters are what the template sees, as name and version.
		 */
		public String getName() {
			return "example";
		}
		
		public int getVersion() {
			return 2;
		}
	}
	
	public static void main(final String[] args) throws Exception {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml")) {
			final MustacheTemplateFactory factory = context.getBean(MustacheTemplateFactory.class);
			final Map<String, Object> page = new HashMap<String, Object>();
			page.put("title", "Fruit");
			page.put("items", Arrays.asList("apple", "pear"));
			
			System.out.println("html mapping, hello.html with a Map:");
			System.out.println(factory.mustache4N2S("hello.html", page));
			System.out.println("javascript mapping, config.js with a JavaBean:");
			System.out.println(factory.mustache4N2S("javascript", "config.js", new Settings()));
			System.out.println("template text as if from a database:");
			// The section repeats once per list item and {{.}} prints the item, giving "Hello
			// Fruit, apple pear ".
			System.out.println(factory.mustache4D2S("Hello {{title}}, {{#items}}{{.}} {{/items}}", page));
			// The path is relative, so the file lands under the working directory; the returned
			// File is read back below.
			final File file = factory.mustache4N2F("hello.html", page, "target/example-output/hello.html");
			System.out.println("written to " + file + ":");
			System.out.println(new String(Files.readAllBytes(file.toPath())));
		}
	}
}
