package de.selvodor.tools.gui;

import de.selvodor.tools.ResourceFinder;

import javax.swing.JMenu;

/**
 * A menu labelled from the bundle; it keeps its message key prefix so that a switch of the locale relabels it.
 */
public class PedJMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	/** Label from i18nKey + ".Text", mnemonic and tool tip from the optional ".Mnemonic" and ".ToolTip". */
	final String i18nKey;
	/** Folder of the optional icon i18nKey + ".png"; null for none. */
	final ResourceFinder.Folder folder;

	PedJMenu(String i18nKey, ResourceFinder.Folder folder) {
		this.i18nKey = i18nKey;
		this.folder = folder;
	}
}
