/*
 * Drives Jdsvm.getInstance directly: each test registers the test object as a JdsvmListener, logs
 * every callback as a string in events, and checks launches, kills, errors and settings against
 * that log. Before the class runs, conf/properties.conf under the working directory is replaced by
 * a single key, and afterwards the saved bytes are written back, or the file is deleted if there
 * was none. The engine is one shared instance, so its process list can still hold programs from
 * earlier tests, and checks look at the last entry or at pids instead of the whole list.
 */
package org.talvira.jdsvm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talvira.jdsvm.util.StringUtils;

/**
 * The engine's process jobs, run by each part's JdsvmTest against the
 * Jdsvm that comes first on its class path: its own.
 */
public abstract class JdsvmCases implements JdsvmListener {
	public static final String SAMPLE = "org.talvira.jdsvm.SampleProgram";
	private static final File PROPERTIES = new File("conf/properties.conf");
	private static byte[] savedProperties;
	private Jdsvm jdsvm;
	private Vector events = new Vector();

	@BeforeClass
	public static void writeProperties() throws IOException {
		// Null records that no file existed, so restoreProperties deletes the one written here
		// rather than leaving it.
		savedProperties = PROPERTIES.exists() ? Files.readAllBytes(PROPERTIES.toPath()) : null;
		Files.write(PROPERTIES.toPath(), "jdsvm.test=read\n".getBytes());
	}

	@AfterClass
	public static void restoreProperties() throws IOException {
		if (savedProperties == null) {
			PROPERTIES.delete();
		} else {
			Files.write(PROPERTIES.toPath(), savedProperties);
		}
	}

	@Before
	public void listen() {
		// JUnit makes a new test object, and so an empty events, for each test, while the engine
		// is the same instance every time.
		jdsvm = Jdsvm.getInstance();
		jdsvm.addJdsvmListener(this);
	}

	@After
	public void stopListening() {
		// Without this the shared engine would go on calling listeners of finished tests.
		jdsvm.removeJdsvmListener(this);
	}

	public void processCreated(String id, String name, int state) {
		events.add("created " + id + " " + name);
	}

	public void processDestroyed(String id, String name) {
		events.add("destroyed " + id + " " + name);
	}

	public void jdsvmError(Throwable t) {
		events.add("error");
	}

	/**
	 * The pid strings of the engine's current processes, in list order.
	 */
	private Vector pids() {
		Vector pids = new Vector();
		Enumeration e = jdsvm.getProcessList().elements();
		while (e.hasMoreElements()) {
			pids.add(((HashMap) e.nextElement()).get("pid"));
		}
		return pids;
	}

	@Test
	public void launchedProgramIsListedRememberedAndKilled() throws Exception {
		// A snapshot of the counter, since the static count carries over between tests and
		// launches.
		int runs = SampleProgram.runs;
		assertEquals("Process launched", jdsvm.launchProcess(SAMPLE, "./"));
		HashMap process = (HashMap) jdsvm.getProcessList().lastElement();
		String pid = (String) process.get("pid");
		assertEquals(SAMPLE, process.get("name"));
		// "1" is the running state, held as a string.
		assertEquals("1", process.get("state"));
		assertNotNull(process.get("date"));
		// Checked without waiting, so the created event must reach listeners before launchProcess
		// returns, and be the only event.
		assertEquals("[created " + pid + " " + SAMPLE + "]", events.toString());
		Wait.until("the program's main ran", () -> SampleProgram.runs > runs);
		// The class path given at launch is remembered under the program's name, as the URLs
		// URLizeClasspath makes from it.
		assertArrayEquals(StringUtils.URLizeClasspath("./"), (URL[]) jdsvm.getCommands().get(SAMPLE));

		// A pid that is not a number must be ignored: no exception, and the process stays listed.
		jdsvm.killProcess("not a pid");
		assertTrue(pids().contains(pid));
		jdsvm.killProcess(pid);
		assertFalse(pids().contains(pid));
		assertEquals("destroyed " + pid + " " + SAMPLE, events.lastElement());
	}

	@Test
	public void unknownClassAnswersAnErrorAndTellsListeners() {
		String answer = jdsvm.launchProcess("org.talvira.jdsvm.NoSuchProgram", "./");
		// The answer is the assertion message, so a failure shows what the engine said.
		assertTrue(answer, answer.startsWith("Error crating process: "));
		// A failed launch tells listeners only jdsvmError, with no created event.
		assertEquals("[error]", events.toString());
		assertFalse(jdsvm.getCommands().containsKey("org.talvira.jdsvm.NoSuchProgram"));
	}

	@Test
	public void removedListenerHearsNothing() {
		jdsvm.removeJdsvmListener(this);
		jdsvm.launchProcess(SAMPLE, "./");
		// The program just launched is the last one listed.
		jdsvm.killProcess((String) pids().lastElement());
		assertTrue(events.isEmpty());
	}

	@Test
	public void settingIsReadFromPropertiesFile() {
		assertEquals("read", jdsvm.getProperty("jdsvm.test"));
	}
}
