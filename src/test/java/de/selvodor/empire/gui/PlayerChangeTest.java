package de.selvodor.empire.gui;

import static de.selvodor.empire.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.GameView;
import de.selvodor.empire.logic.RulesComplexity;
import de.selvodor.empire.logic.Templates;
import de.selvodor.tools.TopologyMode;

/**
 * Finishing the turn with two human players: both views report the player change, and each report
 * is handled for the view that sent it.
 */
class PlayerChangeTest {

	@Test
	void theNextHumanPlayerIsGreetedAndSeesItsZoomWhenBothViewsReportedFirst() throws Exception {
		EmpireMainWindow w = window();
		toTitle();
		startFullGame(20, 20, RulesComplexity.BEGINNER, TopologyMode.SQUARE8, "Player change", "Anna");
		GameFacadeProxy game = w.getGameFacadeProxy();
		onEdt(() -> game.setZoomLevel(1, 0));
		assertNotEquals(0, onEdt(w::getZoomLevel));
		for (FieldCity city : game.getGameState().getMap().findCities(0)) {
			onEdt(() -> game.setCityProduction(0, city.getKey(), Templates.instance().ARMY, true));
		}
		GameView secondView = game.getGameState().getGameView(1);

		// The event thread finishes the turn, then is held until the second view has handed on its report too.
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		AbstractButton skip = onEdt(() -> findButton(w, text("Action.SkipTurn")));
		AbstractButton finish = onEdt(() -> findButton(w, text("Action.FinishTurn")));
		waitUntil(() -> onEdt(() -> {
			if (skip.isEnabled()) {
				skip.doClick();
			}
			return finish.isEnabled();
		}), "Finish turn");
		click(w, text("Action.FinishTurn"));
		later(() -> {
			held.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		held.await();
		waitUntil(() -> secondView.getGameNotification().isEmpty(), "the second view's report");
		release.countDown();

		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
		assertEquals(1, onEdt(w::getCurrentPlayerId));
		assertEquals(0, onEdt(w::getZoomLevel));

		toTitle();
		removeAutosaves();
	}
}
