/*
 * Lets the user choose, for a unit or a city, which of its move paths each military branch (land,
 * air, sea) follows, or "no path", in a table of radio buttons. The constructor loads rows from
 * the game facade's getMovePaths and shows them through MovePathsTableModel. MovePathsRenderer and
 * MovePathsEditor draw and edit the Boolean branch columns. The model puts a synthetic "no path"
 * row first and keeps at most one selected row per branch column by writing straight into the row
 * array, which getResult hands back. A separate button closes the dialog and records that a new
 * path was requested.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.Commandable;
import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.MilitaryBranch;
import de.selvodor.empire.logic.TileTemplate;
import de.selvodor.empire.logic.Unit;
import de.selvodor.empire.logic.ZoomLevel;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Messages;
import de.selvodor.tools.ResourceFinder.Folder;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.PedJDialog;
import de.selvodor.tools.gui.TableColumnModel;
import de.selvodor.tools.gui.TableModel;
import de.selvodor.tools.gui.TableTools;
import de.selvodor.tools.log.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class MovePathsDialog extends PedJDialog {

    private static final long serialVersionUID = 1L;

    protected final EmpireMainWindow empWindow;
    protected final Commandable commandable;

    private final MovePathsTableModel tableModel;
    private final JTable table;

    private final JButton buttonCreateNewPath;
    /**
     * Set when the create-new-path button closes the dialog; enterDialog clears it.
     */
    private boolean wasButtonCreateNewPathPressed = false;

    public MovePathsDialog(ApplicationMainWindow mainWindow, Commandable commandable) {
        super(mainWindow, mainWindow);
        this.empWindow = (EmpireMainWindow)mainWindow;
        this.commandable = commandable;

        Messages msg = getMessages();
        setTitle(msg.getString("Game.ChangeMovePathsDialog.Title"));

        // The commandable must be either a Unit or a FieldCity. Anything else throws
        // ClassCastException here.
        TileTemplate tileTemplate = (commandable instanceof Unit ? (Unit)commandable : (FieldCity)commandable);

        I18NStringWithFillIns name = commandable.getName();
        setTitlePanel(msg.getString(new I18NStringWithFillIns("Game.ChangeMovePathsDialog.Text", null, new I18NStringWithFillIns[] { name })));

        // The title label shows the commandable's image at dialog zoom with square eight-neighbour
        // topology.
        getTitleLabel().setIcon(new ImageIcon(tileTemplate.createImage(ZoomLevel.DIALOG_ZOOM_LEVEL, TopologyMode.SQUARE8)));

        JPanel mainPanel = new JPanel();

        Object[][] data = empWindow.getGameFacade().getMovePaths(commandable);
        tableModel = new MovePathsTableModel(data, empWindow.getMessages(), commandable);
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // These apply to every column of class Boolean, so the three branch columns appear as
        // centred radio buttons.
        table.setDefaultRenderer(Boolean.class, new MovePathsRenderer());
        table.setDefaultEditor(Boolean.class, new MovePathsEditor());
        TableTools.adjustColumns(table, 5, empWindow.getApplicationEnvironment().resources());
        ApplicationMainWindow.adjustRowHeightsToRenderers(table);

        mainPanel.setLayout(new BorderLayout());
        // The table is added to a panel directly, not to its own scroll pane, so its header has to
        // be placed by hand above it.
        mainPanel.add(table, BorderLayout.CENTER);
        mainPanel.add(table.getTableHeader(), BorderLayout.NORTH);

        buttonCreateNewPath = mainWindow.createButton("Game.ChangeMovePathsDialog.Path.New.Text");
        // The dialog itself handles this button in actionPerformed.
        buttonCreateNewPath.addActionListener(this);
        mainPanel.add(ApplicationMainWindow.createPanel(buttonCreateNewPath), BorderLayout.SOUTH);

        JPanel southPanel = createMainPanel();
        southPanel.setLayout(new BorderLayout());
        southPanel.add(mainPanel, BorderLayout.CENTER);

        add(new JScrollPane(southPanel), BorderLayout.CENTER);

        updateUIFieldsBasedOnProperties();

        setOptionType(JOptionPane.OK_CANCEL_OPTION);
        finishLayout();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The superclass still handles its own buttons before the create-new-path check.
        super.actionPerformed(ae);

        Object source = ae.getSource();
        if (source == buttonCreateNewPath) {
            wasButtonCreateNewPathPressed = true;
            // The dialog closes without the OK or Cancel buttons; the flag tells the caller why it
            // closed.
            leaveDialog();
        }
    }

    @Override
    public void enterDialog() {
        super.enterDialog();
        wasButtonCreateNewPathPressed = false;
    }

    public Object[][] getResult() {
        // The same array the model edits in setValueAt. It reflects every branch selection made in
        // the table, whichever way the dialog was closed.
        return tableModel.data;
    }

    public Commandable getCommandable() {
        return commandable;
    }

    public JButton getButtonCreateNewPath() {
        return buttonCreateNewPath;
    }

    public boolean wasButtonCreateNewPathPressed() {
        return wasButtonCreateNewPathPressed;
    }

    /**
     * One instance is reused for every Boolean cell. Each call resets its selected and enabled
     * state for the cell being drawn.
     */
    public static class MovePathsRenderer extends JRadioButton implements TableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Cells the model does not allow to be edited are drawn disabled.
            return getCellRendererComponent(value, table.getModel().isCellEditable(row, column));
        }

        private Component getCellRendererComponent(Object value, boolean isEditable) {
            Boolean selected = (Boolean)value;
            setSelected(selected);
            setEnabled(isEditable);
            setHorizontalAlignment(JRadioButton.CENTER);
            return this;
        }
    }

    public static class MovePathsEditor extends AbstractCellEditor implements TableCellEditor, ItemListener {

        private static final long serialVersionUID = 1L;

        /**
         * Holds the radio button for the cell being edited. getCellEditorValue returns null until
         * the first edit has started.
         */
        private final Logger logger = Logger.getLogger(getClass());
        private MovePathsRenderer renderer = null;

        @Override
        public Object getCellEditorValue() {
            Boolean isSelected = null;
            if (null != renderer) {
                isSelected = renderer.isSelected();
            }
            return isSelected;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            Boolean booleanValue = (Boolean)value;
            // A fresh radio button per edit, listened to by this editor. A click that changes its
            // state ends the edit at once.
            renderer = new MovePathsRenderer();
            renderer.setSelected(Boolean.valueOf(booleanValue));
            renderer.addItemListener(this);
            renderer.setHorizontalAlignment(JRadioButton.CENTER);
            return renderer;
        }

        @Override
        public void itemStateChanged(ItemEvent event) {
            logger.debug("item selected: " + event);
            // stopCellEditing makes the table take getCellEditorValue and pass it to the model's
            // setValueAt.
            stopCellEditing();
        }
    }

    public static class MovePathsTableModel extends TableModel {

        private static final long serialVersionUID = 1L;

        /**
         * Column order is direction, destination, then land, air and sea, as given by
         * COL_IDX_MILITARY_BRANCH and the two before it.
         */
        private static final TableColumnModel[] columns = new TableColumnModel[] {
            new TableColumnModel("Game.ChangeMovePathsDialog.Direction.Heading", String.class, 30),
            new TableColumnModel("Game.ChangeMovePathsDialog.Destination.Heading", String.class, 20),
            new TableColumnModel(MilitaryBranch.LAND_UNIT.messageKey, Boolean.class, 5, MilitaryBranch.LAND_UNIT.messageKey, Folder.APP),
            new TableColumnModel(MilitaryBranch.AIR_UNIT.messageKey, Boolean.class, 5, MilitaryBranch.AIR_UNIT.messageKey, Folder.APP),
            new TableColumnModel(MilitaryBranch.SEA_UNIT.messageKey, Boolean.class, 5, MilitaryBranch.SEA_UNIT.messageKey, Folder.APP), };

        /**
         * Row layout as read below: index 1 is the direction text and index 2 the destination
         * name. Indices 3 to 5 are the land, air and sea selection flags, and 6 to 8 decide
         * whether each of those cells may be edited.
         */
        private final Object[][] data;

        private static final int ROW_IDX_NONE = 0;
        private static final int COL_IDX_DIRECTION = 0;
        private static final int COL_IDX_DESTINATION = 1;
        private static final int COL_IDX_MILITARY_BRANCH = 2;

        public MovePathsTableModel(Object[][] data, Messages msg, Commandable commandable) {
            super(msg);
            this.data = data;
        }

        @Override
        public TableColumnModel[] getColumns() {
            return columns;
        }

        @Override
        public int getRowCount() {
            // Table row 0 is "no path" and table row r shows data[r - 1]. Two paths give three
            // table rows.
            return 1 + data.length; // one row more for "no path"
        }

        @Override
        public Object getValueAt(int rowIdx, int columnIdx) {
            // After this shift, rowIdx is the data index and rowIdx + 1 is the table row. Table
            // row 0 becomes -1, which is why the checks below compare rowIdx + 1 with
            // ROW_IDX_NONE.
            rowIdx -= 1;
            Object result;
            switch (columnIdx) {
            case COL_IDX_DIRECTION:
                if (ROW_IDX_NONE == rowIdx + 1) {
                    result = msg.getString("Game.ChangeMovePathsDialog.Direction.None.Text");
                } else {
                    // The direction text comes from data index 1, which is COL_IDX_DESTINATION.
                    I18NStringWithFillIns direction = (I18NStringWithFillIns)data[rowIdx][COL_IDX_DESTINATION];
                    result = msg.getString(direction);
                }
                break;
            case COL_IDX_DESTINATION:
                if (ROW_IDX_NONE == rowIdx + 1) {
                    result = msg.getString("Game.ChangeMovePathsDialog.Destination.None.Text");
                } else {
                    // The destination name comes from data index 2.
                    I18NStringWithFillIns destinationName = (I18NStringWithFillIns)data[rowIdx][COL_IDX_DESTINATION + 1];
                    result = msg.getString(destinationName);
                }
                break;
            default:
                if (ROW_IDX_NONE == rowIdx + 1) {
                    // the "no path" row is selected if no path is selected for this branch
                    boolean allowed = false;
                    for (Object[] path : data) {
                        // Branch column c reads data index 1 + c, so land (column 2) reads index 3
                        // and sea (column 4) reads index 5.
                        Boolean pathAllowsCommandable = (Boolean)path[COL_IDX_DESTINATION + columnIdx];
                        if (pathAllowsCommandable) {
                            allowed = true;
                            break;
                        }
                    }
                    // With no paths at all, or none flagged for this branch, the "no path" button
                    // shows as selected.
                    result = !allowed;
                } else {
                    // For example, table row 2, column 3 (air) gives data[1][4].
                    result = data[rowIdx][COL_IDX_DESTINATION + columnIdx];
                    logger.trace("getValueAt(" + (rowIdx + 1) + "," + columnIdx + ") --> " + result);
                }
                break;
            }

            return result;
        }

        @Override
        public void setValueAt(Object value, int rowIdx, int columnIdx) {
            logger.debug("setValueAt(" + rowIdx + "," + columnIdx + ") to " + value);
            rowIdx -= 1;
            switch (columnIdx) {
            case COL_IDX_DIRECTION:
            case COL_IDX_DESTINATION:
                break;
            default:
                Boolean isSelected = (Boolean)value;
                // Only selecting counts. A false value, as when a radio button is cleared, changes
                // nothing, so each branch keeps exactly one marked choice.
                if (isSelected.booleanValue()) {
                    int selectedColumnIdx = COL_IDX_DESTINATION + columnIdx;
                    // Clearing the whole branch column first leaves the newly chosen row as the
                    // only one flagged.
                    for (Object[] row : data) {
                        row[selectedColumnIdx] = Boolean.FALSE;
                    }
                    // Choosing the "no path" row only clears the column. Its own display is
                    // derived in getValueAt from all flags being false.
                    if (ROW_IDX_NONE < rowIdx + 1) {
                        data[rowIdx][selectedColumnIdx] = Boolean.TRUE;
                    }
                    // Every row of the column is repainted, including "no path", because one
                    // choice changes the radio buttons of other rows.
                    for (int idx = 0; idx <= data.length; ++idx) { // one more row for "no path"
                        fireTableCellUpdated(idx, columnIdx);
                    }
                }
                break;
            }
        }

        @Override
        public boolean isCellEditable(int rowIdx, int columnIdx) {
            boolean isEditable = false;
            rowIdx -= 1;
            // Direction and destination columns are never editable.
            if (COL_IDX_MILITARY_BRANCH <= columnIdx) {
                if (ROW_IDX_NONE < rowIdx + 1) {
                    // Branch column c reads data index 4 + c. Land (column 2) reads index 6 and
                    // sea (column 4) reads index 8.
                    isEditable = (Boolean)data[rowIdx][4 + columnIdx];
                } else {
                    // The "no path" row is always editable, so any branch can be taken off every
                    // path.
                    isEditable = true;
                }
            }
            return isEditable;
        }
    }
}
