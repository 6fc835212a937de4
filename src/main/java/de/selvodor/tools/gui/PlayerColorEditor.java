package de.selvodor.tools.gui;

import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayerColor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;

/**
 * Chooses a PlayerColor among the colours of the edited column, i.e. among the colours the players hold,
 * so that a choice can be swapped with the player holding it.
 */
public class PlayerColorEditor extends TableCellComboBoxEditor {

	private static final long serialVersionUID = 1L;

	public PlayerColorEditor(Messages messages) {
		super(messages);
	}

	@Override
	protected TableCellComboBoxRenderer createRenderer() {
		return new PlayerColorRenderer(messages);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		List<PlayerColor> colors = new ArrayList<PlayerColor>();
		for (int r = 0; r < table.getRowCount(); r++) {
			Object cell = table.getValueAt(r, column);
			if (cell instanceof PlayerColor && !containsId(colors, (PlayerColor) cell)) {
				colors.add((PlayerColor) cell);
			}
		}
		colors.sort(Comparator.comparingInt(PlayerColor::getId));
		PlayerColorRenderer renderer = (PlayerColorRenderer) createRenderer();
		renderer.setColors(colors);
		comboBox = renderer;
		comboBox.selectValue(value);
		comboBox.addItemListener(this);
		return comboBox;
	}

	private static boolean containsId(List<PlayerColor> colors, PlayerColor color) {
		for (PlayerColor c : colors) {
			if (c.getId() == color.getId()) {
				return true;
			}
		}
		return false;
	}
}
