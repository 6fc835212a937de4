/*
 * Builds an OK/Cancel confirmation for an order, showing the order's safety question above an icon
 * and label for the unit or city it concerns. The constructor sets up the inherited option pane
 * from the order's message keys. It then resolves the commandable, falling back to the one in
 * focus for the current player when the order carries none. The question text and the commandable
 * label are stacked vertically, and then layout is finished. createLabelForCommandable is static
 * and needs only the window and the commandable, so it does not depend on dialog state.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.Commandable;
import de.selvodor.empire.logic.CommandableTemplate;
import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.Order;
import de.selvodor.empire.logic.TileTemplate;
import de.selvodor.empire.logic.Unit;
import de.selvodor.empire.logic.ZoomLevel;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.GUIAlgorithms;
import de.selvodor.tools.gui.JInfoDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Asks user some safety question like "Do you really want to disband this unit?"
 * 
 * @see JInfoDialog
 */
public class OrderSafetyQuestionDialog extends JInfoDialog {

    private static final long serialVersionUID = 1L;

	/**
	 * @param mainWindow
	 *            Parent(owner)
	 */
	public OrderSafetyQuestionDialog(ApplicationMainWindow mainWindow, Order order) {
		super(mainWindow);
        setTitle(getMessages().getText(order.getMessageKeyPrefix() + ".Text"));
        setOptionPaneParams(mainWindow.getMessages().getString(
                order.getSafetyQuestion()),
        		JOptionPane.QUESTION_MESSAGE);
        setOptionType(JOptionPane.OK_CANCEL_OPTION);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        Commandable commandable = order.getCommandable();
        // When the order has no commandable, the current player's focused commandable is used
        // instead; this branch needs the window to be an EmpireMainWindow or the cast fails.
        if (null == commandable) {
        	EmpireMainWindow mainWindowEmpire = (EmpireMainWindow) mainWindow;
        	commandable = mainWindowEmpire.getGameFacade().getVisibleCommandableInFocus(mainWindowEmpire.getCurrentPlayerId());
        }
        // TODO nicer: anchor and underline (shift)
        JLabel unitInfo = createLabelForCommandable(mainWindow, commandable);
        // A text area is used rather than a JLabel because it shows line breaks in the question
        // text.
        JTextArea hint = new JTextArea(
                mainWindow.getMessages().getString(order.getSafetyQuestion()));
        GUIAlgorithms.modifyToLabelLAF(hint);
        hint.setAlignmentX(Component.CENTER_ALIGNMENT);
        unitInfo.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(hint);
        panel.add(unitInfo);
        getContentPane().add(panel, BorderLayout.CENTER);
        finishLayout();
        setResizable(false);
        // Initial keyboard focus goes to Cancel, not OK.
        getButtonCancel().requestFocusInWindow();
    }

	/**
	 * Creates the Label for the Commandable.
	 * @param mainWindow MainWindow
	 * @param commandable might be null
	 * @return Label with Commandable info
	 */
	static JLabel createLabelForCommandable(ApplicationMainWindow mainWindow,
			Commandable commandable) {
		// The placeholder text "Unit type" stays, with no icon, when commandable is null.
		JLabel unitInfo = new JLabel("Unit type");
        if (null != commandable) {
        	TileTemplate template;
			String txt;
			// Any commandable that is not a Unit is cast to FieldCity. A unit with id 12 gets the
			// text "12. " followed by its localized template name, while a city shows only its
			// icon.
			if (commandable instanceof Unit) {
        		Unit unit = (Unit) commandable;
        		CommandableTemplate cmd = unit.getUnitTemplate();
        		template = unit;
        		txt = Integer.toString(unit.getId())
        			+ ". " + mainWindow.getMessages().getString(cmd.getNameKey());
				
			} else {
				FieldCity city = (FieldCity) commandable;
				template = city;
				txt = "";
			}
			// Both branches draw through TileTemplate at the dialog zoom level with square
			// topology.
			Image image = template.createImage(
					ZoomLevel.DIALOG_ZOOM_LEVEL, TopologyMode.SQUARE8);
            unitInfo.setIcon(new ImageIcon(image));
            unitInfo.setText(txt);
        }
		return unitInfo;
	}

}
