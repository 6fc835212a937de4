/*
 * Shows a player colour in a table cell as a combo box whose items pair the colour's message text
 * with the colour, each list entry drawn with a swatch icon. PlayerColorEditor fills the items
 * through setColors; when a cell's value is not among them, it is appended before the base class
 * selects it.
 */
package de.selvodor.tools.gui;

import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayerColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;

/**
 * Renders a PlayerColor as a colour swatch with the colour's name (text of its key).
 */
public class PlayerColorRenderer extends TableCellComboBoxRenderer {

	private static final long serialVersionUID = 1L;

	private final Messages messages;

	public PlayerColorRenderer(Messages messages) {
		this.messages = messages;
		setRenderer(new ColorListRenderer());
	}

	/** Replaces the items by these colours. */
	void setColors(List<PlayerColor> colors) {
		removeAllItems();
		for (PlayerColor color : colors) {
			addItem(createItem(color));
		}
	}

	private TableCellComboBoxItem createItem(PlayerColor color) {
		return new TableCellComboBoxItem(messages.getText(color.getKey()), color);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Without this, selectValue would find no item and show an empty box; the appended item
		// stays until the next setColors.
		if (value instanceof PlayerColor && indexOfValue(value) < 0) {
			addItem(createItem((PlayerColor) value));
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	private static class ColorListRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Entries arrive wrapped in TableCellComboBoxItem; unwrapping lets a bare PlayerColor
			// get the same swatch.
			Object color = value instanceof TableCellComboBoxItem ? ((TableCellComboBoxItem) value).value : value;
			label.setIcon(color instanceof PlayerColor ? new SwatchIcon((PlayerColor) color) : null);
			return label;
		}
	}

	/** A rectangle in the colour, framed in its background colour. */
	private static class SwatchIcon implements Icon {

		private static final int WIDTH = 16;
		private static final int HEIGHT = 12;

		private final Color color;
		private final Color frame;

		SwatchIcon(PlayerColor playerColor) {
			color = playerColor.getColor();
			frame = playerColor.getBackground();
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// A colour without colour or background still draws, in grey and dark grey.
			g.setColor(null == color ? Color.GRAY : color);
			g.fillRect(x, y, WIDTH, HEIGHT);
			g.setColor(null == frame ? Color.DARK_GRAY : frame);
			// drawRect spans width + 1 pixels, so at x = 0 it covers 0 to 15, the same 16 pixels
			// as the fill.
			g.drawRect(x, y, WIDTH - 1, HEIGHT - 1);
		}

		@Override
		public int getIconWidth() {
			return WIDTH;
		}

		@Override
		public int getIconHeight() {
			return HEIGHT;
		}
	}
}
