/*
 * Checks URLizeClasspath by loading resources through the URLs it makes: a marker file in a
 * directory and an entry in a jar, both in a temporary folder made for each test and joined with
 * the platform's path separator. A second test pins down that "./" comes out as the URL of the
 * working directory.
 */
package org.talvira.jdsvm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void directoryAndJarGiveLoadableUrls() throws Exception {
		File classes = folder.newFolder("classes");
		new File(classes, "in-directory.txt").createNewFile();
		File jar = new File(folder.getRoot(), "lib.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The entry holds no bytes; only its presence matters to getResource.
			out.putNextEntry(new ZipEntry("in-jar.txt"));
		}

		URL[] urls = StringUtils.URLizeClasspath(classes + File.pathSeparator + jar);
		assertEquals(2, urls.length);
		// A null parent keeps the loader from finding the names anywhere else, so each hit must
		// come through one of the two URLs.
		URLClassLoader loader = new URLClassLoader(urls, null);
		assertNotNull(loader.getResource("in-directory.txt"));
		assertNotNull(loader.getResource("in-jar.txt"));
	}

	@Test
	public void dotGivesTheWorkingDirectory() throws Exception {
		URL[] urls = StringUtils.URLizeClasspath("./");
		// Normalizing removes the trailing "./", leaving the working directory's own URL.
		assertEquals(new File("").getAbsoluteFile().toURI().toURL(), urls[0]);
	}
}
