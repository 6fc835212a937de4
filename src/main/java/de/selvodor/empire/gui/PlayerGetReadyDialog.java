/*
 * Shows a single-button message for the current player, titled from a fixed key. The body joins a
 * line naming the player with a message whose key, type and image folder are supplied by the game
 * facade for that player.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.GameFacade;
import de.selvodor.empire.logic.Player;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.JInfoDialog;

import javax.swing.JOptionPane;

/**
 * Shows the get-ready message for the current player.
 */
public class PlayerGetReadyDialog extends JInfoDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the dialog for the current player.
	 * 
	 * @param mainWindow
	 * 		main window
	 */
	public PlayerGetReadyDialog(ApplicationMainWindow mainWindow) {
		super(mainWindow);
        EmpireMainWindow mainWindowEmpire = (EmpireMainWindow) mainWindow;
        Messages m = getMessages();
        int playerId = mainWindowEmpire.getCurrentPlayerId();
		// The player id from the window indexes the players array directly.
		Player player = mainWindowEmpire.getGameFacade().getGameProperties().getPlayers()[playerId];
        I18NStringWithFillIns i18nTitle = new I18NStringWithFillIns(
        		"Game.PlayerReadyDialog.Text",
        		null, new String[] { player.getName() });
        GameFacade.PlayerGetReadyMessage gettingReadyMessage = mainWindowEmpire.
        		getGameFacade().getPlayerReadyMessage(playerId);
        I18NStringWithFillIns i18nMsgKey =
        	new I18NStringWithFillIns(gettingReadyMessage.key + ".Text", null, null);
        // The pattern "%0\n\n%1" puts the player line first, then a blank line, then the facade's
        // message text.
        I18NStringWithFillIns i18nText = 
        	new I18NStringWithFillIns(null,
        			"%0\n\n%1", new Object[] { i18nTitle, i18nMsgKey });
		setTitle(m.getString("Game.PlayerReadyDialog.Title"));
        setOptionPaneParams(
    		m.getString(i18nText),
        	gettingReadyMessage.messageType,
        	gettingReadyMessage.key,
        	gettingReadyMessage.imageFolder);
        setOptionType(JOptionPane.DEFAULT_OPTION);
        finishLayout();
        setResizable(false);
        // The button strip is tinted with the player's foreground colour.
        getButtonPanel().setBackground(player.getForeground());
	}

}
