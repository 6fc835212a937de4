package de.selvodor.tools;

/**
 * The size of a playfield in fields: width (axis 0) and height (axis 1).
 */
public class PlayfieldDimension implements Marshallable {

	/** Number of fields along axis 0. */
	private int width;

	/** Number of fields along axis 1. */
	private int height;

	/** Creates the dimension 0 x 0. */
	public PlayfieldDimension() {
		this(0, 0);
	}

	/** Creates a copy of the other dimension. */
	public PlayfieldDimension(PlayfieldDimension other) {
		this(other.width, other.height);
	}

	/** Creates the dimension width x height. */
	public PlayfieldDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Same as getWidth(). */
	public int getX() {
		return width;
	}

	/** Same as getHeight(). */
	public int getY() {
		return height;
	}

	/**
	 * Returns the extent along an axis.
	 *
	 * @param axis 0 for the width, 1 for the height
	 * @return the extent
	 */
	public int get(int axis) {
		switch (axis) {
		case 0:
			return width;
		case 1:
			return height;
		default:
			throw new IllegalArgumentException("Unknown axis " + axis);
		}
	}

	/**
	 * Sets the extent along an axis.
	 *
	 * @param axis 0 for the width, 1 for the height
	 * @param value the new extent
	 */
	public void set(int axis, int value) {
		switch (axis) {
		case 0:
			width = value;
			break;
		case 1:
			height = value;
			break;
		default:
			throw new IllegalArgumentException("Unknown axis " + axis);
		}
	}

	/** Sets width and height. */
	public void setLocation(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Copies width and height of the other dimension. */
	public void setLocation(PlayfieldDimension other) {
		setLocation(other.width, other.height);
	}

	/** Writes width and height. */
	@Override
	public void marshal(Marshaller marshaller) {
		marshaller.writeInt(width);
		marshaller.writeInt(height);
	}

	/** Reads width and height as written by marshal into this object and returns it. */
	@Override
	public Marshallable demarshal(Marshaller marshaller) {
		width = marshaller.readInt();
		height = marshaller.readInt();
		return this;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
