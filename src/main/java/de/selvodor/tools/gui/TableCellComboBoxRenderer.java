package de.selvodor.tools.gui;

import de.selvodor.tools.Idable;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer showing the cell's value as the selected item of a combo box; subclasses add the items.
 */
public abstract class TableCellComboBoxRenderer extends JComboBox<TableCellComboBoxRenderer.TableCellComboBoxItem>
		implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public TableCellComboBoxRenderer() {
	}

	/** Selects the item of the cell's value; greyed out when the cell cannot be edited. */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		selectValue(value);
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setEnabled(table.isEnabled() && table.isCellEditable(row, column));
		return this;
	}

	/** Selects the item with this value (or this item); nothing when there is none. */
	void selectValue(Object value) {
		setSelectedIndex(indexOfValue(value));
	}

	int indexOfValue(Object value) {
		for (int i = 0; i < getItemCount(); i++) {
			TableCellComboBoxItem item = getItemAt(i);
			if (item == value || (null != item.value && item.value.equals(value))) {
				return i;
			}
		}
		return -1;
	}

	/** The index or id a cell value stands for: the id of an item's value or an Idable, an enum's ordinal, a number; -1 else. */
	public static int getIdxOf(Object value) {
		if (value instanceof TableCellComboBoxItem) {
			return getIdxOf(((TableCellComboBoxItem) value).value);
		} else if (value instanceof Idable) {
			return ((Idable) value).getId();
		} else if (value instanceof Enum<?>) {
			return ((Enum<?>) value).ordinal();
		} else if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return -1;
	}

	/**
	 * Combo box item: the label shown (its toString()) and the value it stands for.
	 */
	public static class TableCellComboBoxItem {

		final Object label;
		final Object value;

		public TableCellComboBoxItem(Object label, Object value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public String toString() {
			return String.valueOf(label);
		}
	}
}
