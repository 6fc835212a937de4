package de.selvodor.tools.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a row number centred on the background of the table header.
 */
public class TableRowNumberRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public TableRowNumberRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	/** Also called on a change of the look and feel, which resets the colours. */
	@Override
	public void updateUI() {
		super.updateUI();
		Color background = UIManager.getColor("TableHeader.background");
		if (null != background) {
			setBackground(background);
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		setEnabled(table.isEnabled());
		return this;
	}
}
