/*
 * Checks that each ILogUtil implementation delivers a fatal message to its own logging back end.
 * Each check attaches a capturing handler or appender to the logger named after the implementation
 * class, logs once and compares the captured level and text. A further test checks how
 * LogUtilJava.toString formats each kind of value.
 */
package cat.gencat.justicia.sig.aoc.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * Cada ILogUtil escriu al seu back-end, i les regles de LogUtilJava.toString.
 */
public class LogUtilTest {

	/**
	 * Holds captured "LEVEL message" strings. JUnit creates a new instance for each test method,
	 * so every test starts with an empty list.
	 */
	private final List<String> rebuts = new ArrayList<String>();

	/** Escriu amb log a java.util.logging i retorna el que ha rebut el logger indicat. */
	private List<String> escriuJul(Class<?> classe, ILogUtil log) {
		Handler handler = new Handler() {
			public void publish(LogRecord registre) {
				rebuts.add(registre.getLevel() + " " + registre.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(classe.getName());
		logger.addHandler(handler);
		// The parts are concatenated, so "codi " and 2 are expected to arrive as "codi 2".
		// java.util.logging has no FATAL level, and fatal is expected as SEVERE.
		log.fatal("codi ", 2);
		// Loggers from Logger.getLogger are shared by name, so the handler is removed to keep
		// later logging from feeding this list.
		logger.removeHandler(handler);
		return rebuts;
	}

	/** Escriu amb log a log4j i retorna el que ha rebut el logger indicat. */
	private List<String> escriuLog4j(Class<?> classe, ILogUtil log) {
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				rebuts.add(event.getLevel() + " " + event.getRenderedMessage());
			}
			public boolean requiresLayout() {
				return false;
			}
			public void close() {
			}
		};
		org.apache.log4j.Logger.getLogger(classe).addAppender(appender);
		log.fatal("codi ", 2);
		// Removed for the same reason: the log4j logger for the class is shared across tests.
		org.apache.log4j.Logger.getLogger(classe).removeAppender(appender);
		return rebuts;
	}

	@Test
	public void logUtilJavaEscriuAJavaUtilLogging() {
		assertEquals(Arrays.asList("SEVERE codi 2"), escriuJul(LogUtilJava.class, new LogUtilJava()));
	}

	@Test
	public void logUtilEjcatEscriuAlLogUtilDEjcat() {
		assertEquals(Arrays.asList("SEVERE codi 2"), escriuJul(LogUtilEjcat.class, new LogUtilEjcat()));
	}

	@Test
	public void logUtilLog4JEscriuALog4j() {
		assertEquals(Arrays.asList("FATAL codi 2"), escriuLog4j(LogUtilLog4J.class, new LogUtilLog4J()));
	}

	@Test
	public void logUtilCommonsEscriuACommonsLogging() {
		// Captured through a log4j appender, so this passes only if commons-logging routes to
		// log4j on the test classpath.
		assertEquals(Arrays.asList("FATAL codi 2"), escriuLog4j(LogUtilCommons.class, new LogUtilCommons()));
	}

	@Test
	public void toStringConverteixCadaTipus() {
		Map<String, Object> mapa = new LinkedHashMap<String, Object>();
		mapa.put("a", 1);
		mapa.put("b", new Object[] { "x", null });
		// A worked case: null prints as "null", a map as {key:value, ...} with a nested array as
		// [x, null], and a byte array as signed numbers [1, -2]. A list and an Enumeration each
		// print in parentheses, and all parts are joined with no separator.
		assertEquals("null{a:1, b:[x, null]}[1, -2](c, d)(3, 4)", LogUtilJava.toString(null, mapa, new byte[] { 1, -2 },
				Arrays.asList("c", "d"), Collections.enumeration(Arrays.asList(3, 4))));
		String traca = LogUtilJava.toString(new IOException("fallada"));
		// A Throwable gives its stack trace: the first line is its toString and the frames include
		// this test class.
		assertTrue(traca, traca.startsWith("java.io.IOException: fallada") && traca.contains("\tat " + getClass().getName()));
	}
}
