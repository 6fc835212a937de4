/*
 * Shows a player, by name, that the game has ended for them, with the wording, ready-message key
 * and image folder chosen by whether they won. Title and text come from the message bundle with
 * the player's name as the only fill-in, and the button panel takes that player's foreground
 * color.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.GameFacade;
import de.selvodor.empire.logic.Player;
import de.selvodor.tools.Messages;
import de.selvodor.tools.gui.JInfoDialog;

import javax.swing.JOptionPane;

public class GameEndedForPlayerDialog extends JInfoDialog {

   private static final long serialVersionUID = 1L;

   public static JInfoDialog create(EmpireMainWindow owner,
                                    int playerId,
                                    boolean winner) {
      return new GameEndedForPlayerDialog(owner, playerId, winner);
   }

   public GameEndedForPlayerDialog(final EmpireMainWindow owner,
                                   int playerId,
                                   boolean winner) {
      super(owner);

      final Messages messages = getMessages();
      final GameFacade.PlayerGetReadyMessage playerGetReadyMessage =
         winner ? GameFacade.PlayerGetReadyMessage.GameWon : GameFacade.PlayerGetReadyMessage.GameLost;
      String messagePrefix = winner ? "Game.EndedForPlayerDialog.GameWon" : "Game.EndedForPlayerDialog.GameLost";
      // playerId indexes the players array of the current game's properties, so it must be a valid
      // index there.
      Player player = owner.getGameFacade().getGameProperties().getPlayers()[playerId];
      String[] gameEndedForPlayerParams = new String[] {
         player.getName()
      };
      setTitle(messages.getString("Game.EndedForPlayerDialog.Title", null, gameEndedForPlayerParams));
      setOptionPaneParams(messages.getString(messagePrefix + ".Text", null, gameEndedForPlayerParams),
         JOptionPane.INFORMATION_MESSAGE,
         playerGetReadyMessage.key,
         playerGetReadyMessage.imageFolder);
      finishLayout();
      setResizable(false);
      getButtonPanel().setBackground(player.getForeground());
   }
}
