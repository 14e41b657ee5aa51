/*
 * Stand-in for the org.javagroup.process framework, which no registry
 * serves: only the members that JDSVM calls.
 */
package org.javagroup.process;

/**
 * Holds the one ProcessManager of this VM.
 */
public class ProcessManagerHolder {
	private static ProcessManager manager = new ProcessManager();

	public static ProcessManager getProcessManager() {
		return manager;
	}
}
