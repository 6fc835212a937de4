package de.selvodor.empire.logic;

/**
 * The tutorials that can be started; GameFacade.TUTORIAL_LEVEL_NONE (null) means a normal game.
 */
public enum TutorialLevel {
	VISIB_IF_LOADED
}
