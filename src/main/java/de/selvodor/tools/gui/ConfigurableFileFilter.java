package de.selvodor.tools.gui;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for a set of file name extensions with a description.
 */
public class ConfigurableFileFilter extends FileFilter {

	private String[] allowedExtensions = new String[0];
	private String description = "";

	public ConfigurableFileFilter() {
	}

	/** The extensions (without dot, case is ignored); the first is the one added by correctExtensionOfSelectedFile. */
	public void setAllowedExtensions(String[] extensions) {
		if (null == extensions) {
			allowedExtensions = new String[0];
		} else {
			allowedExtensions = new String[extensions.length];
			for (int i = 0; i < extensions.length; i++) {
				String e = null == extensions[i] ? "" : extensions[i].trim();
				while (e.startsWith(".")) {
					e = e.substring(1);
				}
				allowedExtensions[i] = e.toLowerCase(Locale.ROOT);
			}
		}
	}

	public void setDescription(String description) {
		this.description = null == description ? "" : description;
	}

	/** Directories, and files with one of the extensions (all files when no extension is set). */
	@Override
	public boolean accept(File f) {
		if (null == f) {
			return false;
		}
		if (f.isDirectory()) {
			return true;
		}
		return hasAllowedExtension(f.getName());
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * The file as chosen, or with the first extension appended when its name has none of the allowed ones (a chooser
	 * returns the name as typed by the user). Null stays null.
	 */
	public File correctExtensionOfSelectedFile(File file) {
		if (null == file || 0 == allowedExtensions.length || hasAllowedExtension(file.getName())) {
			return file;
		}
		String name = file.getName();
		while (name.endsWith(".")) {
			name = name.substring(0, name.length() - 1);
		}
		return new File(file.getParentFile(), name + "." + allowedExtensions[0]);
	}

	private boolean hasAllowedExtension(String fileName) {
		if (0 == allowedExtensions.length) {
			return true;
		}
		String lower = fileName.toLowerCase(Locale.ROOT);
		for (String extension : allowedExtensions) {
			if (lower.endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}
}
