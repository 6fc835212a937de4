/*
 * Combo-box table cell editor for handicap values. It only overrides the renderer factory, so its
 * list shows the same handicap entries that PlayerHandicapRenderer builds.
 */
package de.selvodor.empire.gui;

import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.TableCellComboBoxEditor;
import de.selvodor.tools.gui.TableCellComboBoxRenderer;

/**
 * Editor for player handicap.
 * Just used for re-use of PlayerHandicapRenderer.  
 */
public class PlayerHandicapEditor extends TableCellComboBoxEditor {
	private static final long serialVersionUID = 1L;

	public PlayerHandicapEditor(Messages messages) {
		super(messages);
	}

	/** @see de.selvodor.tools.gui.TableCellComboBoxEditor#createRenderer() */
	@Override protected TableCellComboBoxRenderer createRenderer() {
		// Called by the base editor and given the messages it received in the constructor.
		return new PlayerHandicapRenderer(messages);
	}

}
