/*
 * Holds one column's grid width, anchor and key as public final values set once by the
 * constructor.
 */
package de.selvodor.empire.gui;

public class GridBagTableColumn {
    public final int gridwidth;
    public final int anchor;
    public final String key;

    public GridBagTableColumn(int gridwidth, int anchor, String key) {
        super();
        this.gridwidth = gridwidth;
        this.anchor = anchor;
        this.key = key;
    }
}
