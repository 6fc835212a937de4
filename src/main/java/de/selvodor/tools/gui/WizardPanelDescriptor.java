package de.selvodor.tools.gui;

import java.awt.Component;

/**
 * One page of a Wizard: its component, its id, and the ids of the pages before and after it.
 */
public abstract class WizardPanelDescriptor {

	/** Next id of the last page: Next there finishes the wizard. */
	public static final String FINISH_ID = "Wizard.Finish";

	private final Wizard wizard;

	private Component panelComponent = null;
	private String panelId = null;
	private String backPanelId = null;
	private String nextPanelId = null;

	public WizardPanelDescriptor(Wizard wizard) {
		this.wizard = wizard;
	}

	public String getPanelId() {
		return panelId;
	}

	public void setPanelId(String id) {
		panelId = id;
	}

	String getBackPanelId() {
		return backPanelId;
	}

	/** Id of the page Back leads to; null for none. */
	public void setBackPanelId(String id) {
		backPanelId = id;
	}

	String getNextPanelId() {
		return nextPanelId;
	}

	/** Id of the page Next leads to, FINISH_ID for the last page, null while there is none. */
	public void setNextPanelId(String id) {
		nextPanelId = id;
	}

	Component getPanelComponent() {
		return panelComponent;
	}

	public void setPanelComponent(Component component) {
		panelComponent = component;
	}

	/** Recomputes the next/back ids and the wizard's buttons, e.g. after the user changed a choice. */
	public void update() {
		updateNavDescriptors();
		wizard.updateButtons();
	}

	/** Hook: sets the next/back ids from the page's state. */
	protected void updateNavDescriptors() {
	}

	/** Hook: copies the page's data into its fields. */
	public void updateUIFieldsBasedOnProperties() {
	}

	/** Hook: copies the page's fields into its data. */
	public void readUIFieldsIntoProperties() {
	}
}
