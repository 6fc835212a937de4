/*
 * Shows the game properties in a dialog and hands all fields and the players table to a
 * NewGameSelectionPaneller. With modifyable true the dialog offers OK/Cancel; otherwise it offers
 * only the default button and the paneller disables its controls. After layout the constructor
 * copies the paneller's model into the controls. The update and read methods and the getters only
 * forward to the paneller.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.GameProperties;
import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.PedJDialog;
import de.selvodor.tools.gui.PropertyElement;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;

public class NewGameSelectionDialog extends PedJDialog
{
	private static final long serialVersionUID = 1L;
	
	private NewGameSelectionPaneller paneller;
	
	/***************************************************************************
	 * CONSTRUCTOR
	 */
	
	protected NewGameSelectionDialog(ApplicationMainWindow mainWindow, boolean modifyable)
	{
		super(mainWindow, mainWindow);
		
		Messages messages = getMessages();
		
		setTitle(messages.getString("Action.ViewGameProperties.Text"));
		
		// The paneller registers its property elements on this dialog and builds its panel through
		// createMainPanel, so it has to exist before its panel is added below.
		paneller = new NewGameSelectionPaneller(this,modifyable);
		
		setResizable(false);
		
		setTitlePanel(messages.getString("GamePropertiesWindow.Heading"));
		add(paneller.mainPanel, BorderLayout.CENTER);
		
		if(modifyable)
			setOptionType(JOptionPane.OK_CANCEL_OPTION);
		else
			setOptionType(JOptionPane.DEFAULT_OPTION);
		
		finishLayout();
		
		// The controls are filled first and disabled afterwards, so read-only mode still shows the
		// current values.
		updateUIFieldsBasedOnProperties();
		
		paneller.updateEditable(modifyable);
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
	 * GETTER
	 */
	public GameProperties getModel()
	{
		return paneller.getModel();
	}
	
	public PropertyElement[] getTableProperties()
	{
		return paneller.getTableProperties();
	}
	
	public PlayersSelectionTableModel getTableModel()
	{
		return paneller.getTableModel();
	}
}
