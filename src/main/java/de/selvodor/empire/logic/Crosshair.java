/*
 * Tile template for the crosshair overlay, with an overlay image key at index 0, no name, and 'x'
 * when logged.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.I18NStringWithFillIns;

public class Crosshair extends TileTemplate {

    private static final long serialVersionUID = 1L;

    public Crosshair() {
    	initImageKey(ImageKey.TType.Overlay, 0);
    }

    @Override
    public I18NStringWithFillIns getName() {
        return null;
    }

    @Override
    public char getLogRepresentation() {
        return 'x';
    }

}
