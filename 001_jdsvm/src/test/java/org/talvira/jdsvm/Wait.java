package org.talvira.jdsvm;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Waits for what the engine and the windows do on threads of their own.
 */
public class Wait {
	/**
	 * Polls the condition for up to ten seconds and fails if it stays false.
	 */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// 100 polls, 100 ms apart, give about ten seconds. The check after the loop fails with the
		// description.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}
}
