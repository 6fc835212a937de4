/*
 * Wizard page with two radio buttons, tutorial or full game, in one button group, so at most one
 * can be selected. Every change of a button calls the inherited update. updateNavDescriptors turns
 * the selection into the next page id: finish for the tutorial, the game properties page for a
 * full game, and none while nothing is selected.
 */
package de.selvodor.empire.gui;

import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.Wizard;
import de.selvodor.tools.gui.WizardPanelDescriptor;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NewGameSelectionPanelGameType extends WizardPanelDescriptor implements ChangeListener
{
	public static final String ID = "GameType";
	
	/***************************************************************************
	 * MEMBERS 
	 */
	private final JRadioButton[] buttons;
	
	/***************************************************************************
	 * CONSTRUCTION
	 */
	public NewGameSelectionPanelGameType(Wizard wizard)
	{
		super(wizard);
		
		ApplicationMainWindow mainWindow = (ApplicationMainWindow) wizard.getParent();
		
		JPanel mainPanel = new JPanel();
		
		ButtonGroup buttonGroup = new ButtonGroup();
		
		// The order of these keys fixes the indexes: 0 is the tutorial and 1 is the full game,
		// which updateNavDescriptors and isTutorial both rely on.
		String[] titleKeys = { "GameProperties.Tutorial", "GameProperties.FullGame" };
		
		buttons = new JRadioButton[titleKeys.length];
		
		for(int i = 0; i < titleKeys.length; i++)
		{
			JRadioButton button = mainWindow.createRadioButton(new I18NStringWithFillIns(titleKeys[i], null, null));
			
			buttons[i] = button;
			
			// No button is selected at first, so the next id stays null until the player picks
			// one.
			buttonGroup.add(button);
			
			mainPanel.add(button);
			
			button.addChangeListener(this);
		}
		
		setPanelComponent(mainPanel);
		setPanelId(ID);
	}
	
	/***************************************************************************
	 * EVENT LISTENING
	 */
	
	@Override
	public void stateChanged(ChangeEvent e)
	{
		update();
	}
	
	/***************************************************************************
	 * BUSINESS LOGIC
	 */
	
	@Override
	protected void updateNavDescriptors()
	{
		// For example, choosing the full game sets the next id to the properties page, while the
		// tutorial skips that page and finishes at once.
		if(buttons[0].isSelected())
			setNextPanelId(FINISH_ID);
		else if(buttons[1].isSelected())
			setNextPanelId(NewGameSelectionPanelGameProps.ID);
		else
			setNextPanelId(null);
	}
	
	/***************************************************************************
	 * GETTER
	 */
	
	public boolean isTutorial()
	{
		// True only while the first, tutorial, button is selected.
		return buttons[0].isSelected();
	}
}
