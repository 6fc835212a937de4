package de.selvodor.tools;

/**
 * A position on the playfield in field coordinates: x (axis 0, column) and y (axis 1, row).
 * <p>
 * On hexagonal maps these are the stored ("offset") coordinates of the map array; see {@link PlayfieldTiling}.
 * </p>
 */
public class PlayfieldPosition implements Marshallable, Cloneable, Comparable<PlayfieldPosition> {

	/** Coordinate on axis 0. */
	private int x;

	/** Coordinate on axis 1. */
	private int y;

	/** Creates the position (0,0). */
	public PlayfieldPosition() {
		this(0, 0);
	}

	/** Creates a copy of the other position. */
	public PlayfieldPosition(PlayfieldPosition other) {
		this(other.x, other.y);
	}

	/** Creates the position (x,y). */
	public PlayfieldPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	/**
	 * Returns the coordinate on an axis.
	 *
	 * @param axis 0 for x, 1 for y
	 * @return the coordinate
	 */
	public int get(int axis) {
		switch (axis) {
		case 0:
			return x;
		case 1:
			return y;
		default:
			throw new IllegalArgumentException("Unknown axis " + axis);
		}
	}

	/**
	 * Sets the coordinate on an axis.
	 *
	 * @param axis 0 for x, 1 for y
	 * @param value the new coordinate
	 */
	public void set(int axis, int value) {
		switch (axis) {
		case 0:
			x = value;
			break;
		case 1:
			y = value;
			break;
		default:
			throw new IllegalArgumentException("Unknown axis " + axis);
		}
	}

	/** Sets both coordinates. */
	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Copies both coordinates of the other position. */
	public void setLocation(PlayfieldPosition other) {
		setLocation(other.x, other.y);
	}

	/**
	 * Returns a new position: this position moved by the distance. Nothing is wrapped.
	 */
	public PlayfieldPosition add(PlayfieldDistance distance) {
		return new PlayfieldPosition(x + distance.getX(), y + distance.getY());
	}

	/**
	 * Sets this position to position + distance (position may be this object). Nothing is wrapped.
	 */
	public void addInplace(PlayfieldPosition position, PlayfieldDistance distance) {
		setLocation(position.getX() + distance.getX(), position.getY() + distance.getY());
	}

	/**
	 * Returns the plain coordinate difference to - from (no wrapping, no topology).
	 */
	public static PlayfieldDistance distance(PlayfieldPosition from, PlayfieldPosition to) {
		return new PlayfieldDistance(to.getX() - from.getX(), to.getY() - from.getY());
	}

	/**
	 * Null-safe comparison of two positions by their coordinates: true when both are null or both have the same x
	 * and y.
	 */
	public static boolean equals(PlayfieldPosition a, PlayfieldPosition b) {
		if (a == b) {
			return true;
		}
		if (null == a || null == b) {
			return false;
		}
		return a.x == b.x && a.y == b.y;
	}

	/**
	 * True if the position lies inside a playfield of the given size: 0 &lt;= x &lt; width and 0 &lt;= y &lt; height.
	 */
	public boolean isWithin(PlayfieldDimension size) {
		return 0 <= x && x < size.getWidth() && 0 <= y && y < size.getHeight();
	}

	/**
	 * Orders positions row by row: by y, then by x.
	 */
	@Override
	public int compareTo(PlayfieldPosition other) {
		int result = Integer.compare(y, other.y);
		if (0 == result) {
			result = Integer.compare(x, other.x);
		}
		return result;
	}

	/** Writes x and y. */
	@Override
	public void marshal(Marshaller marshaller) {
		marshaller.writeInt(x);
		marshaller.writeInt(y);
	}

	/** Reads x and y as written by marshal into this object and returns it. */
	@Override
	public Marshallable demarshal(Marshaller marshaller) {
		x = marshaller.readInt();
		y = marshaller.readInt();
		return this;
	}

	/**
	 * Writes a null indicator and, when the position is not null, the position.
	 */
	public static void marshalWithNull(Marshaller marshaller, PlayfieldPosition position) {
		if (!marshaller.writeNullIndicator(position)) {
			position.marshal(marshaller);
		}
	}

	/**
	 * Reads what marshalWithNull wrote: null, or a new position.
	 */
	public static PlayfieldPosition demarshalWithNull(Marshaller marshaller) {
		PlayfieldPosition result = null;
		if (!marshaller.readNullIndicator()) {
			result = new PlayfieldPosition();
			result.demarshal(marshaller);
		}
		return result;
	}

	/** Returns a copy of the same class (a PlayfieldDistance stays a PlayfieldDistance). */
	@Override
	public PlayfieldPosition clone() {
		try {
			return (PlayfieldPosition) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Equal when the other object is a position with the same coordinates (consistent with compareTo). */
	@Override
	public boolean equals(Object other) {
		return other instanceof PlayfieldPosition && equals(this, (PlayfieldPosition) other);
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	/** "(x,y)". */
	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
