/*
 * Loads the English and German bundle files and first checks that they hold exactly the same keys.
 * It then collects every key the program builds from its order, field, unit, branch, view, sound,
 * player, rule, map, get-ready, direction and zoom tables, plus the label key of each menu action
 * in the window's menu bar. Every collected key must be in the English file, and so, after the
 * first check, in the German one too.
 */
package de.selvodor.empire.logic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

import de.selvodor.empire.gui.WindowFixture;
import de.selvodor.tools.BorderMode;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.PedAction;

/** Every key the program composes from its own tables, and every menu action's label, is in both bundle files. */
class MessageKeysTest {

	@Test
	void bothBundlesHoldEveryKeyTheProgramAsksFor() throws IOException {
		Set<String> en = keys("messages.properties");
		Set<String> de = keys("messages_de.properties");
		// Union minus intersection, so only keys present in one file remain: English {a,b} and
		// German {b,c} leave {a,c}.
		Set<String> onlyOne = new TreeSet<>(en);
		onlyOne.addAll(de);
		onlyOne.removeIf(k -> en.contains(k) && de.contains(k));
		assertEquals(Set.of(), onlyOne, "keys in one bundle file only");

		Set<String> needed = new TreeSet<>();
		for (OrderTemplate o : OrderTemplate.INSTANCES) {
			needed.add(o.messageKeyPrefix + ".Text");
			// Targeted templates get no generic order, so only untargeted ones are asked for a
			// safety question.
			Order generic = o.isTargeted ? null : Order.createGenericOrder(o.id);
			if (null != generic && null != generic.getSafetyQuestion()) {
				needed.add(generic.getSafetyQuestion());
				// OrderSafetyQuestionDialog's title: getText(prefix + ".Text")
				needed.add(o.messageKeyPrefix + ".Text.Text");
			}
		}
		// Only these three order templates carry a mode label.
		for (OrderTemplate o : new OrderTemplate[] { OrderTemplate.GOTO, OrderTemplate.ESCORT, OrderTemplate.CHANGE_MOVE_PATHS }) {
			needed.add(o.messageKeyPrefix + ".Mode.Text");
		}
		Templates templates = Templates.instance();
		for (FieldTemplate f : templates.allGameMapFieldTemplates) {
			needed.add(f.messageKeyPrefix + ".Text");
		}
		for (CommandableTemplate c : templates.allCommandableTemplates) {
			needed.add(c.getNameKey());
			needed.add(c.getShortKey());
		}
		for (MilitaryBranch b : MilitaryBranch.REAL_BRANCHES) {
			needed.add(b.messageKey + ".Text");
		}
		for (MapViewMode m : MapViewMode.values()) {
			// Disabled view modes are left out, so their keys may be absent.
			if (m.isEnabled) {
				needed.add(m.messageKeyPrefix + ".Text");
			}
		}
		for (SoundTypes s : SoundTypes.values()) {
			needed.add(s.key + ".Text");
		}
		for (PlayerType t : PlayerType.values()) {
			needed.add(t.key + ".Text");
		}
		for (PlayerHandicap h : PlayerHandicap.values()) {
			needed.add(h.key + ".Text");
		}
		for (RulesComplexity r : RulesComplexity.values()) {
			needed.add(RulesComplexity.KEY + "." + r.name() + ".Text");
		}
		for (TopologyMode t : TopologyMode.values()) {
			needed.add("GameProperties.MapTopologyMode." + t.name() + ".Text");
		}
		for (BorderMode b : BorderMode.values()) {
			needed.add("GameProperties.MapBorderMode." + b.name() + ".Text");
		}
		for (GameFacade.PlayerGetReadyMessage m : GameFacade.PlayerGetReadyMessage.values()) {
			needed.add(m.key + ".Text");
		}
		for (DigitalJoystickDirection d : DigitalJoystickDirection.getDirections8()) {
			needed.add(d.key);
		}
		// Zoom keys are numbered from 0, so three levels need Level0, Level1 and Level2.
		for (int i = 0; i < ZoomLevel.INSTANCES.length; i++) {
			needed.add("Action.ViewZoomLevel.Level" + i + ".Text");
		}
		needed.add("Action.ViewPerspective.World.Text");
		needed.add("Action.ViewPerspective.Player.Text");
		JMenuBar bar = WindowFixture.onEdt(WindowFixture.window()::getJMenuBar);
		for (int i = 0; i < bar.getMenuCount(); i++) {
			addActionKeys(bar.getMenu(i), needed);
		}

		// Comparing against the English keys alone is enough because both files were already shown
		// to hold the same key set.
		needed.removeAll(en);
		assertEquals(Set.of(), needed, "keys asked for but missing from the bundle files");
	}

	/**
	 * Walks submenus recursively; null items, which JMenu returns for separators, and actions that
	 * are not PedActions add no key.
	 */
	private static void addActionKeys(JMenu menu, Set<String> needed) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu) {
				addActionKeys((JMenu) item, needed);
			} else if (null != item && item.getAction() instanceof PedAction) {
				needed.add(((PedAction) item.getAction()).getMessageKeyPrefix() + ".Text");
			}
		}
	}

	/**
	 * The resource is looked up next to this class's package, and is read through a UTF-8 reader
	 * rather than Properties' default Latin-1 stream decoding, so non-ASCII text loads correctly.
	 */
	private static Set<String> keys(String file) throws IOException {
		Properties p = new Properties();
		try (InputStream in = MessageKeysTest.class.getResourceAsStream(file)) {
			assertNotNull(in, file);
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p.stringPropertyNames();
	}
}
