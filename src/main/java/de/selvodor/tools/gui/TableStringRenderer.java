package de.selvodor.tools.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a text cell with the whole text as tool tip, greyed out when the cell cannot be edited.
 */
public class TableStringRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public TableStringRenderer() {
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		String text = null == value ? null : value.toString();
		setToolTipText(null == text || text.isEmpty() ? null : text);
		setEnabled(table.isEnabled() && table.isCellEditable(row, column));
		return this;
	}
}
