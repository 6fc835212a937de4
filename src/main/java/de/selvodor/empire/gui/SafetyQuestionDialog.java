/*
 * Shows an OK/Cancel confirmation for a generic action. The title and question are looked up from
 * the action's message key prefix, and Cancel gets the initial keyboard focus.
 */
package de.selvodor.empire.gui;

import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.JInfoDialog;
import de.selvodor.tools.gui.PedAction;

import javax.swing.JOptionPane;

/**
 * Asks user some safety question like "Do you really want to disband this unit?"
 * 
 * @see JInfoDialog
 */
public class SafetyQuestionDialog extends JInfoDialog {

    private static final long serialVersionUID = 1L;
    
    /**
     * The question key is the action's prefix plus this suffix, so the prefix "X" looks up
     * "X.SafetyQuestion".
     */
    public static final String SAFETY_QUESTION_POSTFIX = ".SafetyQuestion";

	/**
	 * @param mainWindow
	 *            Parent(owner)
	 */
	public SafetyQuestionDialog(ApplicationMainWindow mainWindow, PedAction action) {
		super(mainWindow);
        setTitle(getMessages().getText(action.getMessageKeyPrefix() + ".Text"));
        setOptionPaneParams(getMessages().getString(
                action.getMessageKeyPrefix() + SAFETY_QUESTION_POSTFIX),
        		JOptionPane.QUESTION_MESSAGE);
        setOptionType(JOptionPane.OK_CANCEL_OPTION);
        finishLayout();
        setResizable(false);
        // This runs after layout is finished, so Cancel holds focus when the dialog opens.
        getButtonCancel().requestFocusInWindow();
    }

}
