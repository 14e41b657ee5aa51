package org.talvira.jdsvm.util;

import java.util.Hashtable;

/**
 * Parses the engine's command line: "-name" names an option, and the
 * argument after it, unless it is an option too, is its value.
 */
public class CommandLineParser {
	private String lastError = null;

	/**
	 * Returns the options by name, each with its value or the empty string,
	 * or null when an argument is neither an option nor an option's value.
	 */
	public Hashtable parse(String[] args) {
		Hashtable options = new Hashtable();
		String option = null;

		for (int i = 0; i < args.length; i++) {
			// A value that starts with "-", such as a negative number, is read as an option
			// instead.
			if (args[i].startsWith("-")) {
				// Every leading dash is stripped, so "--GUIManager" and "-GUIManager" both give
				// "GUIManager".
				option = args[i].replaceFirst("^-+", "");
				options.put(option, "");
			} else if (option != null) {
				options.put(option, args[i]);
				// Only the first argument after an option is its value; a second one is an error.
				option = null;
			} else {
				lastError = "ERROR: unexpected argument " + args[i];
				return null;
			}
		}
		return options;
	}

	/**
	 * Says why the last parse returned null.
	 */
	public String getLastError() {
		return lastError;
	}
}
