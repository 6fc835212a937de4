/*
 * Enumerates who controls a player slot, human, simple computer or nobody, each with an id and a
 * message key.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Idable;

public enum PlayerType implements Idable {
    DEFAULT(0, "GameProperties.Players.Type.Human"),
    COMPUTER_SIMPLE(1, "GameProperties.Players.Type.ComputerSimple"),
    NONE(2, "GameProperties.Players.Type.None"),
    ;

    private PlayerType(final int id, final String key) {
        this.id = id;
        this.key = key;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public final int id;
    public final String key;

    public boolean isPlayingOnThisDevice() {
        // Returns the same result as isPlayer: true for DEFAULT and COMPUTER_SIMPLE, false only
        // for NONE.
        return this.isPlayer();
    }

    public boolean isHuman() {
        return this == DEFAULT;
    }

    public boolean isPlayer() {
        return this != NONE;
    }
}
