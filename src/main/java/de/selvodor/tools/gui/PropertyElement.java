package de.selvodor.tools.gui;

import de.selvodor.tools.ResourceFinder;

import javax.swing.JComponent;

/**
 * One labelled row of a property dialog: i18n key of the label, editing component, optional children and icon.
 */
public class PropertyElement {

	/** Label from i18nKey + ".Text", tool tip from i18nKey + ".ToolTip" (optional). */
	final String i18nKey;
	/** The editing component; null for a section heading that only groups its children. */
	final JComponent component;
	/** Elements shown indented below this one; null when there are none. */
	final PropertyElement[] children;
	/** Icon shown with the label: the file imageKey + ".png" in imageFolder; null for none. */
	final String imageKey;
	final ResourceFinder.Folder imageFolder;

	public PropertyElement(String i18nKey, JComponent component) {
		this(i18nKey, component, null, null, null);
	}

	public PropertyElement(String i18nKey, JComponent component, PropertyElement[] children, String imageKey,
			ResourceFinder.Folder imageFolder) {
		this.i18nKey = i18nKey;
		this.component = component;
		this.children = children;
		this.imageKey = imageKey;
		this.imageFolder = imageFolder;
	}
}
