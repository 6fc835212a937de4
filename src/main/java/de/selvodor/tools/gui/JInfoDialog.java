package de.selvodor.tools.gui;

import de.selvodor.tools.ResourceFinder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Modal message dialog like JOptionPane's: message with the icon of its message type or an image of its own.
 */
public class JInfoDialog extends PedJDialog {

	private static final long serialVersionUID = 1L;

	/** Longer message lines are wrapped at about this many characters. */
	private static final int WRAP_COLUMNS = 60;

	private String message = null;
	private int messageType = JOptionPane.PLAIN_MESSAGE;
	private Icon image = null;

	private JLabel iconLabel = null;
	private JTextArea messageArea = null;

	/** Empty dialog: the subclass sets title, option pane parameters and option type, then calls finishLayout(). */
	public JInfoDialog(ApplicationMainWindow mainWindow) {
		super(mainWindow, mainWindow);
	}

	/** Complete message box over the main window, ready for enterDialog(). */
	public JInfoDialog(ApplicationMainWindow mainWindow, String title, String message, int optionType) {
		super(mainWindow, mainWindow);
		init(title, message, optionType);
	}

	/** Complete message box over another dialog, ready for enterDialog(). */
	public JInfoDialog(PedJDialog parentDialog, String title, String message, int optionType) {
		super(parentDialog.mainWindow, parentDialog);
		init(title, message, optionType);
	}

	private void init(String title, String message, int optionType) {
		setTitle(title);
		setOptionPaneParams(message, JOptionPane.INFORMATION_MESSAGE);
		setOptionType(optionType);
		finishLayout();
		setResizable(false);
	}

	/** Message and JOptionPane message type (which gives the icon). */
	public void setOptionPaneParams(String message, int messageType) {
		setOptionPaneParams(message, messageType, null, null);
	}

	/** As above, with an image imageKey + ".png" from imageFolder instead of the type's icon when it exists. */
	public void setOptionPaneParams(String message, int messageType, String imageKey, ResourceFinder.Folder imageFolder) {
		this.message = message;
		this.messageType = messageType;
		this.image = findIcon(mainWindow, imageKey, imageFolder);
	}

	/**
	 * Puts the icon left and the message in the centre (unless the subclass has put its own component there),
	 * then lays out as every dialog.
	 */
	@Override
	public void finishLayout() {
		Container contentPane = getContentPane();
		LayoutManager layout = contentPane.getLayout();
		BorderLayout borderLayout = layout instanceof BorderLayout ? (BorderLayout) layout : null;
		Icon icon = null != image ? image : getMessageTypeIcon(messageType);
		if (null == iconLabel && null != icon && null != borderLayout
				&& null == borderLayout.getLayoutComponent(BorderLayout.WEST)) {
			iconLabel = new JLabel(icon);
			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
			contentPane.add(iconLabel, BorderLayout.WEST);
		}
		if (null == messageArea && null != message && null != borderLayout
				&& null == borderLayout.getLayoutComponent(BorderLayout.CENTER)) {
			messageArea = createMessageArea(message);
			contentPane.add(messageArea, BorderLayout.CENTER);
		}
		super.finishLayout();
	}

	private static Icon getMessageTypeIcon(int messageType) {
		switch (messageType) {
		case JOptionPane.ERROR_MESSAGE:
			return UIManager.getIcon("OptionPane.errorIcon");
		case JOptionPane.INFORMATION_MESSAGE:
			return UIManager.getIcon("OptionPane.informationIcon");
		case JOptionPane.WARNING_MESSAGE:
			return UIManager.getIcon("OptionPane.warningIcon");
		case JOptionPane.QUESTION_MESSAGE:
			return UIManager.getIcon("OptionPane.questionIcon");
		default:
			return null;
		}
	}

	private static JTextArea createMessageArea(String message) {
		JTextArea area = new JTextArea(message);
		GUIAlgorithms.modifyToLabelLAF(area);
		area.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		int longestLine = 0;
		for (String line : message.split("\n", -1)) {
			longestLine = Math.max(longestLine, line.length());
		}
		if (longestLine > WRAP_COLUMNS) {
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			// A wrapping text area takes its width as preferred width and knows its height only once it has one.
			FontMetrics fm = area.getFontMetrics(area.getFont());
			Insets insets = area.getInsets();
			area.setSize(WRAP_COLUMNS * fm.charWidth('n') + insets.left + insets.right, Short.MAX_VALUE);
		}
		return area;
	}
}
