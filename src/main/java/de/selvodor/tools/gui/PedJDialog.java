package de.selvodor.tools.gui;

import de.selvodor.tools.Messages;
import de.selvodor.tools.ResourceFinder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog of the main window: title panel, property elements in a grid, and OK/Cancel/help buttons.
 */
public abstract class PedJDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/** Class-path folder of the library's own icons (ResourceFinder.Folder.COMMON). */
	static final String COMMON_RESOURCES_PATH = "de/selvodor/tools/resources";

	/** Left indentation per nesting level of property elements, in pixels. */
	private static final int INDENT = 20;

	final ApplicationMainWindow mainWindow;

	private final JButton buttonOk;
	private final JButton buttonCancel;
	private JButton buttonHelp = null;
	private String helpKey = null;
	private final List<JButton> extraButtons = new ArrayList<JButton>();
	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	private int optionType = JOptionPane.DEFAULT_OPTION;
	/** The Wizard shows its own Back/Next/Finish buttons instead of OK. */
	boolean isOkButtonShown = true;

	private PropertyElement[] propertyElements = new PropertyElement[0];

	private JComponent titlePanel = null;
	private JLabel titleLabel = null;

	private boolean wasAccepted = false;
	private boolean isLayoutFinished = false;

	public PedJDialog(ApplicationMainWindow mainWindow, Frame owner) {
		this(mainWindow, (Window) owner);
	}

	/** Owner may be the main window or another dialog (for message boxes opened from a dialog). */
	PedJDialog(ApplicationMainWindow mainWindow, Window owner) {
		super(owner, ModalityType.APPLICATION_MODAL);
		this.mainWindow = mainWindow;
		getContentPane().setLayout(new BorderLayout());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		buttonOk = createDialogButton("Button.Ok", "OK");
		buttonCancel = createDialogButton("Button.Cancel", "Cancel");
	}

	// ------------------------------------------------------------------------

	/**
	 * Shows the dialog modally; the main window knows it waits for this dialog until it is closed.
	 */
	public void enterDialog() {
		if (!isLayoutFinished) {
			finishLayout();
		}
		wasAccepted = false;
		mainWindow.setWaitingForModal(this, true);
		try {
			setVisible(true);
		} finally {
			mainWindow.setWaitingForModal(this, false);
		}
	}

	/** Closes the dialog; enterDialog() then returns. */
	public void leaveDialog() {
		setVisible(false);
		dispose();
	}

	/** Takes the values of the fields and closes the dialog as accepted. */
	public void onOk() {
		readUIFieldsIntoProperties();
		wasAccepted = true;
		leaveDialog();
	}

	private void onCancel() {
		wasAccepted = false;
		leaveDialog();
	}

	private void onHelp() {
		PedAction help = mainWindow.helpAction;
		if (null != help) {
			help.actionPerformed(new ActionEvent(buttonHelp, ActionEvent.ACTION_PERFORMED, helpKey));
		}
	}

	public boolean wasAcceptedDialogChanges() {
		return wasAccepted;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == buttonOk) {
			onOk();
		} else if (source == buttonCancel) {
			onCancel();
		} else if (null != buttonHelp && source == buttonHelp) {
			onHelp();
		}
	}

	// ------------------------------------------------------------------------

	/** Copies the values of the UI fields into the dialog's data; called by onOk(). */
	public void readUIFieldsIntoProperties() {
	}

	/** Copies the dialog's data into the UI fields. */
	public void updateUIFieldsBasedOnProperties() {
	}

	// ------------------------------------------------------------------------

	/**
	 * JOptionPane option type: OK_CANCEL_OPTION and YES_NO_CANCEL_OPTION show OK and Cancel, any other
	 * (DEFAULT_OPTION, and OK_OPTION which some callers pass) shows OK only. Takes effect in finishLayout().
	 */
	public void setOptionType(int optionType) {
		this.optionType = optionType;
	}

	private boolean isCancelButtonShown() {
		return JOptionPane.OK_CANCEL_OPTION == optionType || JOptionPane.YES_NO_CANCEL_OPTION == optionType;
	}

	/** Adds a button left of OK/Cancel; the caller listens to it. */
	public void addButton(JButton button) {
		extraButtons.add(button);
	}

	/** Adds a help button that opens the application's help (the main window's help action). */
	public void addHelpButton(String helpKey) {
		this.helpKey = helpKey;
		if (null == buttonHelp) {
			buttonHelp = createDialogButton("Button.Help", "Help");
		}
		buttonHelp.setEnabled(null != mainWindow.helpAction);
	}

	public JButton getButtonOk() {
		return buttonOk;
	}

	public JButton getButtonCancel() {
		return buttonCancel;
	}

	public JPanel getButtonPanel() {
		return buttonPanel;
	}

	public void setDefaultButton(JButton button) {
		getRootPane().setDefaultButton(button);
	}

	/** A button labelled from key + ".Text" (else the fallback), with optional mnemonic and tool tip. */
	JButton createDialogButton(String key, String fallbackText) {
		Messages messages = getMessages();
		JButton button = new JButton(messages.getString(key + ".Text", fallbackText, null));
		if (messages.hasKey(key + ".Mnemonic")) {
			String mnemonic = messages.getString(key + ".Mnemonic");
			if (!mnemonic.isEmpty()) {
				button.setMnemonic(KeyEvent.getExtendedKeyCodeForChar(mnemonic.charAt(0)));
			}
		}
		if (messages.hasKey(key + ".ToolTip")) {
			button.setToolTipText(messages.getShortDescription(key));
		}
		button.addActionListener(this);
		return button;
	}

	// ------------------------------------------------------------------------

	/** A title panel above the content, showing the heading (line breaks kept). */
	public void setTitlePanel(String heading) {
		JLabel label = new JLabel(toLabelText(heading));
		Font font = label.getFont();
		label.setFont(font.deriveFont(Font.BOLD, font.getSize2D() + 2f));
		setTitleComponent(label);
		titleLabel = label;
	}

	/** Puts the given panel in the title area above the content. */
	public void addTitlePanel(JPanel panel) {
		setTitleComponent(panel);
		titleLabel = null;
	}

	private void setTitleComponent(JComponent content) {
		JPanel component = new JPanel(new BorderLayout());
		component.add(content, BorderLayout.CENTER);
		component.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
		if (null != titlePanel) {
			getContentPane().remove(titlePanel);
		}
		titlePanel = component;
		getContentPane().add(component, BorderLayout.NORTH);
	}

	/** The label of the title panel, or null when setTitlePanel was not called. */
	public JLabel getTitleLabel() {
		return titleLabel;
	}

	/** A new empty panel with the dialog's margins; the caller adds it where it belongs. */
	public JPanel createMainPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		return panel;
	}

	public void setPropertyElements(PropertyElement[] elements) {
		propertyElements = null == elements ? new PropertyElement[0] : elements;
	}

	public PropertyElement[] getAllPropertyElements() {
		return propertyElements;
	}

	/**
	 * Adds a row per property element to a panel with GridBagLayout: label (text, optional icon and tool tip)
	 * and component; an element without component is a bold heading; children follow indented.
	 */
	public void addAllPropertyElementsTo(JPanel panel, GridBagConstraints gbc) {
		for (PropertyElement element : propertyElements) {
			addPropertyElementTo(mainWindow, panel, element, gbc, 0);
		}
	}

	/** Adds the rows of one property element (and its children) at the given nesting depth. */
	static void addPropertyElementTo(ApplicationMainWindow mainWindow, JPanel panel, PropertyElement element,
			GridBagConstraints gbc, int depth) {
		Messages messages = mainWindow.getMessages();
		JLabel label = new JLabel(messages.getText(element.i18nKey));
		String toolTip = messages.hasKey(element.i18nKey + ".ToolTip") ? messages.getShortDescription(element.i18nKey) : null;
		label.setToolTipText(toolTip);
		Icon icon = findIcon(mainWindow, element.imageKey, element.imageFolder);
		if (null != icon) {
			label.setIcon(icon);
		}
		Insets insets = null == gbc.insets ? new Insets(0, 0, 0, 0) : gbc.insets;
		GridBagConstraints labelConstraints = (GridBagConstraints) gbc.clone();
		labelConstraints.insets = new Insets(insets.top + 2, insets.left + INDENT * depth, insets.bottom + 2, insets.right + 10);
		if (null == element.component) {
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			labelConstraints.insets.top += 6;
			labelConstraints.gridwidth = GridBagConstraints.REMAINDER;
			panel.add(label, labelConstraints);
		} else {
			labelConstraints.gridwidth = 1;
			label.setLabelFor(element.component);
			panel.add(label, labelConstraints);
			if (null != toolTip && null == element.component.getToolTipText()) {
				element.component.setToolTipText(toolTip);
			}
			GridBagConstraints componentConstraints = (GridBagConstraints) gbc.clone();
			componentConstraints.insets = new Insets(insets.top + 2, insets.left, insets.bottom + 2, insets.right);
			componentConstraints.gridwidth = GridBagConstraints.REMAINDER;
			panel.add(element.component, componentConstraints);
		}
		if (null != element.children) {
			for (PropertyElement child : element.children) {
				addPropertyElementTo(mainWindow, panel, child, gbc, depth + 1);
			}
		}
	}

	/** Builds the button row, packs the dialog and places it over its owner. */
	public void finishLayout() {
		buttonPanel.removeAll();
		for (JButton button : extraButtons) {
			buttonPanel.add(button);
		}
		if (isOkButtonShown) {
			buttonPanel.add(buttonOk);
		}
		if (isCancelButtonShown()) {
			buttonPanel.add(buttonCancel);
		} else if (isOkButtonShown && null == getRootPane().getDefaultButton()) {
			// A message with only OK is closed with Enter.
			getRootPane().setDefaultButton(buttonOk);
		}
		if (null != buttonHelp) {
			buttonPanel.add(buttonHelp);
		}
		if (buttonPanel.getParent() != getContentPane()) {
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		}
		pack();
		setLocationRelativeTo(getOwner());
		isLayoutFinished = true;
	}

	// ------------------------------------------------------------------------

	public Messages getMessages() {
		return mainWindow.getMessages();
	}

	/** The icon key + ".png" in the folder, or null (no key, no folder or no such file). */
	static Icon findIcon(ApplicationMainWindow mainWindow, String key, ResourceFinder.Folder folder) {
		if (null == key || null == folder) {
			return null;
		}
		ResourceFinder appResources = null;
		if (ResourceFinder.Folder.APP == folder && null != mainWindow && null != mainWindow.getApplicationEnvironment()) {
			appResources = mainWindow.getApplicationEnvironment().resources();
		}
		return findIcon(appResources, key, folder);
	}

	/** As above, with the application's resources given directly (null: APP icons are not found). */
	static Icon findIcon(ResourceFinder appResources, String key, ResourceFinder.Folder folder) {
		if (null == key || null == folder) {
			return null;
		}
		ResourceFinder finder = ResourceFinder.Folder.APP == folder ? appResources : new ResourceFinder(COMMON_RESOURCES_PATH);
		URL url = null == finder ? null : finder.getURLToResource(key + ".png");
		return null == url ? null : new ImageIcon(url);
	}

	/** Label text that keeps line breaks (as HTML when there are any). */
	static String toLabelText(String text) {
		if (null == text || text.indexOf('\n') < 0) {
			return text;
		}
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html>" + escaped.replace("\n", "<br>") + "</html>";
	}
}
