/*
 * Lets the user edit one player's view settings: production reports per unit kind, sound toggles,
 * animation delays and the distance-info display. The constructor takes a clone of that player's
 * GameViewProperties from the game facade, builds one Swing control per setting and groups them
 * into PropertyElement sections on the dialog's main panel. updateUIFieldsBasedOnProperties copies
 * the clone's values into the controls and readUIFieldsIntoProperties copies them back, both
 * walking the same index-aligned arrays. The caller collects the edited clone through
 * getGameViewProperties. For player index 15 no clone exists and no field is filled.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.GameFacade;
import de.selvodor.empire.logic.GameViewProperties;
import de.selvodor.empire.logic.GameViewProperties.AnimationDelayType;
import de.selvodor.empire.logic.GameViewProperties.AnimationDelayValue;
import de.selvodor.empire.logic.Player;
import de.selvodor.empire.logic.SoundTypes;
import de.selvodor.tools.Messages;
import de.selvodor.tools.ResourceFinder.Folder;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.JIconComboBox;
import de.selvodor.tools.gui.PedJDialog;
import de.selvodor.tools.gui.PropertyElement;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class GameViewPropertiesDialog extends PedJDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Index 0, 1 and 2 are land, air and sea, matching the element labels below. The same ints go
     * to isShowingProductionReports and setShowingProductionReports.
     */
    private final JCheckBox[] checkboxProductionReports = new JCheckBox[] { new JCheckBox(), new JCheckBox(), new JCheckBox() };
    private final PropertyElement[] peProductionReports = new PropertyElement[] {
        new PropertyElement(
            "GameViewProperties.ProductionReport.Land",
            checkboxProductionReports[0],
            null,
            "Game.Unit.Type.Land",
            Folder.APP),
        new PropertyElement(
            "GameViewProperties.ProductionReport.Air",
            checkboxProductionReports[1],
            null,
            "Game.Unit.Type.Air",
            Folder.APP),
        new PropertyElement(
            "GameViewProperties.ProductionReport.Sea",
            checkboxProductionReports[2],
            null,
            "Game.Unit.Type.Sea",
            Folder.APP),
    };

    /**
     * One checkbox per SoundTypes constant, at that constant's ordinal. That ordinal is also the
     * index passed to isPlayingSounds and setPlayingSounds.
     */
    private final JCheckBox[] checkboxSounds = new JCheckBox[SoundTypes.values().length];
    private final PropertyElement[] peSounds = new PropertyElement[checkboxSounds.length];

    /**
     * Entry i belongs to AnimationDelayType.values()[i]. Each box's item index equals an
     * AnimationDelayValue ordinal.
     */
    private final Vector<JIconComboBox<String>> animationDelayComboBoxes;
    private final PropertyElement[] peAnimationDelays;

    private final JCheckBox checkboxDistanceInfo;
    private final PropertyElement peDistanceInfo;

    /**
     * The clone the dialog edits, or null when the dialog is opened for index 15.
     */
    private final GameViewProperties properties;

    public GameViewPropertiesDialog(ApplicationMainWindow mainWindow, int currentPlayerIdx) {
        super(mainWindow, mainWindow);

        // Each sound element takes its label key, image key and image folder from its SoundTypes
        // constant.
        for (int idx = 0; idx < checkboxSounds.length; ++idx) {
            SoundTypes type = SoundTypes.values()[idx];
            JCheckBox checkBox = (checkboxSounds[idx] = new JCheckBox());
            peSounds[idx] = new PropertyElement(type.key, checkBox, null, type.imageKey, type.imageFolder);
        }

        // One element per AnimationDelayType. The loop further down fills it and also sizes its
        // combo-box vector from it.
        peAnimationDelays = new PropertyElement[GameViewProperties.AnimationDelayType.values().length];

        checkboxDistanceInfo = new JCheckBox();
        peDistanceInfo = new PropertyElement("GameViewProperties.Graphics.DistanceInfo", checkboxDistanceInfo, null, null, Folder.APP);

        // Assumes the main window is an EmpireMainWindow; any other window makes this cast throw
        // ClassCastException.
        EmpireMainWindow empireMainWindow = (EmpireMainWindow)mainWindow;
        GameFacade facade = empireMainWindow.getGameFacade();
        Messages msg = getMessages();
        // 15: no particular player, so there are no player properties to edit
        if (Player.ID_NONE == currentPlayerIdx) {
            this.properties = null;
            setTitle(msg.getString("Action.ViewPlayerProperties.Text"));
        } else {
            // The controls are written back into this clone, not into the object the facade
            // returned.
            this.properties = facade.getGameViewProperties(currentPlayerIdx).clone();
            // The title fills in the name of the player at the same index in the game properties'
            // player array.
            setTitle(msg.getString("Action.ViewPlayerProperties.Title.Text", null, new String[] { facade.getGameProperties().getPlayers()[currentPlayerIdx].getName() }));
        }

        this.animationDelayComboBoxes = new Vector<JIconComboBox<String>>(peAnimationDelays.length);
        // capacity() is the initial capacity just passed in, so the loop runs once per
        // AnimationDelayType. size() would still be zero before the first add.
        for (int idx = 0; idx < animationDelayComboBoxes.capacity(); ++idx) {
            JIconComboBox<String> comboBox = new JIconComboBox<String>();
            AnimationDelayValue[] values = GameViewProperties.AnimationDelayValue.values();
            // Items are added in AnimationDelayValue.values() order, so item n stands for the
            // value with ordinal n. For example, the third item is ordinal 2. Both sync methods
            // rely on this mapping.
            for (AnimationDelayValue value : values) {
                comboBox.addItem(msg.getString(value.messageKey));
            }
            animationDelayComboBoxes.add(comboBox);

            AnimationDelayType type = GameViewProperties.AnimationDelayType.values()[idx];
            peAnimationDelays[idx] = new PropertyElement(type.messageKey, comboBox, null, type.imageKey, Folder.APP);
        }

        JPanel mainPanel = createMainPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        mainPanel.setLayout(gridBagLayout);

        List<PropertyElement> peList = new ArrayList<PropertyElement>();

        // A section element has no control of its own (null component); it carries the child
        // elements shown under its heading.
        PropertyElement peProductionReport = new PropertyElement(
            "GameViewProperties.ProductionReport",
            null,
            peProductionReports,
            null,
            Folder.APP);
        peList.add(peProductionReport);

        PropertyElement peSound = new PropertyElement(
            "GameViewProperties.Sounds",
            null,
            peSounds,
            "Action.SoundOnOff",
            Folder.COMMON);
        peList.add(peSound);

        PropertyElement peAnimationDelay = new PropertyElement("GameViewProperties.AnimationDelay", null, peAnimationDelays, null, Folder.APP);
        peList.add(peAnimationDelay);

        PropertyElement peGraphics = new PropertyElement(
            "GameViewProperties.Graphics",
            null,
            new PropertyElement[] { peDistanceInfo },
            "GameProperties.ContinentSize.Max",
            Folder.APP);
        peList.add(peGraphics);

        add(mainPanel, BorderLayout.CENTER);
        // The list order here is the order in which the four sections are handed to the dialog.
        setPropertyElements(peList.toArray(new PropertyElement[0]));
        addAllPropertyElementsTo(mainPanel, constraints);

        JScrollPane scrollPane = new JScrollPane(mainPanel);
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        // Filling the controls reads properties, which is null for index 15, so this step is
        // skipped in that case.
        if (Player.ID_NONE != currentPlayerIdx) updateUIFieldsBasedOnProperties();

        setOptionType(JOptionPane.OK_CANCEL_OPTION);
        addHelpButton("GameViewProperties");
        setDefaultButton(getButtonOk());
        finishLayout();
    }

    @Override
    public void updateUIFieldsBasedOnProperties() {
        for (int idx = 0; idx < checkboxProductionReports.length; ++idx)
            checkboxProductionReports[idx].setSelected(properties.isShowingProductionReports(idx));

        for (int idx = 0; idx < checkboxSounds.length; ++idx)
            checkboxSounds[idx].setSelected(properties.isPlayingSounds(idx));

        for (int idx = 0; idx < animationDelayComboBoxes.size(); ++idx) {
            JIconComboBox<String> comboBox = animationDelayComboBoxes.get(idx);
            // The stored delay's ordinal becomes the selected item. A delay with ordinal 2 selects
            // the third entry.
            comboBox.setSelectedIndex(properties.getAnimationDelay(GameViewProperties.AnimationDelayType.values()[idx]).ordinal());
        }

        checkboxDistanceInfo.setSelected(properties.isShowingDistanceInfo());
    }

    @Override
    public void readUIFieldsIntoProperties() {
        for (int idx = 0; idx < checkboxProductionReports.length; ++idx)
            properties.setShowingProductionReports(idx, checkboxProductionReports[idx].isSelected());

        for (int idx = 0; idx < checkboxSounds.length; ++idx)
            properties.setPlayingSounds(idx, checkboxSounds[idx].isSelected());

        for (int idx = 0; idx < animationDelayComboBoxes.size(); ++idx) {
            JIconComboBox<String> comboBox = animationDelayComboBoxes.get(idx);
            // This is the reverse of the mapping used when filling the boxes. Selected item 2
            // becomes AnimationDelayValue.values()[2], stored under the delay type at the same
            // position as the box.
            AnimationDelayValue delayValue = GameViewProperties.AnimationDelayValue.values()[comboBox.getSelectedIndex()];
            properties.setAnimationDelay(GameViewProperties.AnimationDelayType.values()[idx], delayValue);
        }

        properties.setShowingDistanceInfo(checkboxDistanceInfo.isSelected());
    }

    /**
     * Returns the clone, or null for index 15. It reflects the controls only after
     * readUIFieldsIntoProperties has run.
     */
    public GameViewProperties getGameViewProperties() {
        return properties;
    }
}
