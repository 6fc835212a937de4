package de.selvodor.empire.logic;

/**
 * An exception for circular references where they should not be.
 */
public class CircularReferenceException extends Exception {
	private static final long serialVersionUID= 1L;

	public CircularReferenceException() {
		super();
	}

	public CircularReferenceException(String message) {
		super(message);
	}
}
