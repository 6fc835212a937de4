/*
 * Wizard page that embeds a NewGameSelectionPaneller with the full game settings. It is reached
 * back from the game type page and leads straight to finish.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.GameProperties;
import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.Wizard;
import de.selvodor.tools.gui.WizardPanelDescriptor;

public class NewGameSelectionPanelGameProps extends WizardPanelDescriptor
{
	public static final String ID = "GameProps";
	
	final NewGameSelectionPaneller paneller;
	
	/***************************************************************************
	 * CONSTRUCTOR
	 */

	public NewGameSelectionPanelGameProps(Wizard wizard)
	{
		super(wizard);

		Messages messages = wizard.getMessages();
		
		// Always built as modifyable, so the model copy starts with no name and an empty
		// timestamp; read-only mode is applied separately below.
		paneller = new NewGameSelectionPaneller(wizard,true);
		
		wizard.setTitlePanel(messages.getString("GamePropertiesWindow.Heading"));
		updateUIFieldsBasedOnProperties();
		
		NewGameSelectionWizard wiz = (NewGameSelectionWizard) wizard;
		// Reads isEditable in this constructor, so the wizard must assign that field before it
		// creates this page.
		paneller.updateEditable(wiz.isEditable);

		setPanelComponent(paneller.mainPanel);
		setPanelId(ID);
		setBackPanelId(NewGameSelectionPanelGameType.ID);
		setNextPanelId(FINISH_ID);
	}

	/***************************************************************************
	 * BUSINESS LOGIC
	 */
	
	@Override
	public void updateUIFieldsBasedOnProperties()
	{
		paneller.updateUIFieldsBasedOnProperties();
	}
	
	@Override
	public void readUIFieldsIntoProperties()
	{
		paneller.readUIFieldsIntoProperties();
	}
	
	/***************************************************************************
	 * EXTERNAL USE
	 */
	
	public GameProperties getModel()
	{
		return paneller.getModel();
	}
}
