/*
 * Checks PropertyReader lookups in the BelugaXLLta and EnvTest settings, and the exact text
 * LoggerFunctions prints, by capturing System.out during the calls. LoggerFunctions is one shared
 * instance, so the trace-level test sets its level back to 0 when done.
 */
package bxl.lta.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

/**
 * PropertyReader and LoggerFunctions.
 */
public class UtilsTest {

	@Test
	public void propertyReaderReadsTheShippedSettings() throws Exception {
		assertEquals("localhost", PropertyReader.getPropertyFromBelugaXLLta("fts_host"));
		assertEquals("false", PropertyReader.getPropertyFromBelugaXLLta("use_proxy"));
	}

	@Test
	public void propertyReaderTakesDollarValuesFromTheEnvironment() throws Exception {
		// A $NAME value is replaced by that environment variable, even inside a longer value; an
		// unset variable stays literal, and backslashes are kept.
		String home = System.getenv("HOME");
		assertEquals("value", PropertyReader.getProperty("plain", "EnvTest"));
		assertEquals(home, PropertyReader.getProperty("home", "EnvTest"));
		assertEquals(home + "/data/$FTS_TEST_UNSET_VARIABLE", PropertyReader.getProperty("data", "EnvTest"));
		assertEquals("$FTS_TEST_UNSET_VARIABLE", PropertyReader.getProperty("unset", "EnvTest"));
		assertEquals(home + "\\data", PropertyReader.getProperty("windows", "EnvTest"));
		try {
			PropertyReader.getProperty("missing", "EnvTest");
			fail("an undefined property is an error");
		} catch (IOException e) {
			// The message names both the key and the file name with .properties appended.
			assertEquals("Undefined property missing in EnvTest.properties", e.getMessage());
		}
	}

	/**
	 * Output is swapped for a buffer and restored in finally, even if a call throws.
	 */
	private static String trace(Runnable calls) {
		PrintStream out = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setOut(new PrintStream(trace, true));
		try {
			calls.run();
		} finally {
			System.setOut(out);
		}
		return trace.toString();
	}

	@Test
	public void loggerWritesMessagesBlocksAndOperations() {
		// Blocks opened here and left open would change the indentation seen by later tests.
		LoggerFunctions log = LoggerFunctions.getSingleton();
		String trace = trace(() -> {
			log.AddSimpleMessage("simple");
			log.StartBlock("Block");
			log.StartBlock("Inner");
			log.AddSimpleMessage("nested");
			log.EndAllBlock();
			log.EndBlock();
			log.AddPartialMessage("part one, ", true);
			log.AddPartialMessage("part two", false);
			log.AddOperation("Upload");
		});
		String[] lines = trace.split("\n");
		// Plain messages are prefixed with "#" and three spaces.
		assertEquals("#   simple", lines[0]);
		// A block starts with a row of at least 100 '#', its title, then a dashed line; an inner
		// block adds "#   " in front of its lines.
		assertTrue(lines[1].matches("#{100,}"));
		assertEquals("# Block", lines[2]);
		assertTrue(lines[3].startsWith("# -----"));
		assertEquals("#   # Inner", lines[5]);
		assertEquals("#   #   nested", lines[7]);
		// A partial message with true is joined onto the next one, giving a single line.
		assertTrue(trace.contains("\n#   part one, part two\n"));
		assertTrue(trace.matches("(?s).*\n# Upload \\[.*\\d{4}\\]\n.*"));
	}

	@Test
	public void loggerWritesErrorsAndWarningsUpToItsTraceLevel() {
		LoggerFunctions log = LoggerFunctions.getSingleton();
		try {
			String hidden = trace(() -> {
				// At the default level neither a level-4 message nor a level-2 error prints
				// anything.
				log.AddSimpleMessage("detail", 4);
				log.AddError("deep error", 2);
			});
			assertEquals("", hidden);

			log.ChangeTraceLevel(4);
			String shown = trace(() -> {
				log.AddSimpleMessage("detail", 4);
				log.AddError("broken");
				log.AddWarning("careful", 3);
			});
			assertTrue(shown.contains("#   detail\n"));
			// An error header in brackets is followed by one more line, then the indented message.
			assertTrue(shown.matches("(?s).*# ERROR \\[[^\n]*\\]\n[^\n]*\n#   broken\n.*"));
			assertTrue(shown.matches("(?s).*# WARNING \\[[^\n]*\\]\n[^\n]*\n#   careful\n.*"));
		} finally {
			// Restored in finally because the level lives in the shared instance.
			log.ChangeTraceLevel(0);
		}
		// At level 0 even a level-1 warning stays hidden.
		assertFalse(trace(() -> log.AddWarning("w", 1)).contains("w"));
	}
}
