package de.selvodor.tools.gui;

import de.selvodor.tools.Messages;
import de.selvodor.tools.log.Logger;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog of registered pages shown one at a time, with Back, Next, Finish, Cancel and help buttons.
 */
public abstract class Wizard extends PedJDialog {

	private static final long serialVersionUID = 1L;

	private final Logger logger = Logger.getLogger(getClass());

	private final Map<String, WizardPanelDescriptor> panels = new LinkedHashMap<String, WizardPanelDescriptor>();
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cardPanel = new JPanel(cardLayout);

	private final JButton buttonBack;
	private final JButton buttonNext;
	private final JButton buttonFinish;

	private WizardPanelDescriptor currentPanel = null;

	/** The title key is resolved with getText; a title without such a key is shown as it is. */
	public Wizard(ApplicationMainWindow mainWindow, Frame owner, String i18nTitleKey, String helpKey) {
		super(mainWindow, owner);
		Messages messages = getMessages();
		setTitle(null != i18nTitleKey && messages.hasKey(i18nTitleKey + ".Text") ? messages.getText(i18nTitleKey) : i18nTitleKey);
		getContentPane().add(cardPanel, BorderLayout.CENTER);
		buttonBack = createDialogButton("Button.Back", "< Back");
		buttonNext = createDialogButton("Button.Next", "Next >");
		buttonFinish = createDialogButton("Button.Finish", "Finish");
		addButton(buttonBack);
		addButton(buttonNext);
		addButton(buttonFinish);
		isOkButtonShown = false;
		setOptionType(JOptionPane.OK_CANCEL_OPTION);
		if (null != helpKey) {
			addHelpButton(helpKey);
		}
		updateButtons();
	}

	public void registerWizardPanel(WizardPanelDescriptor panel) {
		Component component = panel.getPanelComponent();
		panels.put(panel.getPanelId(), panel);
		cardPanel.add(null == component ? new JPanel() : component, panel.getPanelId());
	}

	/** Shows the registered page with that id. */
	public void setCurrentPanelId(String panelId) {
		WizardPanelDescriptor panel = panels.get(panelId);
		if (null == panel) {
			logger.warn("No wizard page with id " + panelId);
			return;
		}
		currentPanel = panel;
		cardLayout.show(cardPanel, panelId);
		panel.update();
	}

	/** The page shown, null before the first setCurrentPanelId. */
	public WizardPanelDescriptor getCurrentPanelId() {
		return currentPanel;
	}

	/**
	 * Next or Finish pressed: goes to the current page's next page, or finishes the wizard (like OK) when that
	 * is FINISH_ID. A subclass may refuse by not calling super.onNext().
	 */
	protected void onNext() {
		if (null == currentPanel) {
			return;
		}
		String nextPanelId = currentPanel.getNextPanelId();
		if (WizardPanelDescriptor.FINISH_ID.equals(nextPanelId)) {
			onOk();
		} else if (null != nextPanelId) {
			setCurrentPanelId(nextPanelId);
		}
	}

	private void onBack() {
		if (null != currentPanel && null != currentPanel.getBackPanelId()) {
			setCurrentPanelId(currentPanel.getBackPanelId());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		Object source = e.getSource();
		if (source == buttonBack) {
			onBack();
		} else if (source == buttonNext || source == buttonFinish) {
			onNext();
		}
	}

	/** Enables Back/Next/Finish after the current page's ids. */
	void updateButtons() {
		String backPanelId = null == currentPanel ? null : currentPanel.getBackPanelId();
		String nextPanelId = null == currentPanel ? null : currentPanel.getNextPanelId();
		boolean isLastPage = WizardPanelDescriptor.FINISH_ID.equals(nextPanelId);
		buttonBack.setEnabled(null != backPanelId && panels.containsKey(backPanelId));
		buttonNext.setEnabled(null != nextPanelId && !isLastPage);
		buttonFinish.setEnabled(isLastPage);
		setDefaultButton(isLastPage ? buttonFinish : buttonNext);
	}

	/** Reads the fields of every page. */
	@Override
	public void readUIFieldsIntoProperties() {
		for (WizardPanelDescriptor panel : panels.values()) {
			panel.readUIFieldsIntoProperties();
		}
	}

	/** Fills the fields of every page. */
	@Override
	public void updateUIFieldsBasedOnProperties() {
		for (WizardPanelDescriptor panel : panels.values()) {
			panel.updateUIFieldsBasedOnProperties();
		}
	}
}
