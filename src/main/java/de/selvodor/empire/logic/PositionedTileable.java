/*
 * Adds a playfield position to the Tileable contract.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.PlayfieldPosition;

public interface PositionedTileable
    extends Tileable {

    PlayfieldPosition getPosition();
}
