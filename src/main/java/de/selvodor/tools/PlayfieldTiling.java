package de.selvodor.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;

/**
 * The geometry of the map canvas for one topology mode at one tile size: where a field is painted, which field lies
 * under a canvas point, the outline of a field, and the step distance in a topology.
 *
 * <h2>Map coordinates</h2>
 * <p>
 * A position (x, y) is the stored coordinate of the map array: x is the column (axis 0), y the row (axis 1). On
 * square maps that is all. On hexagonal maps (HEXAGON, HEXAGON_H) the fields of a column lie on top of each other
 * and every odd column is shifted by half a field along the column ("odd columns down"):
 * </p>
 *
 * <pre>
 *   x:  0   1   2   3
 *      ___     ___
 *     /0,0\___/2,0\___        HEXAGON at 32 pixels: each column is 32 pixels
 *     \___/1,0\___/3,0\       right of the previous one, each row 32 pixels
 *     /0,1\___/2,1\___/       below the previous one, odd columns 16 pixels
 *     \___/1,1\___/3,1\       lower than even ones.
 *         \___/   \___/
 * </pre>
 * <p>
 * Steps between hexagons are described in skewed ("axial") coordinates (q, r) with q = x and r = y + ceil(x / 2).
 * In these the six neighbours are the steps UP (0,-1), DOWN (0,1), UP_LEFT (-1,-1), DOWN_RIGHT (1,1), RIGHT (1,0)
 * (up-right on the screen) and LEFT (-1,0) (down-left on the screen); these are the distance vectors of
 * {@link DigitalJoystickDirection}. The air distance of an axial step (dq, dr) is max(|dq|, |dr|) when dq and dr
 * have the same sign, else |dq| + |dr|.
 * </p>
 * <p>
 * Turning an axial step (dq, dr) taken from column x into a step of stored coordinates keeps dq and changes dr by
 * ceil((x + dq) / 2) - ceil(x / 2), which only depends on whether x is even or odd. That is the "position type"
 * ({@link #getPositionType}); {@link #renormHexY} converts with factor -1 (axial to stored) and +1 (stored to
 * axial). Square positions have their own position type, for which renormHexY changes nothing.
 * </p>
 *
 * <h2>Tile shapes</h2>
 * <p>
 * "Across" is the axis along which the column number grows, "along" the axis of a column: for the square modes and
 * HEXAGON across is the screen x axis and along the screen y axis; HEXAGON_H is the same picture transposed (map
 * columns are screen rows, map x grows downwards, map y to the right). The space of a field (spaceWidth x
 * spaceHeight) is the step from one column or row to the next. The surrounding is the bounding box of a tile, the
 * size of its image.
 * </p>
 * <p>
 * The constructor's a, b, c (e.g. 1, 1, 2) give two fractions: a/c is the shift of the odd columns along
 * the column (a hexagonal tiling needs a/c = 1/2) and b/c the width of the slanted hexagon edges across the columns.
 * With space 32 and 1, 1, 2 a HEXAGON tile is, in pixels relative to its surrounding box (48 x 32):
 * </p>
 *
 * <pre>
 *        (16,0)______(32,0)
 *             /      \
 *     (0,16) &lt;        &gt; (48,16)
 *             \______/
 *        (16,32)    (32,32)
 * </pre>
 * <p>
 * The slanted edges reach half a space into the neighbouring columns and interlock with them: the hexagon of the
 * next column starts 32 pixels to the right, where this one's flat top ends. HEXAGON_H tiles are the same hexagon
 * transposed (32 x 48, pointed top and bottom). When a hexagonal topology is rendered with square tiles
 * (renderTopologyMode SQUARE8 at the small zoom levels) the layout stays the same, with square tiles of exactly
 * the space (a brick wall with the same six neighbours). Square topologies use square tiles on a plain grid.
 * </p>
 */
public class PlayfieldTiling {

	/** Position type of every position on square maps: no renorm. */
	private static final int POSITION_TYPE_SQUARE = 0;

	/** Position type of a hexagon in an even column. */
	private static final int POSITION_TYPE_EVEN_COLUMN = 1;

	/** Position type of a hexagon in an odd column. */
	private static final int POSITION_TYPE_ODD_COLUMN = 2;

	/**
	 * Width of the slanted hexagon edges in fields, as used by the static {@link #getMapBoundary}: b/c of tilings
	 * made with 1, 1, 2.
	 */
	private static final float STANDARD_SLANT = 1f / 2f;

	/** Shift of the odd hexagon columns in fields (a/c = 1/2, the only value that tiles). */
	private static final float STANDARD_SHIFT = 1f / 2f;

	/** Logical topology of the map. */
	private final TopologyMode topologyMode;

	/** Topology whose tile shape is drawn (hexagonal topologies may be drawn with square tiles). */
	private final TopologyMode renderTopologyMode;

	/** Step in pixels from one field to the next on the screen x axis. */
	private final int spaceWidth;

	/** Step in pixels from one field to the next on the screen y axis. */
	private final int spaceHeight;

	/** True for HEXAGON_H: map x runs along the screen y axis and map y along the screen x axis. */
	private final boolean isTransposed;

	/** Step from one column to the next, in pixels. */
	private final int spaceAcross;

	/** Step from one row to the next within a column, in pixels. */
	private final int spaceAlong;

	/** Width (across) of the slanted hexagon edges in pixels; 0 for square tiles. */
	private final int slant;

	/** Shift (along) of the odd columns in pixels; 0 on square maps. */
	private final int shift;

	/** Size of the tile's bounding box across the columns. */
	private final int surroundingAcross;

	/** Size of the tile's bounding box along the columns. */
	private final int surroundingAlong;

	/**
	 * Creates the tiling.
	 *
	 * @param topologyMode the logical topology of the map (decides the layout of the columns)
	 * @param renderTopologyMode the topology whose tile shape is drawn: a hexagonal mode for hexagons, a square mode
	 *            for square tiles
	 * @param spaceWidth step in pixels between neighbouring fields on the screen x axis
	 * @param spaceHeight step in pixels between neighbouring fields on the screen y axis
	 * @param a numerator of the shift of the odd hexagon columns along the column (a/c = 1/2 for a hexagonal tiling)
	 * @param b numerator of the width of the slanted hexagon edges across the columns (0 &lt;= b/c &lt;= 1)
	 * @param c common denominator of a and b
	 */
	public PlayfieldTiling(TopologyMode topologyMode, TopologyMode renderTopologyMode, int spaceWidth,
			int spaceHeight, int a, int b, int c) {
		if (spaceWidth <= 0 || spaceHeight <= 0 || c <= 0 || a < 0 || b < 0 || b > c || a >= c) {
			throw new IllegalArgumentException("Illegal tiling " + spaceWidth + "x" + spaceHeight + " " + a + "," + b
					+ "," + c);
		}
		this.topologyMode = topologyMode;
		this.renderTopologyMode = renderTopologyMode;
		this.spaceWidth = spaceWidth;
		this.spaceHeight = spaceHeight;
		this.isTransposed = TopologyMode.HEXAGON_H == topologyMode;
		this.spaceAcross = isTransposed ? spaceHeight : spaceWidth;
		this.spaceAlong = isTransposed ? spaceWidth : spaceHeight;
		boolean isHexagonalMap = isHexagonal(topologyMode);
		this.shift = isHexagonalMap ? spaceAlong * a / c : 0;
		this.slant = isHexagonalMap && isHexagonal(renderTopologyMode) ? spaceAcross * b / c : 0;
		this.surroundingAcross = spaceAcross + slant;
		this.surroundingAlong = spaceAlong;
	}

	private static boolean isHexagonal(TopologyMode mode) {
		return TopologyMode.HEXAGON == mode || TopologyMode.HEXAGON_H == mode;
	}

	/** Shift along the column of the fields of column x, in pixels. */
	private int columnShift(int x) {
		return 0 != (x & 1) ? shift : 0;
	}

	/** Stores an (across, along) pixel offset plus the map entry as a canvas point. */
	private void toCanvas(Point result, int across, int along, Point mapEntry) {
		int entryX = null == mapEntry ? 0 : mapEntry.x;
		int entryY = null == mapEntry ? 0 : mapEntry.y;
		if (isTransposed) {
			result.setLocation(entryX + along, entryY + across);
		} else {
			result.setLocation(entryX + across, entryY + along);
		}
	}

	/**
	 * Computes where a field is painted on the canvas. The position need not lie on the map (animations step one
	 * field beyond the edge).
	 *
	 * @param result receives the canvas point
	 * @param position the map position
	 * @param mapEntry canvas point of the map's origin (the offset that places the map on the canvas); null is (0,0)
	 * @param centered true for the centre of the tile, false for the top left corner of its surrounding box (where
	 *            the tile image of surrounding size is drawn)
	 */
	public void map2canvas(Point result, PlayfieldPosition position, Point mapEntry, boolean centered) {
		int x = position.getX();
		int across = x * spaceAcross;
		int along = position.getY() * spaceAlong + columnShift(x);
		if (centered) {
			across += surroundingAcross / 2;
			along += surroundingAlong / 2;
		}
		toCanvas(result, across, along, mapEntry);
	}

	/**
	 * Finds the field whose tile covers a canvas point; the inverse of {@link #map2canvas}. Every canvas point
	 * belongs to exactly one field; the result may lie outside the map (callers check it).
	 *
	 * @param canvasX canvas x coordinate
	 * @param canvasY canvas y coordinate
	 * @param insets canvas point of the map's origin (as mapEntry of map2canvas); null is (0,0)
	 * @return a new position, never null
	 */
	public PlayfieldPosition canvas2map(int canvasX, int canvasY, Point insets) {
		int px = canvasX - (null == insets ? 0 : insets.x);
		int py = canvasY - (null == insets ? 0 : insets.y);
		int across = isTransposed ? py : px;
		int along = isTransposed ? px : py;

		int column = Math.floorDiv(across, spaceAcross);
		int row = Math.floorDiv(along - columnShift(column), spaceAlong);
		int u = across - column * spaceAcross;
		if (u < slant) {
			// The strip [0, slant) of a column is shared by the slanted left edges of this column's hexagons and the
			// slanted right edges of the previous column's hexagons. Test the left edges of the hexagon found: its
			// left vertex is at along = tip, the edges run to (slant, 0) and (slant, spaceAlong).
			int v = along - columnShift(column) - row * spaceAlong;
			int tip = spaceAlong - shift;
			boolean isInside;
			if (v <= tip) {
				isInside = (long) u * tip >= (long) slant * (tip - v);
			} else {
				isInside = (long) u * shift >= (long) slant * (v - tip);
			}
			if (!isInside) {
				column--;
				row = Math.floorDiv(along - columnShift(column), spaceAlong);
			}
		}
		return new PlayfieldPosition(column, row);
	}

	/**
	 * Returns the outline of a tile.
	 *
	 * @param position the field (its place is already in where; the shape is the same for every field)
	 * @param where the top left corner of the tile's surrounding box, as from map2canvas(.., false)
	 * @param inset number of pixels by which every edge is moved into the tile; 0 for the exact outline, which
	 *            neighbouring tiles share
	 * @return a new polygon in canvas coordinates
	 */
	public Polygon polygon(PlayfieldPosition position, Point where, int inset) {
		int[][] vertices; // {across, along} relative to the surrounding box, clockwise on the screen for HEXAGON
		if (0 < slant) {
			int tip = spaceAlong - shift;
			vertices = new int[][] { { 0, tip }, { slant, 0 }, { spaceAcross, 0 }, { spaceAcross + slant, shift },
					{ spaceAcross, spaceAlong }, { slant, spaceAlong } };
		} else {
			vertices = new int[][] { { 0, 0 }, { spaceAcross, 0 }, { spaceAcross, spaceAlong }, { 0, spaceAlong } };
		}
		double[][] points = insetConvexPolygon(vertices, inset);
		Polygon result = new Polygon();
		Point p = new Point();
		for (double[] point : points) {
			toCanvas(p, (int) Math.round(point[0]), (int) Math.round(point[1]), where);
			result.addPoint(p.x, p.y);
		}
		return result;
	}

	/** Moves every edge of a convex polygon by inset towards its inside and returns the new corners. */
	private static double[][] insetConvexPolygon(int[][] vertices, int inset) {
		int n = vertices.length;
		double[][] result = new double[n][2];
		if (0 == inset) {
			for (int i = 0; i < n; i++) {
				result[i][0] = vertices[i][0];
				result[i][1] = vertices[i][1];
			}
			return result;
		}
		double cx = 0;
		double cy = 0;
		for (int[] vertex : vertices) {
			cx += vertex[0];
			cy += vertex[1];
		}
		cx /= n;
		cy /= n;
		// Each edge i runs from vertex i to vertex i+1; shift it along its normal pointing to the centre.
		double[][] edgePoint = new double[n][2];
		double[][] edgeDirection = new double[n][2];
		for (int i = 0; i < n; i++) {
			int[] from = vertices[i];
			int[] to = vertices[(i + 1) % n];
			double dx = to[0] - from[0];
			double dy = to[1] - from[1];
			double length = Math.hypot(dx, dy);
			double nx = -dy / length;
			double ny = dx / length;
			if ((cx - from[0]) * nx + (cy - from[1]) * ny < 0) {
				nx = -nx;
				ny = -ny;
			}
			edgePoint[i][0] = from[0] + nx * inset;
			edgePoint[i][1] = from[1] + ny * inset;
			edgeDirection[i][0] = dx;
			edgeDirection[i][1] = dy;
		}
		// The new vertex i is where the shifted edges i-1 and i meet.
		for (int i = 0; i < n; i++) {
			int j = (i + n - 1) % n;
			double[] p = edgePoint[j];
			double[] d = edgeDirection[j];
			double[] q = edgePoint[i];
			double[] e = edgeDirection[i];
			double denominator = d[0] * e[1] - d[1] * e[0];
			double t = ((q[0] - p[0]) * e[1] - (q[1] - p[1]) * e[0]) / denominator;
			result[i][0] = p[0] + t * d[0];
			result[i][1] = p[1] + t * d[1];
		}
		return result;
	}

	/**
	 * Returns the area the map covers on the canvas, in spaces (multiply by the space width and height for pixels),
	 * with its origin at (0,0). For hexagonal maps this includes the slanted edges of the last column and the shift
	 * of the odd columns, measured for hexagonal tiles with b/c = a/c = 1/2. HEXAGON_H is transposed.
	 *
	 * @param mode the topology of the map
	 * @param size the map size in fields
	 * @return a new rectangle in screen orientation
	 */
	public static Rectangle2D.Float getMapBoundary(TopologyMode mode, PlayfieldDimension size) {
		float across = size.getWidth();
		float along = size.getHeight();
		if (isHexagonal(mode)) {
			if (0 < size.getWidth()) {
				across += STANDARD_SLANT;
			}
			if (1 < size.getWidth()) {
				along += STANDARD_SHIFT;
			}
		}
		Rectangle2D.Float result;
		if (TopologyMode.HEXAGON_H == mode) {
			result = new Rectangle2D.Float(0, 0, along, across);
		} else {
			result = new Rectangle2D.Float(0, 0, across, along);
		}
		return result;
	}

	/**
	 * Returns the size in pixels of a canvas that shows the map boundary at this tiling. The slanted edges that
	 * {@link #getMapBoundary} counts for hexagonal maps are replaced by this tiling's own (none for square tiles).
	 *
	 * @param mode the topology of the map (the mode the boundary was made for)
	 * @param mapBoundary the boundary in spaces, as from getMapBoundary (possibly enlarged)
	 * @return a new dimension in pixels
	 */
	public Dimension getMapSizeInPixels(TopologyMode mode, Rectangle2D.Float mapBoundary) {
		boolean transposed = TopologyMode.HEXAGON_H == mode;
		float acrossUnits = transposed ? mapBoundary.height : mapBoundary.width;
		float alongUnits = transposed ? mapBoundary.width : mapBoundary.height;
		int across = transposed ? spaceHeight : spaceWidth;
		int along = transposed ? spaceWidth : spaceHeight;
		int acrossPixels;
		if (isHexagonal(mode)) {
			acrossPixels = Math.round((acrossUnits - STANDARD_SLANT) * across) + slant;
		} else {
			acrossPixels = Math.round(acrossUnits * across);
		}
		int alongPixels = Math.round(alongUnits * along);
		return transposed ? new Dimension(alongPixels, acrossPixels) : new Dimension(acrossPixels, alongPixels);
	}

	/**
	 * Returns the number of steps between two fields.
	 *
	 * @param mode the topology
	 * @param position the start field (its column matters on hexagonal maps)
	 * @param distanceVector the difference of the stored coordinates, target - start (may reach beyond the map)
	 * @return SQUARE8: max(|dx|, |dy|); SQUARE4: |dx| + |dy|; hexagonal: the hexagon step count
	 */
	public static int calcAirDistanceScalar(TopologyMode mode, PlayfieldPosition position,
			PlayfieldPosition distanceVector) {
		int dx = distanceVector.getX();
		int dy = distanceVector.getY();
		int result;
		switch (mode) {
		case SQUARE8:
			result = Math.max(Math.abs(dx), Math.abs(dy));
			break;
		case SQUARE4:
			result = Math.abs(dx) + Math.abs(dy);
			break;
		case HEXAGON:
		case HEXAGON_H: {
			int dr = renormHexY(dx, dy, getPositionType(mode, position), +1);
			if ((0 <= dx && 0 <= dr) || (dx <= 0 && dr <= 0)) {
				result = Math.max(Math.abs(dx), Math.abs(dr));
			} else {
				result = Math.abs(dx) + Math.abs(dr);
			}
			break;
		}
		default:
			throw new IllegalStateException("Not implemented topology " + mode);
		}
		return result;
	}

	/**
	 * Returns the class of a position whose members share the same stored offsets to their neighbours: one type for
	 * all square positions, and on hexagonal maps one for even and one for odd columns.
	 */
	public static int getPositionType(TopologyMode mode, PlayfieldPosition position) {
		int result;
		if (isHexagonal(mode)) {
			result = 0 == (position.getX() & 1) ? POSITION_TYPE_EVEN_COLUMN : POSITION_TYPE_ODD_COLUMN;
		} else {
			result = POSITION_TYPE_SQUARE;
		}
		return result;
	}

	/**
	 * Converts the y part of a step between axial and stored hexagon coordinates (see the class comment); x stays.
	 *
	 * @param x the step on axis 0
	 * @param y the step on axis 1 to convert
	 * @param positionType position type of the start field (getPositionType)
	 * @param factor -1 converts an axial step to a stored one, +1 a stored step to an axial one
	 * @return the converted y; unchanged for square positions
	 */
	public static int renormHexY(int x, int y, int positionType, int factor) {
		int result;
		switch (positionType) {
		case POSITION_TYPE_SQUARE:
			result = y;
			break;
		case POSITION_TYPE_EVEN_COLUMN:
			// ceil((x0 + x) / 2) - ceil(x0 / 2) for even x0 is ceil(x / 2)
			result = y + factor * Math.floorDiv(x + 1, 2);
			break;
		case POSITION_TYPE_ODD_COLUMN:
			// ... and for odd x0 it is floor(x / 2)
			result = y + factor * Math.floorDiv(x, 2);
			break;
		default:
			throw new IllegalArgumentException("Unknown position type " + positionType);
		}
		return result;
	}

	/** Step in pixels between neighbouring fields on the screen x axis. */
	public int getSpaceWidth() {
		return spaceWidth;
	}

	/** Step in pixels between neighbouring fields on the screen y axis. */
	public int getSpaceHeight() {
		return spaceHeight;
	}

	/**
	 * Returns the space on a screen axis.
	 *
	 * @param axis 0 for the width, 1 for the height
	 */
	public int getSpaceDimension(int axis) {
		switch (axis) {
		case 0:
			return spaceWidth;
		case 1:
			return spaceHeight;
		default:
			throw new IllegalArgumentException("Unknown axis " + axis);
		}
	}

	/** Width in pixels of a tile's bounding box (and image). */
	public int getSurroundingWidth() {
		return isTransposed ? surroundingAlong : surroundingAcross;
	}

	/** Height in pixels of a tile's bounding box (and image). */
	public int getSurroundingHeight() {
		return isTransposed ? surroundingAcross : surroundingAlong;
	}

	/**
	 * Returns the surrounding on a screen axis.
	 *
	 * @param axis 0 for the width, 1 for the height
	 */
	public int getSurroundingDimension(int axis) {
		switch (axis) {
		case 0:
			return getSurroundingWidth();
		case 1:
			return getSurroundingHeight();
		default:
			throw new IllegalArgumentException("Unknown axis " + axis);
		}
	}

	@Override
	public String toString() {
		return "PlayfieldTiling(" + topologyMode + " as " + renderTopologyMode + ", space " + spaceWidth + "x"
				+ spaceHeight + ", surrounding " + getSurroundingWidth() + "x" + getSurroundingHeight() + ")";
	}
}
