/*
 * Combo-box renderer listing every PlayerType value in enum order. Each entry is labelled with a
 * localized string built from the type's key.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.PlayerType;
import de.selvodor.tools.LocalizedString;
import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.TableCellComboBoxRenderer;

/**
 * Table cell renderer used for player types.
 */
public class PlayerTypeRenderer extends TableCellComboBoxRenderer {
	private static final long serialVersionUID = 1L;

	public PlayerTypeRenderer(Messages messages) {
		for (int i = 0; i < PlayerType.values().length; i++) {
			// The item's position equals the enum ordinal, which the editor and the table model
			// rely on when mapping selections back to ids.
			addItem(new TableCellComboBoxRenderer.TableCellComboBoxItem(
				new LocalizedString(messages,
						PlayerType.values()[i].key),
				PlayerType.values()[i]));
		}
	}
}
