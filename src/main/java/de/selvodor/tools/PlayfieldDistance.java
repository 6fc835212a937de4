package de.selvodor.tools;

/**
 * A vector between two playfield positions, in field coordinates (dx on axis 0, dy on axis 1).
 */
public class PlayfieldDistance extends PlayfieldPosition {

	/** Creates the vector (0,0). */
	public PlayfieldDistance() {
		super();
	}

	/** Creates a copy of the other vector. */
	public PlayfieldDistance(PlayfieldDistance other) {
		super(other);
	}

	/** Creates the vector (dx,dy). */
	public PlayfieldDistance(int dx, int dy) {
		super(dx, dy);
	}
}
