/*
 * Callback interface through which the game reports notifications, produced units and player
 * steps, and from which it obtains a Messages instance.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Messages;

public interface GameObserver
{
    public void notifyGameNotification(int reason,
        GameNotification gameViewNotification);


    public void notifyUnitProduced(int playerId, FieldCity city, Unit newUnit);

    
    /**
     * Called when a player has made a step.
     *
     * @param playerId Id of the player.
     */    
    void step(int playerId);
    
    
    public Messages getMessages();
}
