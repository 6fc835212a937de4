package de.selvodor.tools.gui;

import de.selvodor.tools.ResourceFinder;

/**
 * Description of a table column: heading key, value class, width hint and optional heading icon.
 */
public class TableColumnModel {

	/** Heading from i18nKey + ".Text", tool tip from i18nKey + ".ToolTip" (optional). */
	public final String i18nKey;
	/** Class of the column's values; chooses renderer and editor. */
	public final Class<?> clazz;
	/** Width in characters used while the table has no rows to measure. */
	final int width;
	/** The heading shows the icon imageKey + ".png" from imageFolder instead of its text when it exists. */
	final String imageKey;
	final ResourceFinder.Folder imageFolder;

	public TableColumnModel(String i18nKey, Class<?> clazz, int width) {
		this(i18nKey, clazz, width, null, null);
	}

	public TableColumnModel(String i18nKey, Class<?> clazz, int width, String imageKey, ResourceFinder.Folder imageFolder) {
		this.i18nKey = i18nKey;
		this.clazz = clazz;
		this.width = width;
		this.imageKey = imageKey;
		this.imageFolder = imageFolder;
	}
}
