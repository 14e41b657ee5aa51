/*
 * Stand-in for the org.javagroup.process framework, which no registry
 * serves: only the members that JDSVM calls.
 */
package org.javagroup.process;

/**
 * Told by the ProcessManager when a process is created or destroyed.
 */
public interface ProcessEventListener {
	public void processCreated(JProcess process);

	public void processDestroyed(JProcess process);
}
