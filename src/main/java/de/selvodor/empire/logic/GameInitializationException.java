/*
 * Checked exception that carries no message or data of its own.
 */
package de.selvodor.empire.logic;

public class GameInitializationException extends Exception
{
	private static final long serialVersionUID = 1l;
}
