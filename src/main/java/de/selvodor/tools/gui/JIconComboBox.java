package de.selvodor.tools.gui;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Combo box whose items can be shown with a label and an icon of their own (else as their text).
 */
public class JIconComboBox<T> extends JComboBox<T> {

	private static final long serialVersionUID = 1L;

	private final Map<Object, String> labels = new HashMap<Object, String>();
	private final Map<Object, Icon> icons = new HashMap<Object, Icon>();

	public JIconComboBox() {
		setRenderer(new ItemRenderer());
	}

	/** Shows the item with this label (null: its text) and icon (null: none); for ApplicationMainWindow.createComboBox. */
	void setItemLabelAndIcon(T item, String label, Icon icon) {
		if (null == label) {
			labels.remove(item);
		} else {
			labels.put(item, label);
		}
		if (null == icon) {
			icons.remove(item);
		} else {
			icons.put(item, icon);
		}
		repaint();
	}

	private class ItemRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			Object shown = value instanceof Icon ? "" : labels.containsKey(value) ? labels.get(value) : value;
			JLabel label = (JLabel) super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			label.setIcon(value instanceof Icon ? (Icon) value : icons.get(value));
			return label;
		}
	}
}
