/*
 * Builds the dialog in which the player enters or confirms a nickname for a unit or city, either
 * on its own or as a production message for the city that made it. The constructor picks title and
 * heading from whether a city was given and whether the commandable is a Unit. It prefills the
 * single name field and stacks the template label above it. With a city, an extra production
 * button replaces OK/Cancel; pressing it sets a flag and then runs onOk. Callers read the text
 * through getName and check wasProductionButtonPressed.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.Commandable;
import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.Unit;
import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.PedJDialog;
import de.selvodor.tools.gui.PropertyElement;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NamingDialog extends PedJDialog
{
	private static final long serialVersionUID = 1L;
	
	/* CONTROLS AND PANELS */
	
	protected final EmpireMainWindow empWindow;
	
	private JTextField nameField = new JTextField("Insert name");
	
	private JLabel templateLabel;
	
	private JButton productionButton = null;
	/**
	 * Set only in actionPerformed when the production button fired, so it stays false whenever no
	 * city was given and no production button exists.
	 */
	private boolean wasProductionButtonPressed = false;
	
	/* OWN DATA */
	
	private final FieldCity producingCity;
	private final Commandable commandable;
	
	/***************************************************************************
	 * CONSTRUCTION
	 */
	
	public NamingDialog(ApplicationMainWindow mainWindow, Commandable commandable, FieldCity city, String productionButtonKey)
	{
		super(mainWindow, mainWindow);
		
		empWindow = (EmpireMainWindow) mainWindow;
		
		this.commandable = commandable;
		this.producingCity = city;
		
		Messages messages = getMessages();
		
		// With no city, a Unit gets the unit title and any other commandable gets the city title;
		// with a city, the production message title is used whatever the commandable is.
		setTitle(messages.getString(null == city ? (commandable instanceof Unit ? "Game.Naming.Unit.Title" : "Game.Naming.City.Title") : "Game.Naming.ProductionMessage.Title"));
		
		templateLabel = OrderSafetyQuestionDialog.createLabelForCommandable(mainWindow, commandable);
		
		String heading;
		
		// The template label text is the only fill-in for plain naming; the production message
		// also gets the city name as a second fill-in.
		if(null == city)
			heading = messages.getText(commandable instanceof Unit ? "Game.Naming.Unit" : "Game.Naming.City", null, new String[] { templateLabel.getText() });
		else
			heading = messages.getText("Game.Naming.ProductionMessage", null, new Object[] { templateLabel.getText(), city.getName() });
		
		setTitlePanel(heading);
		
		String name;
		
		// A commandable that still needs a nickname starts with a suggestion; otherwise its
		// current nickname is shown, so reopening the dialog keeps the existing name.
		if(commandable.needsNickName())
			name = commandable.getNickNameSuggestion();
		else
			name = commandable.getNickName();
		
		nameField.setText(name);
		nameField.setColumns(15);
		
		setPropertyElements(new PropertyElement[]
		{
			new PropertyElement("Game.Naming.Name", nameField),
		});
		
		JPanel mainPanel = createMainPanel();
		
		/* PERSONALIZED CHOSER PANEL */
		
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		
		mainPanel.setLayout(layout);
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		
		layout.setConstraints(templateLabel, gbc);
		mainPanel.add(templateLabel);
		
		addAllPropertyElementsTo(mainPanel, gbc);
		
		add(mainPanel, BorderLayout.CENTER);
		
		int optionType = JOptionPane.OK_CANCEL_OPTION;
		
		// With a producing city, the production button replaces the default OK/Cancel buttons
		if(null != city)
		{
			optionType = JOptionPane.DEFAULT_OPTION;
			
			productionButton = mainWindow.createButton(productionButtonKey);
			
			addButton(productionButton);
			// Clicks reach actionPerformed below, which tells this button apart from the standard
			// buttons by comparing the event source.
			productionButton.addActionListener(this);
		}
		
		setOptionType(optionType);
		finishLayout();
		
		setResizable(false);
	}
	
	/***************************************************************************
	 * BUSINESS LOGIC
	 */
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The base class handles its own buttons first; the production button is recognised only
		// by identity with the stored field.
		super.actionPerformed(e);
		
		if(e.getSource() == productionButton)
		{
			wasProductionButtonPressed = true;
			
			// The flag is set before onOk runs, so whatever onOk triggers already sees the
			// production choice.
			onOk();
		}
	}
	
	public boolean wasProductionButtonPressed()
	{
		return wasProductionButtonPressed;
	}
	
	/***************************************************************************
	 * GETTER
	 */
	
	@Override
	public String getName()
	{
		// Overrides Component.getName, so this returns the typed nickname rather than the Swing
		// component name.
		return nameField.getText();
	}
	
	public Commandable getCommandable()
	{
		return commandable;
	}
	
	public FieldCity getProducingCity()
	{
		return producingCity;
	}
}
