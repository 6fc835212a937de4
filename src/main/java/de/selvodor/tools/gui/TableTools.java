package de.selvodor.tools.gui;

import de.selvodor.tools.Messages;
import de.selvodor.tools.ResourceFinder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Helpers for JTables.
 */
public final class TableTools {

	/** The viewport of a scrolled table shows at most this many rows, and room for at least MIN_VISIBLE_ROWS. */
	private static final int MAX_VISIBLE_ROWS = 20;
	private static final int MIN_VISIBLE_ROWS = 5;

	private TableTools() {
	}

	/**
	 * Gives every column the width of its widest heading or cell plus padding pixels. For a TableModel, the
	 * headings get the columns' icons (folder APP = resources) and tool tips, and an empty table uses the
	 * columns' width hints. Also sizes the viewport of a scrolled table.
	 */
	public static void adjustColumns(JTable table, int padding, ResourceFinder resources) {
		JTableHeader header = table.getTableHeader();
		TableColumnModel[] columns = null;
		if (table.getModel() instanceof TableModel) {
			TableModel model = (TableModel) table.getModel();
			columns = model.getColumns();
			if (null != header) {
				setHeaderRenderers(table, header, model, resources);
			}
		}
		FontMetrics fm = table.getFontMetrics(table.getFont());
		int totalWidth = 0;
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			int width = 0;
			if (null != header) {
				TableCellRenderer renderer = null != column.getHeaderRenderer() ? column.getHeaderRenderer() : header.getDefaultRenderer();
				Component c = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
				width = c.getPreferredSize().width;
			}
			for (int row = 0; row < table.getRowCount(); row++) {
				Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
				width = Math.max(width, c.getPreferredSize().width);
			}
			int modelIdx = column.getModelIndex();
			if (0 == table.getRowCount() && null != columns && modelIdx < columns.length) {
				width = Math.max(width, columns[modelIdx].width * fm.charWidth('0'));
			}
			width += padding;
			column.setPreferredWidth(width);
			totalWidth += width;
		}
		int height = 0;
		int rows = Math.min(table.getRowCount(), MAX_VISIBLE_ROWS);
		for (int row = 0; row < rows; row++) {
			int rowHeight = table.getRowHeight(row);
			for (int col = 0; col < table.getColumnCount(); col++) {
				Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
				rowHeight = Math.max(rowHeight, c.getPreferredSize().height);
			}
			height += rowHeight;
		}
		if (rows < MIN_VISIBLE_ROWS) {
			height += (MIN_VISIBLE_ROWS - rows) * table.getRowHeight();
		}
		table.setPreferredScrollableViewportSize(new Dimension(totalWidth, height));
	}

	private static void setHeaderRenderers(JTable table, JTableHeader header, TableModel model, ResourceFinder resources) {
		TableColumnModel[] columns = model.getColumns();
		Messages msg = model.msg;
		Icon[] icons = new Icon[columns.length];
		String[] toolTips = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			icons[i] = PedJDialog.findIcon(resources, columns[i].imageKey, columns[i].imageFolder);
			String key = columns[i].i18nKey;
			if (msg.hasKey(key + ".ToolTip")) {
				toolTips[i] = msg.getShortDescription(key);
			} else if (null != icons[i]) {
				// An icon heading tells its text as tool tip.
				toolTips[i] = msg.getText(key);
			}
		}
		TableCellRenderer renderer = new HeaderRenderer(header.getDefaultRenderer(), icons, toolTips);
		for (int col = 0; col < table.getColumnCount(); col++) {
			table.getColumnModel().getColumn(col).setHeaderRenderer(renderer);
		}
	}

	/** The header's own renderer, with icon instead of text where a column has one, and tool tips. */
	private static final class HeaderRenderer implements TableCellRenderer {

		private final TableCellRenderer base;
		private final Icon[] icons;
		private final String[] toolTips;

		HeaderRenderer(TableCellRenderer base, Icon[] icons, String[] toolTips) {
			this.base = base;
			this.icons = icons;
			this.toolTips = toolTips;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			int modelIdx = column < 0 ? -1 : table.convertColumnIndexToModel(column);
			boolean isKnown = 0 <= modelIdx && modelIdx < icons.length;
			Icon icon = isKnown ? icons[modelIdx] : null;
			Component c = base.getTableCellRendererComponent(table, null != icon ? "" : value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				JLabel label = (JLabel) c;
				label.setIcon(icon);
				label.setToolTipText(isKnown ? toolTips[modelIdx] : null);
			}
			return c;
		}
	}
}
