/*
 * Two-page wizard for starting a game: a game type page, then the game properties page. It stores
 * the editability flag before it creates the pages, because the properties page reads it in its
 * constructor. It starts on the game type page. onNext refuses to leave the properties page while
 * the model has no human player and shows an info dialog instead; every other step goes through to
 * the base wizard.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.GameProperties;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.Wizard;

public class NewGameSelectionWizard extends Wizard
{
	private static final long serialVersionUID = 1L;
	
	/* GETTER */
	public final boolean isEditable;
	
	/* CONTROLS AND PANELS */
	
	private NewGameSelectionPanelGameType gameTypePanel;
	private NewGameSelectionPanelGameProps gamePropsPanel;
	
	/***************************************************************************
	 * CONSTRUCTION
	 */
	
	public NewGameSelectionWizard(ApplicationMainWindow window, String i18nTitleKey, boolean isEditable)
	{
		super(window, window, i18nTitleKey, "Help.Properties");
		
		// Must be assigned before the pages below are created, because
		// NewGameSelectionPanelGameProps reads it in its constructor.
		this.isEditable = isEditable;
		
		gameTypePanel = new NewGameSelectionPanelGameType(this);
		
		gamePropsPanel = new NewGameSelectionPanelGameProps(this);
		
		registerWizardPanel(gameTypePanel);
		registerWizardPanel(gamePropsPanel);
		
		// The wizard opens on the game type choice; the properties page is reached only through
		// that page's next id.
		setCurrentPanelId(gameTypePanel.getPanelId());
	}
	
	/***************************************************************************
	 * GETTER
	 */
	
	public GameProperties getModel()
	{
		return gamePropsPanel.getModel();
	}
	
	public boolean isTutorial()
	{
		return gameTypePanel.isTutorial();
	}
	
	/***************************************************************************
	 * PROTECTED
	 */
	
	@Override
	protected void onNext()
	{
		boolean allowed = true;
		
		// A game without any human player is not allowed
		if(NewGameSelectionPanelGameProps.ID.equals(this.getCurrentPanelId().getPanelId()))
		{
			// The check looks only at the model's current state; on any other page the move is
			// always allowed.
			if(!gamePropsPanel.getModel().isWithHumanPlayer())
				allowed = false;
		}
		
		if(allowed)
			super.onNext();
		else
			gamePropsPanel.paneller.getExceptionDialog().enterDialog();
	}
}
