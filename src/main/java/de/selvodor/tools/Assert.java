/*
 * Each public check compares its arguments and, only on a mismatch, builds a message naming the
 * values and passes it to one private helper that throws; a check that holds returns with no
 * effect.
 */
package de.selvodor.tools;

/**
 * Checks of conditions that must hold; a failed check throws an IllegalStateException.
 */
public final class Assert {

	private Assert() {
	}

	public static void assertEquals(boolean expected, boolean actual) {
		if (expected != actual) {
			fail("expected " + expected + " but was " + actual);
		}
	}

	public static void assertEquals(int expected, int actual) {
		if (expected != actual) {
			fail("expected " + expected + " but was " + actual);
		}
	}

	/**
	 * Takes longs, so int arguments widen first; for example, 5 and 5L count as equal and fail.
	 */
	public static void assertNotEquals(long unexpected, long actual) {
		if (unexpected == actual) {
			fail("expected a value other than " + unexpected);
		}
	}

	public static void assertNotNull(Object o) {
		if (null == o) {
			fail("expected a value but was null");
		}
	}

	public static void assertNull(Object o) {
		if (null != o) {
			fail("expected null but was " + o);
		}
	}

	public static void assertTrue(boolean b) {
		if (!b) {
			fail("expected true");
		}
	}

	/**
	 * Always throws, so no caller code after a call to it runs.
	 */
	private static void fail(String message) {
		throw new IllegalStateException("Assertion failed: " + message);
	}
}
