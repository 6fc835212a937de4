/*
 * Shows one player's logbook as a read-only table, with rows fetched from the game facade as a
 * two-dimensional object array. LogbookTableModel serves these rows under five fixed columns:
 * turn, player, position, commandable and entry. Any I18NStringWithFillIns cell is translated
 * through Messages only when the table asks for it, so the raw data stays language-neutral. The
 * table allows single selection, cannot take focus, has its columns and row heights adjusted, sits
 * in a scroll pane and has only the default button.
 */
package de.selvodor.empire.gui;

import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.PedJDialog;
import de.selvodor.tools.gui.TableColumnModel;
import de.selvodor.tools.gui.TableModel;
import de.selvodor.tools.gui.TableTools;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class LogReportDialog extends PedJDialog {

    private static final long serialVersionUID = 1L;

    /**
     * currentPlayerIdx chooses whose logbook data the facade returns.
     */
    public LogReportDialog(ApplicationMainWindow mainWindow, Frame parentFrame, int currentPlayerIdx) {
        super(mainWindow, parentFrame);
        EmpireMainWindow empireMainWindow = (EmpireMainWindow)mainWindow;
        setTitle(getMessages().getString("Game.Logbook.Title"));

        Object[][] data = empireMainWindow.getGameFacade().getLogbookData(currentPlayerIdx);
        LogbookTableModel logbookTableModel = new LogbookTableModel(data, empireMainWindow.getMessages());
        JTable logReportTable = new JTable(logbookTableModel);
        logReportTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        logReportTable.setFocusable(false);

        // Column widths come from each column model's size hint and the application's resources.
        TableTools.adjustColumns(logReportTable, 20, empireMainWindow.getApplicationEnvironment().resources());
        ApplicationMainWindow.adjustRowHeightsToRenderers(logReportTable);

        JScrollPane scrollPane = new JScrollPane(logReportTable);
        add(scrollPane, BorderLayout.CENTER);

        setOptionType(JOptionPane.DEFAULT_OPTION);
        finishLayout();
    }

    public void enterDialog(int width) {
        enterDialog();
    }

    public static class LogbookTableModel extends TableModel {

        private static final long serialVersionUID = 1L;

        /**
         * The third constructor argument is each column's size hint. Column i here must match
         * entry i of every data row.
         */
        private static final TableColumnModel[] columns = new TableColumnModel[] {
            new TableColumnModel("Game.Logbook.Heading.Turn", Integer.class, 5),
            new TableColumnModel("Game.Logbook.Heading.Player", String.class, 10),
            new TableColumnModel("Game.Logbook.Heading.Position", String.class, 5),
            new TableColumnModel("Game.Logbook.Heading.Commandable", String.class, 10),
            new TableColumnModel("Game.Logbook.Heading.Entry", String.class, 30) };

        /**
         * Every row needs at least five entries in the column order above. getValueAt indexes
         * straight into it, and an empty array gives an empty table.
         */
        final Object[][] data;

        public LogbookTableModel(Object[][] data, Messages msg) {
            super(msg);
            this.data = data;
        }

        @Override
        public TableColumnModel[] getColumns() {
            return columns;
        }

        @Override
        public int getRowCount() {
            return data.length;
        }

        @Override
        public Object getValueAt(int rowIdx, int columnIdx) {
            // Cells that are not I18NStringWithFillIns, such as the Integer turn, are returned
            // unchanged.
            Object obj = data[rowIdx][columnIdx];
            if (obj instanceof I18NStringWithFillIns) {
                obj = msg.getString((I18NStringWithFillIns)obj);
            }
            return obj;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }
}
