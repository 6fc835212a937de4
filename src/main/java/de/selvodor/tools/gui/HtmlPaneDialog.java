package de.selvodor.tools.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Modal dialog showing an HTML document in a scrolling, read-only editor pane; links to anchors ("#name") of the
 * document scroll to them.
 */
public class HtmlPaneDialog extends PedJDialog {

	private static final long serialVersionUID = 1L;

	private final JEditorPane editorPane;
	/** Anchor to scroll to when the dialog opens; null: the top. */
	private String reference = null;

	public HtmlPaneDialog(ApplicationMainWindow mainWindow, String title, String html) {
		super(mainWindow, mainWindow);
		setTitle(title);

		editorPane = new JEditorPane();
		editorPane.setEditable(false);
		editorPane.setContentType("text/html");
		// The look and feel's font rather than the HTML kit's default serif font.
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		editorPane.setText(null == html ? "" : html);
		editorPane.setCaretPosition(0);
		editorPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
					String description = e.getDescription();
					if (null != description && description.startsWith("#")) {
						editorPane.scrollToReference(description.substring(1));
					}
				}
			}
		});

		JScrollPane scrollPane = new JScrollPane(editorPane);
		// 800 wide and as high as the document needs at that width, at most 600 (both within 4/5 of the screen).
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int width = Math.min(800, screen.width * 4 / 5);
		editorPane.setSize(width - 30, Short.MAX_VALUE);
		int height = Math.max(150, Math.min(editorPane.getPreferredSize().height + 30, Math.min(600, screen.height * 4 / 5)));
		scrollPane.setPreferredSize(new Dimension(width, height));
		add(scrollPane, BorderLayout.CENTER);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				final String ref = reference;
				if (null != ref) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							editorPane.scrollToReference(ref);
						}
					});
				}
			}
		});

		setResizable(true);
		setOptionType(JOptionPane.DEFAULT_OPTION);
		finishLayout();
	}

	/** The anchor to show when the dialog opens (e.g. the help key of a dialog's help button). */
	void setReference(String reference) {
		this.reference = reference;
	}
}
