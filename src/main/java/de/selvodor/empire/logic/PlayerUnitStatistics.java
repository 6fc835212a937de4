/*
 * Mutable counters of units produced, killed and lost for one unit template of one player,
 * serialised as three ints in that order.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;

public class PlayerUnitStatistics implements Marshallable {

    private int unitsProduced;
    private int unitsKilled;
    private int unitsLost;

    public PlayerUnitStatistics() {
        this.unitsProduced = 0;
        this.unitsKilled = 0;
        this.unitsLost = 0;
    }

    public int getUnitsProduced() {
        return this.unitsProduced;
    }

    public int incUnitsProduced() {
        // Pre-increment, so the returned count already includes the new unit; the same holds for
        // the other two increment methods.
        return ++this.unitsProduced;
    }

    public int getUnitsKilled() {
        return this.unitsKilled;
    }

    public int incUnitsKilled() {
        return ++this.unitsKilled;
    }

    public int getUnitsLost() {
        return this.unitsLost;
    }

    public int incUnitsLost() {
        return ++this.unitsLost;
    }

    @Override
    public void marshal(final Marshaller writeTo) {
        writeTo.writeInt(this.unitsProduced);
        writeTo.writeInt(this.unitsKilled);
        writeTo.writeInt(this.unitsLost);
    }

    @Override
    public Marshallable demarshal(final Marshaller readFrom) {
        // Fills this instance in place and returns it, reading the three counters in the order
        // marshal writes them.
        this.unitsProduced = readFrom.readInt();
        this.unitsKilled = readFrom.readInt();
        this.unitsLost = readFrom.readInt();
        return this;
    }

    public void reset() {
        this.unitsProduced = 0;
        this.unitsKilled = 0;
        this.unitsLost = 0;
    }
}
