/*
 * Keeps a visibility flag that starts visible and flips every few step calls, the interval picked
 * from DURATION_IN_STEPS by the speed type's ordinal.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.ProcessorSpeedType;
import de.selvodor.tools.Assert;
import de.selvodor.tools.MathUtil;

public class BlinkingState {

    public static final int[] DURATION_IN_STEPS = new int[] { 3, 6 };

    private boolean isVisible;

    private int counter;

    public BlinkingState() {
        reset();
    }

    public void reset() {
        isVisible = true;
        counter = 0;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean step(ProcessorSpeedType speedType) {
        Assert.assertEquals(ProcessorSpeedType.values().length, DURATION_IN_STEPS.length);
        // Counts down within the current speed's duration; the assertion above ensures there is
        // one entry per speed type.
        counter = MathUtil.modulo(counter - 1, DURATION_IN_STEPS[speedType.ordinal()]);
        boolean hasToggled = false;
        if (0 == counter) {
            isVisible = !isVisible;
            hasToggled = true;
        }
        return hasToggled;
    }

}
