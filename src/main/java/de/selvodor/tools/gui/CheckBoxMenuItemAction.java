package de.selvodor.tools.gui;

import de.selvodor.tools.ResourceFinder;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

/**
 * An on/off action, shown as a check box menu item (ApplicationMainWindow.createActionItem); its state is the
 * action's SELECTED_KEY value, kept in step with the item by Swing.
 */
public class CheckBoxMenuItemAction extends PedAction {

	private static final long serialVersionUID = 1L;

	public CheckBoxMenuItemAction(boolean isOn, String messageKeyPrefix, ApplicationMainWindow parent,
			ResourceFinder.Folder folder) {
		super(messageKeyPrefix, parent, folder, false);
		setOn(isOn);
	}

	public boolean isOn() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	/** Sets the state; items showing the action follow. */
	public void setOn(boolean isOn) {
		putValue(SELECTED_KEY, Boolean.valueOf(isOn));
	}

	/**
	 * A check box item of this action has already switched the state; any other source (e.g. a call in code)
	 * toggles it here.
	 */
	@Override
	public void securedActionPerformed(ActionEvent ae) {
		Object source = null == ae ? null : ae.getSource();
		if (!(source instanceof AbstractButton && ((AbstractButton) source).getAction() == this)) {
			setOn(!isOn());
		}
	}
}
