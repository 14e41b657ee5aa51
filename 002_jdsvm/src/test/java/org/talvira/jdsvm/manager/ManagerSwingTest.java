package org.talvira.jdsvm.manager;

/**
 * This part's "JDE Manager" window.
 */
public class ManagerSwingTest extends ManagerWindowCases {
	protected void openWindow() {
		ManagerSwing.main(new String[0]);
		// main must show the window before it returns, or showing finds none.
		showing(ManagerSwing.class);
	}
}
