package org.talvira.jdsvm;

/**
 * A small program for the tests to launch: it counts its runs.
 */
public class SampleProgram {
	/**
	 * Volatile because main runs on a process thread while the tests poll from theirs.
	 */
	public static volatile int runs = 0;

	public static void main(String[] args) {
		runs++;
	}
}
