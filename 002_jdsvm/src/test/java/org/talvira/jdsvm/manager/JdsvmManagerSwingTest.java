package org.talvira.jdsvm.manager;

/**
 * This part's standalone "JDSVM Manager" window.
 */
public class JdsvmManagerSwingTest extends ManagerWindowCases {
	protected void openWindow() {
		JdsvmManagerSwing.main(new String[0]);
		// main must show the window before it returns, or showing finds none.
		showing(JdsvmManagerSwing.class);
	}
}
