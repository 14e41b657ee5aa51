/*
 * Adds to the shared window cases a check that the FakeProcess placeholder, once launched, gets
 * neither a table row nor a History menu item, while an ordinary program launched right after it
 * gets both.
 */
package org.talvira.jdsvm.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.talvira.jdsvm.Jdsvm;
import org.talvira.jdsvm.JdsvmCases;
import org.talvira.jdsvm.Wait;

/**
 * This part's "JDE Manager" window, which hides the FakeProcess placeholder.
 */
public class ManagerSwingTest extends ManagerWindowCases {
	private static final String FAKE = "org.talvira.jdsvm.FakeProcess";

	protected void openWindow() {
		ManagerSwing.main(new String[0]);
		showing(ManagerSwing.class);
	}

	@Test
	public void placeholderStaysOutOfTableAndHistory() throws Exception {
		openWindow();
		Jdsvm.getInstance().launchProcess(FAKE, "./");
		Jdsvm.getInstance().launchProcess(JdsvmCases.SAMPLE, "./");
		// The placeholder checks below run only once the later launch has reached the History
		// menu.
		Wait.until("the program's History item", () -> historyItem(JdsvmCases.SAMPLE) != null);
		// rows matches on column 1, the program name.
		assertEquals(1, rows(JdsvmCases.SAMPLE));
		assertEquals(0, rows(FAKE));
		assertNull(historyItem(FAKE));
	}
}
