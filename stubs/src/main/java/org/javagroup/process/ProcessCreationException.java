/*
 * Stand-in for the org.javagroup.process framework, which no registry
 * serves: only the members that JDSVM calls.
 */
package org.javagroup.process;

/**
 * Thrown when a process cannot be created from its main class.
 */
public class ProcessCreationException extends Exception {
	public ProcessCreationException(String message) {
		super(message);
	}
}
