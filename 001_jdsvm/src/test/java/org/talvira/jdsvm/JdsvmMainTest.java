/*
 * Gives EngineCases a free port, so the engine's -port option is what it serves on, and the two
 * programs this engine starts by itself: the FakeProcess placeholder, then the manager window. It
 * also opens the placeholder directly and checks its label.
 */
package org.talvira.jdsvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.IOException;
import java.net.ServerSocket;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * This part's engine: it takes -port and launches the FakeProcess
 * placeholder.
 */
public class JdsvmMainTest extends EngineCases {
	/**
	 * Chosen once and reused by every call in this VM, so the engine and the client agree.
	 */
	private static int port = 0;

	protected int port() {
		if (port == 0) {
			// Binding port 0 lets the system pick a free port; the socket closes at once so the
			// engine can bind it.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return port;
	}

	protected String[] startedPrograms() {
		return new String[] { "org.talvira.jdsvm.FakeProcess", "org.talvira.jdsvm.manager.ManagerSwing" };
	}

	@Test
	public void placeholderIsAFrameHoldingFake() {
		FakeProcess.main(new String[0]);
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof FakeProcess) {
				// The placeholder's first content component must be a label reading "fake".
				JLabel label = (JLabel) ((FakeProcess) frames[i]).getContentPane().getComponent(0);
				assertEquals("fake", label.getText());
				return;
			}
		}
		fail("no FakeProcess frame");
	}
}
