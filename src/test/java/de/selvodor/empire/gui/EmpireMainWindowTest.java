/*
 * Drives the main window from the test thread: component reads run through onEdt, clicks go
 * through click or later, and effects that arrive asynchronously are awaited with waitUntil. The
 * first test checks the menu labels against the bundle in English, switches to German during a
 * started game, checks that the language is kept per player and that the title screen stays
 * English, then restores English menus. The other two tests open the help and about dialogs by
 * finding the menu item whose action has a given key prefix, read the dialog's HTML text, and
 * close the dialog with OK in a finally block.
 */
package de.selvodor.empire.gui;

import static de.selvodor.empire.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.Test;

import de.selvodor.empire.logic.RulesComplexity;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.Messages;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.HtmlPaneDialog;
import de.selvodor.tools.gui.PedAction;

/** The main window as Empire.main creates it, its languages, its help and its about box. */
class EmpireMainWindowTest {

	private static final String[] MENUS = { "Menu.File", "Menu.View", "Menu.Run", "Menu.Help" };

	@Test
	void windowOpensWithMenusFromTheBundleAndKeepsEachPlayersLanguage() {
		EmpireMainWindow w = window();
		toTitle();
		// Waiting for the step counter to move past this value means the game thread has run at
		// least once after the return to the title, before any menu text is read.
		long step = onEdt(w::getStep);
		waitUntil(() -> onEdt(w::getStep) > step, "the game thread to step the window");
		String[] english = menuTexts(w);
		for (int i = 0; i < MENUS.length; i++) {
			// A leading "!" is the form a missing key takes, as the pattern checked in the help
			// test shows.
			assertFalse(english[i].startsWith("!"), MENUS[i]);
			assertEquals(text(MENUS[i]), english[i]);
		}
		startFullGame(20, 20, RulesComplexity.BEGINNER, TopologyMode.SQUARE8, "Languages", "Anna");
		GameFacadeProxy game = w.getGameFacadeProxy();
		try {
			click(w, Locale.GERMAN.getDisplayName(Locale.GERMAN));
			// Only the first menu is compared, as a sign that the relabelling has reached the menu
			// bar.
			waitUntil(() -> !english[0].equals(menuTexts(w)[0]), "the German menus");
			assertEquals(Locale.GERMAN, w.getMessages().getCurrentLocale());
			String[] german = menuTexts(w);
			for (int i = 0; i < MENUS.length; i++) {
				assertEquals(text(MENUS[i]), german[i]);
				assertNotEquals(english[i], german[i], MENUS[i]);
			}
			// the turn button keeps showing the turn, not the relabelled action
			assertNull(onEdt(() -> findButton(w.getContentPane(), text("Action.FinishTurn"))));
			// The locale index belongs to each player: the first player, who clicked German, has
			// index 1, while the second keeps 0.
			assertEquals(1, game.getGameViewProperties(0).getLocaleIndex());
			assertEquals(0, game.getGameViewProperties(1).getLocaleIndex());
			toTitle();
			assertEquals(Locale.ENGLISH, w.getMessages().getCurrentLocale(), "the title keeps its own language");
		} finally {
			// Runs even when an assertion fails, so the window is left on the title screen with
			// English menus.
			toTitle();
			click(w, Locale.ENGLISH.getDisplayName(Locale.ENGLISH));
			waitUntil(() -> english[0].equals(menuTexts(w)[0]), "the English menus");
		}
	}

	@Test
	void helpHoldsTheMenusAndTheKeyboardTable() throws Exception {
		EmpireMainWindow w = window();
		HtmlPaneDialog help = open(w, "Action.Help");
		try {
			JEditorPane pane = onEdt(() -> find(help, JEditorPane.class));
			String text = onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
			Messages messages = w.getMessages();
			for (String menu : MENUS) {
				assertTrue(text.contains(text(menu)), menu);
			}
			assertTrue(text.contains(text("Action.NewGame")));
			assertTrue(text.contains(text("Action.FinishTurn")));
			assertTrue(text.contains(text("Help.KeyboardActions")));
			for (DigitalJoystickDirection d : DigitalJoystickDirection.getDirections8()) {
				assertTrue(text.contains(messages.getString(d.key)), d.key);
			}
			Element keys = onEdt(() -> ((HTMLDocument) pane.getDocument()).getElement("keys"));
			assertNotNull(keys, "keyboard table");
			// One heading plus one row for each of the eight directions checked above.
			assertEquals(1 + 8, keys.getElementCount(), "heading and one row per key");
			// (?s) lets .* cross line breaks, so an unresolved marker such as "!Help.Foo!" is
			// caught anywhere in the text.
			assertFalse(text.matches("(?s).*![A-Z][\\w.]*!.*"), "a missing key in the help");
		} finally {
			closeWith(HtmlPaneDialog.class, "Button.Ok");
		}
	}

	@Test
	void aboutBoxShowsNameAndCopyright() throws Exception {
		EmpireMainWindow w = window();
		Messages messages = w.getMessages();
		HtmlPaneDialog about = open(w, "Action.About");
		try {
			JEditorPane pane = onEdt(() -> find(about, JEditorPane.class));
			String text = onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
			assertEquals(messages.getApplicationName(Messages.I18NedOrNot.I18N), about.getTitle());
			assertTrue(text.contains(messages.getApplicationName(Messages.I18NedOrNot.I18N)));
			assertTrue(text.contains(messages.getApplicationCopyrightMessage()));
		} finally {
			closeWith(HtmlPaneDialog.class, "Button.Ok");
		}
	}

	private static String[] menuTexts(EmpireMainWindow w) {
		return onEdt(() -> {
			JMenuBar bar = w.getJMenuBar();
			String[] texts = new String[bar.getMenuCount()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = bar.getMenu(i).getText();
			}
			return texts;
		});
	}

	/** Clicks the menu item of the action with the key prefix and waits for the dialog it opens. */
	private static HtmlPaneDialog open(EmpireMainWindow w, String actionKey) {
		JMenuItem item = onEdt(() -> {
			JMenuBar bar = w.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenuItem found = item(bar.getMenu(i), actionKey);
				if (null != found) {
					return found;
				}
			}
			return null;
		});
		assertNotNull(item, actionKey);
		// The click is queued rather than run inline, so the test thread is free to wait for the
		// dialog it opens.
		later(item::doClick);
		return waitForWindow(HtmlPaneDialog.class);
	}

	private static JMenuItem item(JMenu menu, String actionKey) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu) {
				// A submenu is searched recursively; when it holds no match, item becomes null and
				// the loop goes on with the next entry.
				item = item((JMenu) item, actionKey);
			}
			if (null != item && item.getAction() instanceof PedAction
					&& actionKey.equals(((PedAction) item.getAction()).getMessageKeyPrefix())) {
				return item;
			}
		}
		return null;
	}
}
