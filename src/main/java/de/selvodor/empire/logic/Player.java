/*
 * Holds one participant's settings (id, colour, type, fight and production handicaps, name,
 * whether the player is part of the game) plus per-unit-template counts of units produced, killed
 * and lost. Marshaller-based serialisation writes and reads the fields in one fixed order,
 * followed by a count and id/statistics pairs. initForGame must run before the package-private
 * counters addUnit, incCntUnitsKilled and incCntUnitsLost are used, since it creates the
 * statistics entries they update. The handicap ids are turned into factors through PlayerHandicap.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayerColor;

import java.awt.Color;
import java.util.HashMap;

public class Player implements Marshallable, Cloneable{
    private static final long serialVersionUID = 1L;

    public static final int MAX_NUMBER_OF_PLAYERS = 6;
    /**
     * Shared neutral placeholder built by the no-argument constructor, with id and colour id
     * ID_NONE and type NONE.
     */
    public static final Player PLAYER_NONE = new Player();
    public static final int ID_NONE = 15;

    public Player() {
        this.id = ID_NONE;
        this.colorId = ID_NONE;
        this.typeId = PlayerType.NONE.id;
        this.fightHandicapId = PlayerHandicap.NORMAL.id;
        this.productionHandicapId = PlayerHandicap.NORMAL.id;
        this.name = "neutral";
        this.isPartOfTheGame = false;
    }

    /**
     * Convenience constructor setting a default player type for id 0 and 1; all other players
     * are set to be none
     */
    public Player(final int id) {
        this.id = id;
        this.colorId = id;
        // Ids 0 and 1 become DEFAULT players and higher ids NONE; the name is one-based, so id 2
        // gives "Player 3" with type NONE.
        this.typeId = id < 2 ? PlayerType.DEFAULT.id : PlayerType.NONE.id;
        this.fightHandicapId = PlayerHandicap.NORMAL.id;
        this.productionHandicapId = PlayerHandicap.NORMAL.id;
        this.name = "Player " + (id + 1);
        this.isPartOfTheGame = false;
    }

    public Player(final int id, final int playerColorId, final String name) {
        this.id = id;
        this.colorId = playerColorId;
        this.typeId = PlayerType.DEFAULT.id;
        this.fightHandicapId = PlayerHandicap.NORMAL.id;
        this.productionHandicapId = PlayerHandicap.NORMAL.id;
        this.name = name;
        this.isPartOfTheGame = false;
    }

    public Player(final Marshaller readFrom) {
        // Reads in exactly the order marshal writes: six scalar fields, the flag, then a count of
        // template-id/statistics pairs. Changing either side alone breaks loading.
        this.id = readFrom.readInt();
        this.colorId = readFrom.readInt();
        this.typeId = readFrom.readInt();
        this.fightHandicapId = readFrom.readInt();
        this.productionHandicapId = readFrom.readInt();
        this.name = readFrom.readString();
        this.isPartOfTheGame = readFrom.readBoolean();
        int numberOfProducedUnitEntries = readFrom.readInt();
        for (int n = 0; n < numberOfProducedUnitEntries; ++n) {
            final int unitTemplateId = readFrom.readInt();
            final PlayerUnitStatistics element = new PlayerUnitStatistics();
            readFrom.readMarshallable(element);
            // Template ids are mapped back to templates with CommandableTemplate.findTemplateById,
            // so the map is keyed by the same template objects used elsewhere.
            this.unitsStatistics.put(CommandableTemplate.findTemplateById(unitTemplateId), element);
        }
    }

    @Override
    public void marshal(final Marshaller writeTo) {
        writeTo.writeInt(this.id);
        writeTo.writeInt(this.colorId);
        writeTo.writeInt(this.typeId);
        writeTo.writeInt(this.fightHandicapId);
        writeTo.writeInt(this.productionHandicapId);
        writeTo.writeString(this.name);
        writeTo.writeBoolean(this.isPartOfTheGame);
        writeTo.writeInt(this.unitsStatistics.size());
        // Each entry is written as the template id followed by its statistics, matching the pair
        // read loop in the Marshaller constructor; the map's iteration order does not matter
        // because each key travels with its value.
        for (final CommandableTemplate unitTemplate : this.unitsStatistics.keySet()) {
            writeTo.writeInt(unitTemplate.id);
            writeTo.writeMarshallable(this.unitsStatistics.get(unitTemplate));
        }
    }

    void initForGame(final GameState gameState, final boolean isNewGame) {
        // Only a new game derives participation from the player type (any type other than NONE). A
        // loaded game keeps the stored flag, so players removed earlier stay out.
        if (isNewGame) {
            this.isPartOfTheGame = PlayerType.NONE.id != this.typeId;
        }
        initUnitsProduced(gameState.getProperties().getRulesComplexity(), isNewGame);
    }

    public boolean isPartOfTheGame() {
        return this.isPartOfTheGame;
    }

    void removeFromGame() {
        this.isPartOfTheGame = false;
    }

    @Override
    public Player clone() {
        Player clone = null;
        try {
            // Object.clone copies fields by value, so the clone shares the same unitsStatistics
            // map and its PlayerUnitStatistics objects with the original. On failure it prints the
            // stack trace and returns null.
            clone = (Player) super.clone(); // SUPPRESS CHECKSTYLE
        } catch (final CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    private void initUnitsProduced(final RulesComplexity rulesComplexity, final boolean initForNewGame) {
        // Adds a fresh entry for every listed template that is not undefined or nothing. Existing
        // entries are kept and only zeroed when initForNewGame is true, so loaded statistics
        // survive.
        for (CommandableTemplate unitTemplate : CommandableTemplate.allUnitsToShowStatsFor(rulesComplexity)) {
            if (!unitTemplate.isUndefinedOrNothing()) {
                PlayerUnitStatistics element = this.unitsStatistics.get(unitTemplate);
                if (null == element) {
                    this.unitsStatistics.put(unitTemplate, new PlayerUnitStatistics());
                } else if (initForNewGame) {
                    element.reset();
                }
            }
        }
    }

    public int getId() {
        return this.id;
    }

    public int getPlayerColorId() {
        return this.colorId;
    }

    public void setPlayerColorId(final int playerColorId) {
        this.colorId = playerColorId;
    }

    PlayerColor getPlayerColor() {
        return PlayerColor.get(this.colorId);
    }

    public Color getForeground() {
        return getPlayerColor().getColor();
    }

    public Color getBackground() {
        return getPlayerColor().getBackground();
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
           this.name = name;
    }

    public int getPlayerTypeId() {
        return this.typeId;
    }

    public void setPlayerTypeId(final int playerTypeId) {
        this.typeId = playerTypeId;
    }

    public int getHandicapFightId() {
        return this.fightHandicapId;
    }

    public void setHandicapFightId(final int playerHandicapFightId) {
        this.fightHandicapId = playerHandicapFightId;
    }

    public int getHandicapProductionId() {
        return this.productionHandicapId;
    }

    public void setHandicapProductionId(final int playerHandicapProductionId) {
        this.productionHandicapId = playerHandicapProductionId;
    }

    @Override
    public Marshallable demarshal(final Marshaller readFrom) {
        return new Player(readFrom);
    }

    public int getCntUnitsProduced(final CommandableTemplate unitTemplate) {
        final PlayerUnitStatistics element = this.unitsStatistics.get(unitTemplate);
        return null == element ? 0 : element.getUnitsProduced();
    }

    int addUnit(final CommandableTemplate unitTemplate) {
        // Requires an entry for the template, created by initUnitsProduced or by loading. Returns
        // the produced count after incrementing, for example 3 when two had been produced.
        return this.unitsStatistics.get(unitTemplate).incUnitsProduced();
    }

    public int getCntUnitsKilled(final CommandableTemplate unitTemplate) {
        final PlayerUnitStatistics element = this.unitsStatistics.get(unitTemplate);
        return null == element ? 0 : element.getUnitsKilled();
    }

    void incCntUnitsKilled(final CommandableTemplate unitTemplate) {
        this.unitsStatistics.get(unitTemplate).incUnitsKilled();
    }

    public int getCntUnitsLost(final CommandableTemplate unitTemplate) {
        final PlayerUnitStatistics element = this.unitsStatistics.get(unitTemplate);
        return null == element ? 0 : element.getUnitsLost();
    }

    void incCntUnitsLost(final CommandableTemplate unitTemplate) {
        this.unitsStatistics.get(unitTemplate).incUnitsLost();
    }

    public boolean isPlayer() {
        return PlayerType.NONE.id != this.typeId;
    }

    public boolean isComputerPlayer() {
        // Only COMPUTER_SIMPLE counts as a computer player; isHumanPlayer is any non-NONE type
        // that is not that.
        return PlayerType.COMPUTER_SIMPLE.id == this.typeId;
    }

    public boolean isHumanPlayer() {
        return isPlayer() && !isComputerPlayer();
    }

    /**
     * @return the factor of the production handicap selected for this player
     */
    public double getProductionHandicapValue() {
        // Indexes PlayerHandicap.values() by the stored id, which works because each handicap's id
        // equals its position. For example, id 4 gives SLIGHTLY with factor 1.1.
        return PlayerHandicap.values()[productionHandicapId].factor;
    }

    /**
     * @return the factor of the fight handicap selected for this player
     */
    public double getFightHandicapValue() {
        return PlayerHandicap.values()[fightHandicapId].factor;
    }

    // Attributes ####################################################
    private final int id;
    private int colorId;
    private int typeId;
    private int fightHandicapId;
    private int productionHandicapId;
    private String name;
    private boolean isPartOfTheGame;
    private HashMap<CommandableTemplate, PlayerUnitStatistics> unitsStatistics = new HashMap<CommandableTemplate, PlayerUnitStatistics>();
}
