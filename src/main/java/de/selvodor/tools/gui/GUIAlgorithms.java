package de.selvodor.tools.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Small helpers for Swing components.
 */
public final class GUIAlgorithms {

	private GUIAlgorithms() {
	}

	/** Makes a text area look and behave like a label (read-only, no focus, label font and colours) but keep line breaks. */
	public static void modifyToLabelLAF(JTextArea textArea) {
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setHighlighter(null);
		textArea.setOpaque(false);
		textArea.setBorder(BorderFactory.createEmptyBorder());
		Font font = UIManager.getFont("Label.font");
		if (null != font) {
			textArea.setFont(font);
		}
		Color foreground = UIManager.getColor("Label.foreground");
		if (null != foreground) {
			textArea.setForeground(foreground);
		}
		Color background = UIManager.getColor("Label.background");
		if (null != background) {
			textArea.setBackground(background);
		}
	}
}
