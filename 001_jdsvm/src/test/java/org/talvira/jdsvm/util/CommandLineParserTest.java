/*
 * Checks CommandLineParser on the engine's own options: options with no value map to the empty
 * string, an option takes the next argument as its value, and all leading dashes are stripped. A
 * bare argument with no option waiting for a value makes parse return null and is named in
 * getLastError.
 */
package org.talvira.jdsvm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class CommandLineParserTest {
	@Test
	public void readsTheEngineOptions() {
		Hashtable options = new CommandLineParser().parse(new String[] { "-help", "-LnF",
				"javax.swing.plaf.metal.MetalLookAndFeel", "--GUIManager", "-port", "9090" });
		assertEquals("", options.get("help"));
		assertEquals("javax.swing.plaf.metal.MetalLookAndFeel", options.get("LnF"));
		assertEquals("", options.get("GUIManager"));
		assertEquals("9090", options.get("port"));
		// Four names and nothing else, so no value was taken for an option.
		assertEquals(4, options.size());
	}

	@Test
	public void strayArgumentGivesNullAndTheError() {
		CommandLineParser parser = new CommandLineParser();
		// "stray" comes after "9090" has already been used as port's value, so no option is
		// waiting for it.
		assertNull(parser.parse(new String[] { "-port", "9090", "stray" }));
		assertTrue(parser.getLastError(), parser.getLastError().contains("stray"));
	}
}
