package de.selvodor.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The eight directions of a digital joystick.
 * <p>
 * The id is the joystick bit mask: up = 1, down = 2, left = 4, right = 8; a diagonal is the sum of its two parts
 * (e.g. up-left = 5). The distance vector is in screen orientation: x grows to the right, y grows downwards, so UP is
 * (0,-1). On hexagonal maps the vectors are hexagon axial steps that the caller
 * turns into stored coordinates (see {@link PlayfieldTiling}).
 * </p>
 * <p>
 * The constants are declared clockwise starting with UP; {@link #turnLeft8(int)} turns along this circle.
 * </p>
 */
public enum DigitalJoystickDirection {
	UP(1, 0, -1),
	UP_RIGHT(1 | 8, 1, -1),
	RIGHT(8, 1, 0),
	DOWN_RIGHT(2 | 8, 1, 1),
	DOWN(2, 0, 1),
	DOWN_LEFT(2 | 4, -1, 1),
	LEFT(4, -1, 0),
	UP_LEFT(1 | 4, -1, -1);

	/** The i18n key of the direction's name: "Game.Direction." + name(), e.g. "Game.Direction.UP_LEFT". */
	public final String key;

	/** Joystick bit mask, see the class comment. */
	private final int id;

	/** Step on axis 0. */
	private final int dx;

	/** Step on axis 1. */
	private final int dy;

	/** Mask of the four joystick bits in an id. */
	private static final int ID_MASK = 0xf;

	/**
	 * The four straight directions, clockwise from LEFT. With the shore bit table {2, 0, 3, 1} each direction
	 * gets the bit of its own id (LEFT 4, UP 1, RIGHT 8, DOWN 2).
	 */
	private static final List<DigitalJoystickDirection> DIRECTIONS4 = Arrays.asList(LEFT, UP, RIGHT, DOWN);

	/** All eight directions, clockwise from LEFT. */
	private static final List<DigitalJoystickDirection> DIRECTIONS8 = Arrays.asList(LEFT, UP_LEFT, UP, UP_RIGHT, RIGHT,
			DOWN_RIGHT, DOWN, DOWN_LEFT);

	private DigitalJoystickDirection(int id, int dx, int dy) {
		this.id = id;
		this.dx = dx;
		this.dy = dy;
		this.key = "Game.Direction." + name();
	}

	/** Returns the joystick bit mask of this direction. */
	public int getId() {
		return id;
	}

	/**
	 * Returns the direction of a joystick bit mask. Only the low four bits are looked at, so other action bits may
	 * be set.
	 *
	 * @param id the bit mask
	 * @return the direction, or null when the four bits are no direction (0, or up and down together, ...)
	 */
	public static DigitalJoystickDirection getDirection(int id) {
		int bits = id & ID_MASK;
		for (DigitalJoystickDirection direction : values()) {
			if (direction.id == bits) {
				return direction;
			}
		}
		return null;
	}

	/**
	 * Returns the direction pointing like the vector (only the signs of dx and dy count).
	 *
	 * @return the direction, or null for (0,0)
	 */
	public static DigitalJoystickDirection getDirection(int dx, int dy) {
		int sx = Integer.signum(dx);
		int sy = Integer.signum(dy);
		for (DigitalJoystickDirection direction : values()) {
			if (direction.dx == sx && direction.dy == sy) {
				return direction;
			}
		}
		return null;
	}

	/**
	 * Returns the direction pointing like the distance vector, see {@link #getDirection(int, int)}.
	 */
	public static DigitalJoystickDirection getDirection(PlayfieldDistance distance) {
		return getDirection(distance.getX(), distance.getY());
	}

	/** Returns a new list of the four straight directions: LEFT, UP, RIGHT, DOWN (clockwise). */
	public static ArrayList<DigitalJoystickDirection> getDirections4() {
		return new ArrayList<>(DIRECTIONS4);
	}

	/** Returns a new list of all eight directions, clockwise from LEFT. */
	public static ArrayList<DigitalJoystickDirection> getDirections8() {
		return new ArrayList<>(DIRECTIONS8);
	}

	/** Returns a new vector of the one-field step in this direction, e.g. (1,-1) for UP_RIGHT. */
	public PlayfieldDistance getDistanceVector() {
		return new PlayfieldDistance(dx, dy);
	}

	/** Returns the direction pointing the other way. */
	public DigitalJoystickDirection getOppositeDirection() {
		return turnLeft8(4);
	}

	/** True for UP, DOWN, LEFT and RIGHT, false for the diagonals. */
	public boolean is4Direction() {
		return 0 == dx || 0 == dy;
	}

	/**
	 * Turns counter-clockwise by steps of 45 degrees; negative steps turn clockwise.
	 * E.g. UP.turnLeft8(1) is UP_LEFT, UP.turnLeft8(-2) is RIGHT.
	 */
	public DigitalJoystickDirection turnLeft8(int steps) {
		DigitalJoystickDirection[] all = values();
		return all[Math.floorMod(ordinal() - steps, all.length)];
	}
}
