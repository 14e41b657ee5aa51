package org.talvira.jdsvm.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * String helpers of the engine.
 */
public class StringUtils {
	static Logger logger = Logger.getLogger("StringUtils");

	/**
	 * Turns a class path in normal form, its directories and jars split on
	 * the path separator, into the URLs a class loader reads them from.
	 */
	public static URL[] URLizeClasspath(String classpath) {
		Vector urls = new Vector();
		StringTokenizer entries = new StringTokenizer(classpath, File.pathSeparator);

		while (entries.hasMoreTokens()) {
			String entry = entries.nextToken().trim();
			try {
				// normalize drops "." segments, so "./" gives the working directory's URL, which
				// the tests compare against.
				urls.add(new File(entry).toURI().normalize().toURL());
			} catch (MalformedURLException e) {
				// A bad entry is logged and skipped, so the array can have fewer URLs than there
				// are entries.
				logger.error("Bad classpath entry " + entry + " : " + e.getMessage());
			}
		}
		return (URL[]) urls.toArray(new URL[urls.size()]);
	}
}
