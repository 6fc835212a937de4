/*
 * Lists the ten handicap levels, each with an id, a message key and a multiplier; Player indexes
 * values() by id, so every id must equal its declaration position.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Idable;

public enum PlayerHandicap implements Idable {
    /**
     * Factors rise from 0.25 at id 0 through 1.0 at NORMAL (id 3) to 3.0 at id 9; keep ids
     * consecutive from 0 in declaration order.
     */
    PIECEOFCAKE(0, "GameProperties.Players.Handicap.0", 0.25d),
    EASY(1, "GameProperties.Players.Handicap.1", 0.5d),
    BEGINNER(2, "GameProperties.Players.Handicap.2", 0.75d),
    NORMAL(3, "GameProperties.Players.Handicap.3", 1.0d),
    SLIGHTLY(4, "GameProperties.Players.Handicap.4", 1.1d),
    ADVANCED(5, "GameProperties.Players.Handicap.5", 1.25d),
    TOUGH(6, "GameProperties.Players.Handicap.6", 1.5d),
    VERYTOUGH(7, "GameProperties.Players.Handicap.7", 1.75d),
    UNBELIEVABLE(8, "GameProperties.Players.Handicap.8", 2.25d),
    MADASHELL(9, "GameProperties.Players.Handicap.9", 3.0d),
    ;

    private PlayerHandicap(final int id,final String key, final double factor) {
        this.id = id;
        this.key = key;
        this.factor = factor;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public final int id;
    public final String key;

    /**
     * The factor belonging to this handicap level
     */
    public final double factor;
}
