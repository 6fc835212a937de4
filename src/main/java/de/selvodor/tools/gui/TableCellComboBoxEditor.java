package de.selvodor.tools.gui;

import de.selvodor.tools.Messages;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor choosing from a TableCellComboBoxRenderer; a choice ends the editing. The value is the
 * chosen item's value.
 */
public abstract class TableCellComboBoxEditor extends AbstractCellEditor implements TableCellEditor, ItemListener {

	private static final long serialVersionUID = 1L;

	/** The combo box of the cell being edited. */
	protected TableCellComboBoxRenderer comboBox = null;

	protected final Messages messages;

	public TableCellComboBoxEditor(Messages messages) {
		this.messages = messages;
	}

	/** A new combo box with the items to choose from; needed unless getTableCellEditorComponent is overridden. */
	protected TableCellComboBoxRenderer createRenderer() {
		throw new UnsupportedOperationException(getClass().getName() + " must override createRenderer()");
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		comboBox = createRenderer();
		comboBox.selectValue(value);
		comboBox.addItemListener(this);
		return comboBox;
	}

	@Override
	public Object getCellEditorValue() {
		Object selected = null == comboBox ? null : comboBox.getSelectedItem();
		if (selected instanceof TableCellComboBoxRenderer.TableCellComboBoxItem) {
			return ((TableCellComboBoxRenderer.TableCellComboBoxItem) selected).value;
		}
		return selected;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (ItemEvent.SELECTED == e.getStateChange()) {
			stopCellEditing();
		}
	}
}
