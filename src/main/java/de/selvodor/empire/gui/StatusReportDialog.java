/*
 * Shows a status report for one player, with a summary block above a table of unit types. The
 * constructor fetches the player's report data once from the game facade and fills the summary:
 * win/alive/lost state, map explored, cities held, and production efficiency. It then calls init,
 * which lays out a header row and one row per unit type on a GridBagLayout, each row backed by a
 * StatusUnitModel. The main panel with these rows is placed in the centre. The dialog has a single
 * default button and a fixed size.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.GameFacade;
import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.ImageKey;
import de.selvodor.empire.logic.Player;
import de.selvodor.empire.logic.StatusReportPlayerData;
import de.selvodor.empire.logic.TileTemplate;
import de.selvodor.empire.logic.ZoomLevel;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Messages;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.PedJDialog;
import de.selvodor.tools.gui.PropertyElement;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Shows statistics and per unit type data of a player.
 */
public class StatusReportDialog extends PedJDialog {

    private static final long serialVersionUID = 1L;
    
	/**
	 * The main window cast to its game-specific type. init uses it to create header labels.
	 */
	protected final EmpireMainWindow empWindow;
    /**
     * Assigned in the constructor before init runs, because init reads its unit list.
     */
    private StatusReportPlayerData data;
    /**
     * Keeps one model per unit row, in the order of data.units.
     */
    private List<StatusUnitModel> unitModels = new LinkedList<StatusUnitModel>(); 

    /**
     * @param mainWindow
     *            Parent(owner)
     * @param frame
     *            Overlay
     */
    public StatusReportDialog(ApplicationMainWindow mainWindow, Frame frame, int playerId) {
        super(mainWindow, frame);
		empWindow = (EmpireMainWindow) mainWindow;
		Messages m = getMessages();
		GameFacade gameFacade = empWindow.getGameFacade();
        GameProperties gameProperties = gameFacade.getGameProperties();
        data = gameFacade.getStatusReportPlayerData(playerId, false);
        boolean isPlayerAlive = gameFacade.isPlayerAlive(playerId);
        boolean isPlayerWinner = gameFacade.isPlayerWinner(playerId);
		Player player = gameProperties.getPlayers()[playerId];
        // The pattern "%0 %2" places the status caption and the player name; the player id at
        // position 1 is not used by it.
        super.setTitle(m.getString(
        		new I18NStringWithFillIns(
        			"Game.Status.Title",
        			"%0 %2",
        			new Object[] {
        				new I18NStringWithFillIns("Action.ViewStatusReport.Text", "Status", null),
        				playerId,
        				player.getName() })));

        // Summary at top
        JPanel summaryPanel = new JPanel();
        summaryPanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // REMAINDER ends the row after each element, so summary entries stack one per line.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // A winner shows as won even though it is also alive; otherwise the state is alive or
        // lost.
        String keyPlayerState = isPlayerWinner
        		? "Game.Status.PlayerState.Value.Won.Text"
        		: (isPlayerAlive ? "Game.Status.PlayerState.Value.Alive.Text" : "Game.Status.PlayerState.Value.Lost.Text");
        JLabel playerStateValue = ApplicationMainWindow.createLabel(m.getText(keyPlayerState, null, null), null);
        PropertyElement playerState = new PropertyElement("Game.Status.PlayerState.Label", playerStateValue);
        empWindow.addPropertyElementTo(summaryPanel, playerState, gridBagConstraints);
        // The division is done in double so a zero total does not throw; for example 300 known of
        // 1200 tiles gives 25, and 0 of 0 rounds NaN to 0.
        int mapPercent = (int) Math.round(100.0 * data.mapKnown / data.mapTotal);
        JLabel mapValue = ApplicationMainWindow.createLabel(
        		m.getText("Game.Status.Map.Value",
        				null,
        				new String[] {
        					Integer.toString(mapPercent),
        					Integer.toString(data.mapKnown),
        					Integer.toString(data.mapTotal) }), null);
        PropertyElement map = new PropertyElement("Game.Status.Map.Label", mapValue);
        empWindow.addPropertyElementTo(summaryPanel, map, gridBagConstraints);
        // For example, 3 cities of 12 gives 25.
        int citiesPercent = (int) Math.round(100.0 * data.citiesPlayer / data.citiesTotal);
        JLabel citiesValue = ApplicationMainWindow.createLabel(
        		m.getText("Game.Status.Cities.Value",
        				null,
        				new String[] {
        					Integer.toString(citiesPercent),
        					Integer.toString(data.citiesPlayer),
        					Integer.toString(data.citiesTotal)
        			}), null);
        PropertyElement cities = new PropertyElement("Game.Status.Cities.Label", citiesValue);
        empWindow.addPropertyElementTo(summaryPanel, cities, gridBagConstraints);
        // troopsFactor is scaled to a whole percent, so 0.85 shows as 85, next to the player's
        // troop count.
        JLabel efficiencyValue = ApplicationMainWindow.createLabel(
        		m.getText("Game.Status.Cities.Efficiency.Value", null,
        				new String[] {
        					Integer.toString(Math.round(data.troopsFactor * 100)),
        					Integer.toString(data.troopsPlayer)
        			}), null);
        PropertyElement efficiency = new PropertyElement("Game.Status.Cities.Efficiency.Label", efficiencyValue);
        empWindow.addPropertyElementTo(summaryPanel, efficiency, gridBagConstraints);
        addTitlePanel(summaryPanel);
        
        // Units (the bulk of it)
        JPanel mainPanel = createMainPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        // The units panel uses fresh constraints, so the summary's REMAINDER and HORIZONTAL fill
        // do not carry over.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        mainPanel.setLayout(gridBagLayout);
        init(mainPanel, gridBagLayout, playerId);
        addAllPropertyElementsTo(mainPanel, gridBagConstraints);
        this.add(mainPanel, BorderLayout.CENTER);
        
        setOptionType(JOptionPane.DEFAULT_OPTION);
        finishLayout();
        setResizable(false);
    }

    /**
     * Adds six header labels and then six labels per unit type to the panel. The constraints are
     * set on the shared layout before each add. The last column uses REMAINDER, so every unit
     * starts a new grid row.
     */
    protected void init(JPanel panel, GridBagLayout gridBagLayout, int playerId) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // Ten pixels of extra width are added to every cell, headers and values alike, so the
        // columns keep apart.
        gridBagConstraints.ipadx = 10;
        GridBagTableColumn[] columns = new GridBagTableColumn[] {
        		new GridBagTableColumn(1, GridBagConstraints.WEST, "Game.Status.Units.UnitType.Heading"),
        		new GridBagTableColumn(1, GridBagConstraints.CENTER, "Game.Status.Units.InProduction.Heading"),
        		new GridBagTableColumn(1, GridBagConstraints.CENTER, "Game.Status.Units.NextReadyIn.Heading"),
        		new GridBagTableColumn(1, GridBagConstraints.CENTER, "Game.Status.Units.CntInField.Heading"),
        		new GridBagTableColumn(1, GridBagConstraints.CENTER, "Game.Status.Units.CntLosses.Heading"),
        		new GridBagTableColumn(GridBagConstraints.REMAINDER, GridBagConstraints.CENTER, "Game.Status.Units.CntKills.Heading") };
        // A border of 2 pixels above and below is shared by headers and value labels, so all rows
        // get the same vertical spacing.
        Border headerBorder = BorderFactory.createEmptyBorder(2, 0, 2, 0);
    	for (GridBagTableColumn column : columns) {
    		gridBagConstraints.gridwidth = column.gridwidth;
    		gridBagConstraints.anchor = column.anchor;
    		JLabel header = empWindow.createLabel(column.key);
    		gridBagLayout.setConstraints(header, gridBagConstraints);
    		header.setBorder(headerBorder);
    		panel.add(header);
    	}
    	// Rows appear in the order of data.units, and each model is filled before its labels are
    	// added.
    	for (StatusReportPlayerData.StatusReportUnitData unitData: data.units) {
    		StatusUnitModel unitModel = new StatusUnitModel(headerBorder);
    		unitModel.setData(unitData);

    		unitModels.add(unitModel);

    		gridBagConstraints.gridwidth = 1;
    		gridBagConstraints.anchor = GridBagConstraints.WEST;
    		gridBagLayout.setConstraints(unitModel.nameLabel, gridBagConstraints);
    		panel.add(unitModel.nameLabel);

    		gridBagConstraints.gridwidth = 1;
    		gridBagConstraints.anchor = GridBagConstraints.CENTER;
    		gridBagLayout.setConstraints(unitModel.inProductionLabel, gridBagConstraints);
    		panel.add(unitModel.inProductionLabel);

    		gridBagConstraints.gridwidth = 1;
    		gridBagConstraints.anchor = GridBagConstraints.CENTER;
    		gridBagLayout.setConstraints(unitModel.nextReadyInLabel, gridBagConstraints);
    		panel.add(unitModel.nextReadyInLabel);

    		gridBagConstraints.gridwidth = 1;
    		gridBagConstraints.anchor = GridBagConstraints.CENTER;
    		gridBagLayout.setConstraints(unitModel.cntInFieldLabel, gridBagConstraints);
    		panel.add(unitModel.cntInFieldLabel);

    		gridBagConstraints.gridwidth = 1;
    		gridBagConstraints.anchor = GridBagConstraints.CENTER;
    		gridBagLayout.setConstraints(unitModel.cntLossesLabel, gridBagConstraints);
    		panel.add(unitModel.cntLossesLabel);

    		// REMAINDER closes the row after the kills column; without it the next unit's labels
    		// would continue on the same line.
    		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    		gridBagConstraints.anchor = GridBagConstraints.CENTER;
    		gridBagLayout.setConstraints(unitModel.cntKillsLabel, gridBagConstraints);
    		panel.add(unitModel.cntKillsLabel);
    	}
    }

    /**
     * Holds the six labels of one unit row. They start with placeholder text and a transparent
     * icon of dialog size, so the row has its full shape before setData replaces text and icon.
     */
    private static class StatusUnitModel {
		JLabel nameLabel = new JLabel("---", 
				new ImageIcon(ZoomLevel.DIALOG_ZOOM_LEVEL.getImageSet(TopologyMode.SQUARE8).getTransparentImage()),
				JLabel.LEFT); 
		JLabel inProductionLabel = new JLabel("000");
		JLabel nextReadyInLabel = new JLabel("000");
		JLabel cntInFieldLabel = new JLabel("000");
		JLabel cntLossesLabel = new JLabel("000");
		JLabel cntKillsLabel = new JLabel("000");
		
		public StatusUnitModel(Border headerBorder) {
			nameLabel.setBorder(headerBorder);
			inProductionLabel.setBorder(headerBorder);
			nextReadyInLabel.setBorder(headerBorder);
			cntInFieldLabel.setBorder(headerBorder);
			cntLossesLabel.setBorder(headerBorder);
			cntKillsLabel.setBorder(headerBorder);
		}

		/** Updates model with data
		 * @param unitData data for unit
		 */
		public void setData(StatusReportPlayerData.StatusReportUnitData unitData) {
			// The icon key combines the unit template id with the owning player's colour bits, so
			// the unit is drawn in that player's colour.
			ImageKey key = new ImageKey(ImageKey.TType.Unit, unitData.template.id);
			key.setBits(ImageKey.BA_PLAYER_COLOR, unitData.gameView.getPlayer().getPlayerColorId());
			nameLabel.setIcon(new ImageIcon(TileTemplate.createImage(
					key.getAll(),
					ZoomLevel.DIALOG_ZOOM_LEVEL, TopologyMode.SQUARE8)));
			nameLabel.setText(unitData.gameView.getMessages().getString(unitData.template.getName()));
			// Integer.MAX_VALUE marks no unit coming, and it is shown as "--" instead of a number.
			String nextReadyInValue = unitData.nextReadyIn == Integer.MAX_VALUE ? "--" : Integer.toString(unitData.nextReadyIn);
			nextReadyInLabel.setText(nextReadyInValue);
			inProductionLabel.setText(Integer.toString(unitData.inProduction));
			cntInFieldLabel.setText(Integer.toString(unitData.cntInField));
			cntLossesLabel.setText(Integer.toString(unitData.cntLosses));
			cntKillsLabel.setText(Integer.toString(unitData.cntKills));
		}
    	
    }
}
