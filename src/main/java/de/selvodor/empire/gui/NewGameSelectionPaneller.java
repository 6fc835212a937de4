/*
 * Builds the panel shared by the properties dialog and the wizard page: world settings as property
 * elements, plus a players table. It works on a clone of the main window's game properties.
 * updateUIFieldsBasedOnProperties copies that model into the controls and
 * readUIFieldsIntoProperties copies it back. The modifyable flag clears the copy's name and
 * timestamp and is passed to the table model; updateEditable can later disable every control. The
 * constructor registers its property elements on the given dialog and also creates the dialog's
 * main panel, so it must run while that dialog is being built.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.PlayerHandicap;
import de.selvodor.empire.logic.PlayerType;
import de.selvodor.empire.logic.RulesComplexity;
import de.selvodor.tools.BorderMode;
import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayerColor;
import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.JIconComboBox;
import de.selvodor.tools.gui.JInfoDialog;
import de.selvodor.tools.gui.JSliderWithTextFieldPanel;
import de.selvodor.tools.gui.PedJDialog;
import de.selvodor.tools.gui.PlayerColorEditor;
import de.selvodor.tools.gui.PlayerColorRenderer;
import de.selvodor.tools.gui.PropertyElement;
import de.selvodor.tools.gui.TableColumnModel;
import de.selvodor.tools.gui.TableRowNumberRenderer;
import de.selvodor.tools.gui.TableStringRenderer;
import de.selvodor.tools.gui.TableTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class NewGameSelectionPaneller
{
	final JPanel mainPanel;
	final PedJDialog dialog;
	
	/* GUI */
	
	private final JIconComboBox<?> comboRulesComplexity;
	private final JIconComboBox<?> comboTopologyMode;
	private final JIconComboBox<?> comboBorderMode;
	private final JSliderWithTextFieldPanel sliderXsize;
	private final JSliderWithTextFieldPanel sliderYsize;
	private final JSliderWithTextFieldPanel sliderCityDensity;
	private final JSliderWithTextFieldPanel sliderLandDensity;
	private final JSliderWithTextFieldPanel sliderContinentSize;
	
	private final JCheckBox checkIsQuickstart = new JCheckBox();
	private final JFormattedTextField textName = new JFormattedTextField();
	private final JFormattedTextField textTimestamp = new JFormattedTextField();
	
	private final JTable table;
	
	private final GameProperties model;
	
	private final PlayersSelectionTableModel tableModel;
	
	public NewGameSelectionPaneller(PedJDialog dialog, boolean modifyable)
	{
		Messages messages = dialog.getMessages();
		
		EmpireMainWindow empWindow = (EmpireMainWindow) dialog.getParent();
		
		this.dialog = dialog;
		
		/* GUI */
		
		comboRulesComplexity = empWindow.createComboBox(RulesComplexity.values(), "GameProperties.RulesComplexity", null, ResourceFinder.Folder.APP);
		// Only the modes in TOPOLOGY_MODES are offered, which is why selection and readback go
		// through that array rather than through the enum ordinal.
		comboTopologyMode = empWindow.createComboBox(EmpireMainWindow.TOPOLOGY_MODES, "GameProperties.MapTopologyMode", null, ResourceFinder.Folder.COMMON);
		comboBorderMode = empWindow.createComboBox(BorderMode.values(), "GameProperties.MapBorderMode", null, ResourceFinder.Folder.COMMON);
		
		sliderXsize = new JSliderWithTextFieldPanel(dialog, GameProperties.SLIDERDEF_SIZE, "GameProperties.MapSizeX", ResourceFinder.Folder.COMMON);
		sliderYsize = new JSliderWithTextFieldPanel(dialog, GameProperties.SLIDERDEF_SIZE, "GameProperties.MapSizeY", ResourceFinder.Folder.COMMON);
		sliderCityDensity = new JSliderWithTextFieldPanel(dialog, GameProperties.SLIDERDEF_CONTENT, "GameProperties.CityDensity", ResourceFinder.Folder.APP);
		sliderLandDensity = new JSliderWithTextFieldPanel(dialog, GameProperties.SLIDERDEF_CONTENT, "GameProperties.LandDensity", ResourceFinder.Folder.APP);
		sliderContinentSize = new JSliderWithTextFieldPanel(dialog, GameProperties.SLIDERDEF_CONTENT, "GameProperties.ContinentSize", ResourceFinder.Folder.APP);
		
		textTimestamp.setFocusable(false);
		textTimestamp.setEditable(false);
		
		// This order is the top-to-bottom order of the rows that addAllPropertyElementsTo lays out
		// in the world panel.
		dialog.setPropertyElements(new PropertyElement[]
		{
 			new PropertyElement("GameProperties.RulesComplexity", comboRulesComplexity),
			new PropertyElement("GameProperties.MapSizeX", sliderXsize),
			new PropertyElement("GameProperties.MapSizeY", sliderYsize),
			new PropertyElement("GameProperties.MapTopologyMode", comboTopologyMode),
			new PropertyElement("GameProperties.MapBorderMode", comboBorderMode),
			new PropertyElement("GameProperties.CityDensity", sliderCityDensity),
			new PropertyElement("GameProperties.LandDensity", sliderLandDensity),
			new PropertyElement("GameProperties.ContinentSize", sliderContinentSize),
			
			
			new PropertyElement("GameProperties.Quickstart", checkIsQuickstart),
			new PropertyElement("GameProperties.Name", textName),
			new PropertyElement("GameProperties.Timestamp", textTimestamp)
		});
		
		// The setters below act on this clone, not on the main window's own GameProperties object;
		// callers get the result through getModel.
		model = empWindow.getGameProperties().clone();
		
		if(modifyable)
		{
			// A game that is being set up starts unnamed and unstamped, so the first read stamps
			// the current time.
			model.setTimestampEmpty();
			model.setName("");
		}
		
		JPanel worldPanel = new JPanel();
		
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		
		worldPanel.setLayout(layout);
		
		worldPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.gray),
			messages.getText("GameProperties.World")));
		
		dialog.addAllPropertyElementsTo(worldPanel, gbc);
		
		JPanel playersPanel = new JPanel();
		
		playersPanel.setName("Players");
		playersPanel.setLayout(new BorderLayout());
		playersPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.gray),
			messages.getText("GameProperties.Players")));
		
		// The table model gets the same model instance that the world fields edit, and the
		// modifyable flag as well.
		tableModel = new PlayersSelectionTableModel(model, messages, modifyable);
		
		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		table.setDefaultRenderer(PlayerColor.class, new PlayerColorRenderer(messages));
		table.setDefaultEditor(PlayerColor.class, new PlayerColorEditor(messages));
		
		table.setDefaultRenderer(PlayerType.class, new PlayerTypeRenderer(messages));
		table.setDefaultEditor(PlayerType.class, new PlayerTypeEditor(messages));
		
		table.setDefaultRenderer(PlayerHandicap.class, new PlayerHandicapRenderer(messages));
		table.setDefaultEditor(PlayerHandicap.class, new PlayerHandicapEditor(messages));
		
		table.setDefaultRenderer(Integer.class, new TableRowNumberRenderer());
		
		table.setDefaultRenderer(String.class, new TableStringRenderer());
		
		TableTools.adjustColumns(table, 5, empWindow.getApplicationEnvironment().resources());
		
		ApplicationMainWindow.adjustRowHeightsToRenderers(table);
		
		JPanel tablePanel = new JPanel();
		
		tablePanel.setLayout(new BorderLayout());
		
		tablePanel.add(table, BorderLayout.CENTER);
		// The table is not placed in a JScrollPane, so Swing does not add its header
		// automatically; it is placed above the table by hand.
		tablePanel.add(table.getTableHeader(), BorderLayout.NORTH);
		
		playersPanel.add(tablePanel, BorderLayout.CENTER);
		
		mainPanel = dialog.createMainPanel();
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(worldPanel, BorderLayout.CENTER);
		contentPanel.add(playersPanel, BorderLayout.SOUTH);
		
		BorderLayout layoutMain = new BorderLayout();
		mainPanel.setLayout(layoutMain);
		// Only the outer scroll pane scrolls, so the world settings and the players table move
		// together.
		mainPanel.add(new JScrollPane(contentPanel), BorderLayout.CENTER);
	}
	
	public void updateEditable(boolean isEditable)
	{
		// Only disables controls; passing true leaves them as they are and re-enables nothing.
		if(!isEditable)
		{
			JLabel titleLabel = dialog.getTitleLabel();
			
			if(null != titleLabel)
				titleLabel.setEnabled(false);
			
			JComboBox<?>[] combos = { comboRulesComplexity, comboTopologyMode, comboBorderMode };
			
			for(JComboBox<?> combo : combos)
			{
				combo.setEditable(false);
				combo.setEnabled(false);
			}
			
			JTextField[] texts = { textName, textTimestamp };
			
			for(JTextField text : texts)
			{
				text.setEditable(false);
				text.setFocusable(false);
			}
			
			JCheckBox[] checks = { checkIsQuickstart };
			
			for(JCheckBox check : checks)
			{
				check.setEnabled(false);
				check.setFocusable(false);
			}
			
			JSliderWithTextFieldPanel[] sliders = { sliderXsize, sliderYsize, sliderCityDensity, sliderLandDensity, sliderContinentSize };
			
			for(JSliderWithTextFieldPanel slider : sliders)
				slider.setEnabled(false);
			
			table.setEnabled(false);
		}
	}
	
	
	public void updateUIFieldsBasedOnProperties()
	{
		// Relies on combo index matching the enum ordinal, the same mapping
		// readUIFieldsIntoProperties reverses through RulesComplexity.values().
		comboRulesComplexity.setSelectedIndex(model.getRulesComplexity().ordinal());
		
		sliderXsize.setValue(model.getSize().getX());
		sliderYsize.setValue(model.getSize().getY());
		sliderCityDensity.setValue(model.getCityDensity());
		sliderLandDensity.setValue(model.getLandRatio());
		sliderContinentSize.setValue(model.getContinentSize());
		
		TopologyMode topoMode = model.getTopologyMode();
		int index = 0;
		
		// A linear search for the model's mode; if it is not in the array, the index stays 0 and
		// the first listed mode is shown.
		for(int i = 0; i < EmpireMainWindow.TOPOLOGY_MODES.length; i++)
		{
			if(EmpireMainWindow.TOPOLOGY_MODES[i] == topoMode)
			{
				index = i;
				break;
			}
		}
		
		comboTopologyMode.setSelectedIndex(index);
		comboBorderMode.setSelectedIndex(model.getBorderMode().ordinal());
		
		textName.setText(model.getName());
		textName.setColumns(20);
		
		long timestamp = model.getTimestamp();
		String timestampString;
		
		// A timestamp of 0 shows the localized "never" text; any other value is formatted in local
		// time as year-month-day hours:minutes:seconds.
		if(0 == timestamp)
			timestampString = dialog.getMessages().getText("GameProperties.Timestamp.Never.Text");
		else
			timestampString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
		
		textTimestamp.setText(timestampString);
		textTimestamp.setColumns(20);
		
		checkIsQuickstart.setSelected(model.isQuickstart());
	}
	
	public void readUIFieldsIntoProperties()
	{
		model.setRulesComplexity(RulesComplexity.values()[comboRulesComplexity.getSelectedIndex()]);
		// Axis 0 is the width and axis 1 the height, matching getX and getY in
		// updateUIFieldsBasedOnProperties.
		model.setSize(0, sliderXsize.getValue());
		model.setSize(1, sliderYsize.getValue());
		model.setCityDensity(sliderCityDensity.getValue());
		model.setLandRatio(sliderLandDensity.getValue());
		model.setContinentSize(sliderContinentSize.getValue());
		model.setTopologyMode(EmpireMainWindow.TOPOLOGY_MODES[comboTopologyMode.getSelectedIndex()]);
		model.setBorderMode(BorderMode.values()[comboBorderMode.getSelectedIndex()]);
		model.setName(textName.getText());
		
		// Only a model without a timestamp is stamped, so an existing timestamp survives repeated
		// reads.
		if(0 == model.getTimestamp())
			model.setTimestampNow();
		
		model.setQuickstart(checkIsQuickstart.isSelected());
	}
	
	
	/**
	 * Builds the info dialog that the wizard shows when the players setup has no human player.
	 */
	public JInfoDialog getExceptionDialog()
	{
		return new JInfoDialog(dialog,
			dialog.getMessages().getString("GameProperties.Players.Exception.NoHuman.Title.Text"),
			dialog.getMessages().getString("GameProperties.Players.Exception.NoHuman.Message.Text"),
			JOptionPane.OK_OPTION);
	}
	
	public GameProperties getModel()
	{
		return model;
	}
	
	/**
	 * Builds one element per table column, keyed by the column's i18n key; only the PlayerType
	 * column gets a renderer, every other element gets null.
	 */
	public PropertyElement[] getTableProperties()
	{
		PropertyElement[] result = new PropertyElement[tableModel.getColumnCount()];
		
		for(int i = 0; i < result.length; i++)
		{
			TableColumnModel column = tableModel.getColumns()[i];
			
			PlayerTypeRenderer renderer = null;
			
			// Compares class names rather than class objects, so any column whose class is named
			// like PlayerType matches.
			if(column.clazz.getName().equals(PlayerType.class.getName()))
				renderer = new PlayerTypeRenderer(dialog.getMessages());
			
			result[i] = new PropertyElement(column.i18nKey, renderer);
		}
		
		return result;
	}
	
	public PlayersSelectionTableModel getTableModel()
	{
		return tableModel;
	}
	
	
}
