package de.selvodor.tools.gui;

import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.log.Logger;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action labelled from the bundle by its message key prefix (see ApplicationMainWindow.putValues).
 */
public abstract class PedAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private String messageKeyPrefix = null;
	private transient ApplicationMainWindow parent = null;
	private ResourceFinder.Folder folder = null;
	private boolean isStartingDialog = false;
	private transient Logger logger = Logger.getLogger(getClass());

	/**
	 * An action labelled from the bundle by the prefix; its icon is prefix + ".png" in the folder (null: none).
	 * isStartingDialog: the action opens a dialog, its label ends with "...".
	 */
	public PedAction(String messageKeyPrefix, ApplicationMainWindow parent, ResourceFinder.Folder folder,
			boolean isStartingDialog) {
		super();
		this.messageKeyPrefix = messageKeyPrefix;
		this.parent = parent;
		this.folder = folder;
		this.isStartingDialog = isStartingDialog;
		if (null != parent) {
			parent.putValues(this);
		}
	}

	/** An action with a fixed name (no message key prefix, unless set later with setMessageKeyPrefix). */
	public PedAction(String name) {
		super(name);
	}

	/**
	 * Sets prefix, parent and icon folder and takes mnemonic, accelerator, tool tip and icon from the bundle; a name
	 * given to the constructor is kept.
	 */
	public void setMessageKeyPrefix(String messageKeyPrefix, ApplicationMainWindow parent, ResourceFinder.Folder folder) {
		this.messageKeyPrefix = messageKeyPrefix;
		this.parent = parent;
		this.folder = folder;
		if (null != parent) {
			parent.putValues(this, null == getValue(NAME));
		}
	}

	public String getMessageKeyPrefix() {
		return messageKeyPrefix;
	}

	public ApplicationMainWindow getParent() {
		return parent;
	}

	ResourceFinder.Folder getFolder() {
		return folder;
	}

	/** Marks the action as opening a dialog; the label gets "..." when it is next taken from the bundle. */
	public void setStartingDialog(boolean isStartingDialog) {
		this.isStartingDialog = isStartingDialog;
	}

	boolean isStartingDialog() {
		return isStartingDialog;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/** Fill-ins for the %0..%9 markers of label and tool tip; null for none. */
	protected Object[] getI18NParams() {
		return null;
	}

	/** Whether the action is to be offered at all (e.g. a menu entry is created for it). */
	public boolean isToBeDefined() {
		return true;
	}

	/** Whether the action is enabled now; see updateEnabled(). */
	public boolean isToBeEnabled() {
		return true;
	}

	/** Enables or disables the action as isToBeEnabled() says. */
	public void updateEnabled() {
		setEnabled(isToBeEnabled());
	}

	/** Does the action's work; called by actionPerformed. */
	public abstract void securedActionPerformed(ActionEvent ae);

	/** Calls securedActionPerformed. */
	@Override
	public void actionPerformed(ActionEvent ae) {
		securedActionPerformed(ae);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + (null != messageKeyPrefix ? messageKeyPrefix : getValue(NAME)) + "]";
	}
}
