/*
 * Builds a dialog in which the player picks the unit type a city produces. A header shows the city
 * name and productivity, and a grid below lists one row per buildable unit with a radio button, an
 * icon, turns to finish, units in production and turns until the next one is ready. The
 * constructor calls init, which fetches the owner's status report and fills one
 * ProductionUnitModel per unit. The radio buttons share one ButtonGroup and report to
 * actionPerformed, which enables OK. Callers read the choice with getProduction, which scans the
 * stored models.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.CommandableTemplate;
import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.ImageKey;
import de.selvodor.empire.logic.StatusReportPlayerData;
import de.selvodor.empire.logic.Templates;
import de.selvodor.empire.logic.TileTemplate;
import de.selvodor.empire.logic.ZoomLevel;
import de.selvodor.tools.Assert;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Messages;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.PedJDialog;
import de.selvodor.tools.log.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * Dialog for choosing the unit a city produces.
 */
public class CityProductionDialog extends PedJDialog {
    private static final long serialVersionUID = 1L;

    private final EmpireMainWindow empWindow;

    /**
     * Status report of the city owner's player, fetched in init; its units list supplies the
     * figures shown in each row.
     */
    private StatusReportPlayerData data;

    /**
     * One entry per row, in the order of the unit list passed to init; getProduction scans it to
     * find the selected button.
     */
    private LinkedList<ProductionUnitModel> productionUnitModels = new LinkedList<ProductionUnitModel>();

    private final FieldCity city;

    public CityProductionDialog(ApplicationMainWindow parent, Frame owner, FieldCity city) {
        super(parent, owner);
        this.city = city;

        Messages messages = getMessages();
        setTitle(messages.getString("Game.City.Title"));
        Assert.assertNotNull(messages);
        this.empWindow = (EmpireMainWindow) parent;

        setResizable(false);

        // Two rows by two columns, each with a right-aligned caption beside its value: the city
        // name first, then the productivity.
        GridLayout cityLayout = new GridLayout(2, 2, 10, 5);
        JPanel cityPanel = new JPanel();
        cityPanel.setLayout(cityLayout);

        Assert.assertNotNull(city);
        JLabel cityName = new JLabel(messages.getString(city.getName()));
        Font defaultFont = cityName.getFont();
        Font normalFont = defaultFont.deriveFont(Font.PLAIN);
        // Captions use the plain font and only the city name is bold; both fonts derive from the
        // label's default, so family and size stay the same.
        Font boldFont = normalFont.deriveFont(Font.BOLD);

        JLabel cityLabel = new JLabel(messages.getString("Game.Field.City.Text"));
        cityLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        cityLabel.setFont(normalFont);
        cityPanel.add(cityLabel);
        cityName.setFont(boldFont);
        cityPanel.add(cityName);
        JLabel productivityLabel =
            new JLabel(messages.getString("Game.Field.City.Productivity.Text"));
        productivityLabel.setToolTipText(messages.getShortDescription("Game.Field.City.Productivity"));
        productivityLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        productivityLabel.setFont(normalFont);
        cityPanel.add(productivityLabel);
        // Productivity is shown with a percent sign, so a value of 80 reads 80%.
        JLabel productivity = new JLabel(Integer.toString(city.getProductivity()) + "%");
        productivity.setFont(normalFont);
        cityPanel.add(productivity);

        cityPanel.setBorder(BorderFactory.createLineBorder(Color.gray));

        getContentPane().add(cityPanel, BorderLayout.NORTH);

        JPanel panel = createMainPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        panel.setLayout(gridBagLayout);

        // init must run after the GridBagLayout is set on the panel, because it registers
        // constraints on that layout for each component it adds.
        init(panel, gridBagLayout, city, city.getUnitsToProduce());

        addAllPropertyElementsTo(panel, constraints);

        add(panel, BorderLayout.CENTER);

        setOptionType(JOptionPane.OK_CANCEL_OPTION);

        // OK is the default button even when init has disabled it until a unit is chosen.
        setDefaultButton(getButtonOk());

        finishLayout();
    }

    /**
     * Adds a table row with radio button and production figures for each unit the city can build.
     */
    protected void init(JPanel panel, GridBagLayout gridBagLayout, FieldCity city,
        List<CommandableTemplate> availableUnitsToExamine) {
        final ButtonGroup group = new ButtonGroup();

        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.ipadx = 10;

        // The first heading spans two cells because each row puts the radio button and the icon in
        // separate cells, and the last uses REMAINDER to close the grid row, matching the
        // 1+1+1+1+REMAINDER widths of every unit row.
        for (GridBagTableColumn column : new GridBagTableColumn[] {
            new GridBagTableColumn(2, GridBagConstraints.WEST,
                "Game.City.UnitToProduce.Heading"),
            new GridBagTableColumn(1, GridBagConstraints.CENTER,
                "Game.City.TurnsToFinish.Heading"),
            new GridBagTableColumn(1, GridBagConstraints.CENTER,
                "Game.Status.Units.InProduction.Heading"),
            new GridBagTableColumn(GridBagConstraints.REMAINDER, GridBagConstraints.CENTER,
                "Game.Status.Units.NextReadyIn.Heading"), }) {
            constraints.gridwidth = column.gridwidth;
            constraints.anchor = column.anchor;
            JLabel heading = empWindow.createLabel(column.key);
            gridBagLayout.setConstraints(heading, constraints);
            panel.add(heading);
        }

        Logger logger = Logger.getLogger(getClass());
        logger.setToShowStack(true);
        logger.setLogLevel(Logger.INFO);
        logger.debug("City productivity=" + city.getProductivity() + ", preferred unit="
            + city.getPreferredUnit().messageKeyPrefix);

        // Fetched on each init call for the city's owning player; each row takes its in-production
        // count and next-ready figure from this report.
        this.data = empWindow.getGameFacade().getStatusReportPlayerData(city.getPlayerId(), true);

        for (CommandableTemplate buildUnit : availableUnitsToExamine) {
            final ProductionUnitModel model = new ProductionUnitModel(empWindow, group);
            StatusReportPlayerData.StatusReportUnitData selectedDataPerTemplate = null;
            // Linear search for the report entry whose template equals the unit; if none matches,
            // null is passed to setData, which asserts it is non-null.
            for (StatusReportPlayerData.StatusReportUnitData dataPerTemplate : data.units) {
                if (dataPerTemplate.template.equals(buildUnit)) {
                    selectedDataPerTemplate = dataPerTemplate;
                    break;
                }
            }
            model.setData(selectedDataPerTemplate);
            // The row of the unit currently in production starts selected; this compares by
            // identity, whereas the preferred-unit check below uses equals.
            model.radioButton.setSelected(model.data.template == city.getUnitInProduction());
            // Must run after setData, which resets the turns column to --; without this call every
            // row would show --.
            model.setTurns(city.getTurnsToProduce(model.data.template));

            productionUnitModels.add(model);

            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.WEST;
            gridBagLayout.setConstraints(model.radioButton, constraints);
            // The preferred unit is shown in blue with a trailing asterisk, so a button text Unit
            // becomes Unit *; undefined or nothing templates are never marked.
            if (!model.data.template.isUndefinedOrNothing()
                && model.data.template.equals(city.getPreferredUnit())) {
                logger.debug("Found preferred unit " + model.data.template.messageKeyPrefix);
                model.radioButton.setForeground(Color.blue);
                model.radioButton.setText(model.radioButton.getText() + " *");
            }
            panel.add(model.radioButton);

            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.WEST;
            gridBagLayout.setConstraints(model.iconLabel, constraints);
            panel.add(model.iconLabel);

            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            gridBagLayout.setConstraints(model.turnsLabel, constraints);
            panel.add(model.turnsLabel);

            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            gridBagLayout.setConstraints(model.inProductionLabel, constraints);
            panel.add(model.inProductionLabel);

            // REMAINDER closes the grid row so the next unit starts on a new line.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.CENTER;
            gridBagLayout.setConstraints(model.nextReadyInLabel, constraints);
            panel.add(model.nextReadyInLabel);

            // Selecting any row's button calls actionPerformed on this dialog, which enables OK.
            model.radioButton.addActionListener(this);
        }
        // OK starts disabled only when the city's production is identical to UNDEFINED, so the
        // player has to pick a unit before confirming.
        getButtonOk().setEnabled(Templates.instance().UNDEFINED != city.getUnitInProduction());
    }

    /**
     * @return the selected unit template, or UNDEFINED if none is selected
     */
    public CommandableTemplate getProduction() {
        CommandableTemplate result = Templates.instance().UNDEFINED;
        // The shared ButtonGroup keeps at most one button selected, so the first selected row
        // found in display order is the choice.
        for (ProductionUnitModel model : productionUnitModels) {
            if (model.radioButton.isSelected()) {
                result = model.data.template;
                break;
            }
        }
        return result;
    }

    /**
     * @see de.selvodor.tools.gui.PedJDialog#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // Dialog buttons are handled by the superclass first; any radio button click is a
        // selection, so OK becomes enabled.
        if (e.getSource() instanceof JRadioButton) {
            getButtonOk().setEnabled(true);
        }
    }

    public FieldCity getCity() {
        return city;
    }

    /**
     * Holds the widgets of one table row and the report entry they display; the constructor fills
     * placeholders and setData replaces them with real values.
     */
    private static class ProductionUnitModel {
        StatusReportPlayerData.StatusReportUnitData data;

        JRadioButton radioButton;

        JLabel iconLabel;

        JLabel turnsLabel;

        JLabel inProductionLabel;

        JLabel nextReadyInLabel;

        private final EmpireMainWindow empWindow;

        public ProductionUnitModel(final EmpireMainWindow empWindow, final ButtonGroup group) {
            super();
            this.empWindow = empWindow;

            // Placeholder text, a transparent image and 000 labels give every widget content
            // before setData supplies the real values.
            radioButton = new JRadioButton();
            radioButton.setText("----------");
            iconLabel = new JLabel(
                "",
                new ImageIcon(ZoomLevel.DIALOG_ZOOM_LEVEL.getImageSet(TopologyMode.SQUARE8)
                    .getTransparentImage()),
                SwingConstants.LEFT);

            turnsLabel = new JLabel("000");
            inProductionLabel = new JLabel("000");
            nextReadyInLabel = new JLabel("000");

            // Adding the button to the shared group makes it mutually exclusive with the buttons
            // of all other rows; setLabelFor ties each label of the row to it.
            group.add(radioButton);
            iconLabel.setLabelFor(radioButton);
            turnsLabel.setLabelFor(radioButton);
            inProductionLabel.setLabelFor(radioButton);
            nextReadyInLabel.setLabelFor(radioButton);
        }

        /**
         * @param dataPerTemplate
         *            the status data of the unit type shown in this row
         */
        public void setData(StatusReportPlayerData.StatusReportUnitData dataPerTemplate) {
            this.data = dataPerTemplate;

            Assert.assertNotNull(dataPerTemplate);
            Assert.assertNotNull(dataPerTemplate.gameView);

            // The button text comes from the template's message key prefix, passed twice to the
            // I18N string with no fill-ins.
            empWindow.putValues(radioButton, new I18NStringWithFillIns(
                dataPerTemplate.template.messageKeyPrefix, dataPerTemplate.template.messageKeyPrefix,
                null));
            // Turns are reset to the MAX_VALUE sentinel, shown as --, until the caller sets the
            // city's real figure through setTurns.
            setTurns(Integer.MAX_VALUE);

            // Undefined or nothing templates keep the transparent placeholder icon; real units get
            // an image whose player-color bits come from the report's player.
            if (!dataPerTemplate.template.isUndefinedOrNothing()) {
                final int unitType = dataPerTemplate.template.id;
                ImageKey imageKey = new ImageKey(ImageKey.TType.Unit, unitType);
                imageKey.setBits(
                    ImageKey.BA_PLAYER_COLOR,
                    dataPerTemplate.gameView.getPlayer().getPlayerColorId());
                iconLabel.setIcon(new ImageIcon(TileTemplate.createImage(imageKey.getAll(),
                    ZoomLevel.DIALOG_ZOOM_LEVEL, TopologyMode.SQUARE8)));
            }

            inProductionLabel.setText(Integer.toString(dataPerTemplate.inProduction));

            // Integer.MAX_VALUE is shown as --, any other value as its number, so 3 reads 3.
            final String nextReadyIn =
                dataPerTemplate.nextReadyIn == Integer.MAX_VALUE ? "--" : Integer
                    .toString(dataPerTemplate.nextReadyIn);
            nextReadyInLabel.setText(nextReadyIn);
        }

        public void setTurns(final int turns) {
            // Integer.MAX_VALUE is the sentinel with no finite count: 5 shows as 5 and MAX_VALUE
            // as --.
            final String turnsText = (turns == Integer.MAX_VALUE) ? "--" : Integer.toString(turns);
            turnsLabel.setText(turnsText);
        }

    }

}
