/*
 * Runs the engine and checks it over XML-RPC, once in this VM through Jdsvm.main and once as a
 * child java process. Subclasses give the port the engine is told to serve on and the names it
 * lists right after starting. The first test captures System.out while main runs, waits for the
 * manager window, then lists, launches and kills a program through the jdsvm handler. The second
 * test starts a fresh java on this VM's class path and requires that it exits with status 0.
 */
package org.talvira.jdsvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.Test;

/**
 * The engine as Jdsvm.main starts it, run by each part's JdsvmMainTest.
 */
public abstract class EngineCases {
	/**
	 * The port this part's engine serves XML-RPC on.
	 */
	protected abstract int port();

	/**
	 * The programs this part's engine launches by itself with -GUIManager.
	 */
	protected abstract String[] startedPrograms();

	/**
	 * Collects the "name" of each process map in list order, so comparing the result with
	 * startedPrograms also checks their order.
	 */
	private static Vector names(XmlRpcClient client) throws Exception {
		Vector names = new Vector();
		Object[] processes = (Object[]) client.execute("jdsvm.getProcessList", new Object[0]);
		for (int i = 0; i < processes.length; i++) {
			names.add(((Map) processes[i]).get("name"));
		}
		return names;
	}

	/**
	 * True only for a frame that is showing and has exactly the title "JDE Manager"; hidden or
	 * disposed frames don't count.
	 */
	private static boolean managerShowing() {
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].isShowing() && "JDE Manager".equals(frames[i].getTitle())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void engineStartsTheManagerAndIsControlledOverXmlRpc() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush puts each println in the buffer at once; the finally puts the real stream back
		// even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Jdsvm.main(new String[] { "-GUIManager", "-LnF", "no.such.LookAndFeel", "-port",
					String.valueOf(port()) });
		} finally {
			System.setOut(out);
		}
		// The unknown look-and-feel class must be reported on standard output, and the manager
		// must still open after it.
		assertTrue(printed.toString().contains("ERROR: class no.such.LookAndFeel not found."));
		// The window opens on another thread, so it is polled for rather than checked once.
		Wait.until("the manager window opens", () -> managerShowing());

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + port() + "/"));
		config.setEnabledForExtensions(true);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// Right after startup the process list must equal startedPrograms exactly, in the same
		// order.
		assertEquals(Arrays.asList(startedPrograms()), names(client));

		assertEquals("Process launched",
				client.execute("jdsvm.launchProcess", new Object[] { JdsvmCases.SAMPLE, "./" }));
		Object[] processes = (Object[]) client.execute("jdsvm.getProcessList", new Object[0]);
		// The program just launched is expected to be the last entry of the list.
		Map launched = (Map) processes[processes.length - 1];
		assertEquals(JdsvmCases.SAMPLE, launched.get("name"));
		// killProcess returns nothing; with void methods enabled on the server, the client
		// receives null.
		assertNull(client.execute("jdsvm.killProcess", new Object[] { launched.get("pid") }));
		assertEquals(Arrays.asList(startedPrograms()), names(client));
		// An unset key also comes back as null, which the client can read only because extensions
		// are enabled on both ends.
		assertNull(client.execute("jdsvm.getProperty", new Object[] { "jdsvm.no.such.key" }));
	}

	private static String engineOutput(String argument) throws Exception {
		Process engine = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "org.talvira.jdsvm.Jdsvm", argument)
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
		// is merged into it.
		String output = new String(engine.getInputStream().readAllBytes());
		assertEquals(0, engine.waitFor());
		return output;
	}

	@Test
	public void helpAndRejectedArgumentsPrintAndExit() throws Exception {
		assertTrue(engineOutput("-help").contains("HELP!!"));
		// A stray argument must be named in the output, and the engine must still exit with status
		// 0.
		assertTrue(engineOutput("stray").contains("stray"));
	}
}
