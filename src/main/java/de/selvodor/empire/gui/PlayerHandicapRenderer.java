/*
 * Combo-box renderer listing every PlayerHandicap value in enum order. Each entry pairs a
 * localized name with its percentage.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.PlayerHandicap;
import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.TableCellComboBoxRenderer;

/**
 * Table cell renderer used for player handicap.
 */
public class PlayerHandicapRenderer extends TableCellComboBoxRenderer {
	private static final long serialVersionUID = 1L;

	public PlayerHandicapRenderer(Messages messages) {
		for (int i = 0; i < PlayerHandicap.values().length; i++) {
			addItem(new TableCellComboBoxRenderer.TableCellComboBoxItem(
				getHandicapText(i, messages),
				PlayerHandicap.values()[i]));
		}
	}

	private String getHandicapText(int id, Messages messages) {
		PlayerHandicap h = PlayerHandicap.values()[id];
		// The factor is scaled to a whole percent by truncation, so a factor of 0.75 yields
		// "(75%)" after the localized name, and 0.999 yields 99.
		return messages.getText(h.key) + " (" + ((int) (100.0 * h.factor)) + "%)";
	}
}
