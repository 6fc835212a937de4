package de.selvodor.tools;

/**
 * Something identified by an int id.
 */
public interface Idable {

	/** @return the id */
	int getId();
}
