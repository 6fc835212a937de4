/*
 * Order that unloads a carrier: evaluate lets the unit unload its cargo, ends its move and clears
 * the order, but only when its template can load units.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

public class OrderUnload
    extends Order {

    private static final long serialVersionUID = 1L;
    private static final OrderTemplate TEMPLATE = OrderTemplate.UNLOAD;

    public OrderUnload(final GameState gameState, final Commandable unit) {
        super(gameState, unit, TEMPLATE);
    }

    /**
     * Restores a saved order; the marshal override below adds nothing to what the superclass
     * writes, so this only reads the superclass fields.
     */
    OrderUnload(final GameState gameState, final Commandable unit, final Marshaller readFrom) {
        super(gameState, unit, TEMPLATE, readFrom);
    }

    @Override
    public void marshal(final Marshaller writeTo) {
        super.marshal(writeTo);
    }

    @Override
    public MoveResult evaluate(final boolean playerOwnsUnit) {
        // The commandable must be a Unit or the cast fails. When the template cannot load, nothing
        // happens and the order stays set. The result is null on every path.
        final Unit unit = (Unit) this.getCommandable();
        final CommandableTemplate unitTemplate = unit.getUnitTemplate();
        final GameView view = unit.getGameView();
        if (unitTemplate.canLoad(view)) {
            unit.unload();
            unit.skipMove();
            unit.setOrder(null);
        }
        return null;
    }
}
