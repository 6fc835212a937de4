package de.selvodor.empire.logic;

/**
 * Two step delays in milliseconds; FAST waits 50 ms per step, half of SLOW's 100.
 */
public enum ProcessorSpeedType {
    SLOW  (100l), // SUPPRESS CHECKSTYLE
    FAST  ( 50l), // SUPPRESS CHECKSTYLE
    ;

    private ProcessorSpeedType(final long msPerStep) {
        this.msPerStep = msPerStep;
    }

    public final long msPerStep;
}
