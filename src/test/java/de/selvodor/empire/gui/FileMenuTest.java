package de.selvodor.empire.gui;

import static de.selvodor.empire.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Jobs of the File menu, through the window as Empire.main creates it. */
class FileMenuTest {

	@Test
	void tutorialStartsThroughTheWizard() {
		startNewGame(true);
		assertTrue(window().isGameRunning());
		assertEquals("Tutorial", window().getGameFacadeProxy().getGameProperties().getName());
	}
}
