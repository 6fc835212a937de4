/*
 * Combo-box table cell editor for player types. Each edit builds a fresh PlayerTypeRenderer, trims
 * its list for the first two rows, preselects the cell's current type and listens for the choice.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.PlayerType;
import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.TableCellComboBoxEditor;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Editor for player types.
 * Just used for re-use of PlayerTypeRenderer.  
 */
public class PlayerTypeEditor extends TableCellComboBoxEditor {
	private static final long serialVersionUID = 1L;

	public PlayerTypeEditor(Messages messages) {
		super(messages);
	}

	/** 
	 * {@inheritDoc}
	 * Overridden to use PlayerTypeRenderer.
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object obj,
			boolean isSelected, int row, int column) {
		PlayerType type = (PlayerType) obj;
		// A new combo box is built on every edit, so trimming an earlier box never affects later
		// rows.
		comboBox = new PlayerTypeRenderer(messages);
		// Rows 0 and 1 lose the last entry of the type list, so those players cannot be set to it.
		if (row < 2) {
			comboBox.removeItemAt(comboBox.getItemCount() - 1);
		}
		// Selection by type.id assumes the id equals the entry's position in the list, which holds
		// only for types before the removed last entry in rows 0 and 1.
		comboBox.setSelectedIndex(type.id);
		comboBox.addItemListener(this); 
		return comboBox;
	}

}
