/*
 * Column count, headings and value classes all come from getColumns(), with each heading
 * translated through msg from its column's i18nKey; subclasses supply the columns and the cells.
 */
package de.selvodor.tools.gui;

import de.selvodor.tools.Messages;
import de.selvodor.tools.log.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * Table model whose columns are described by TableColumnModels (i18n headings, value classes).
 */
public abstract class TableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	protected final Logger logger = Logger.getLogger(getClass());

	protected final Messages msg;

	public TableModel(Messages msg) {
		this.msg = msg;
	}

	public abstract TableColumnModel[] getColumns();

	@Override
	public int getColumnCount() {
		return getColumns().length;
	}

	@Override
	public String getColumnName(int column) {
		// The index is a model index into getColumns().
		return msg.getText(getColumns()[column].i18nKey);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return getColumns()[column].clazz;
	}
}
