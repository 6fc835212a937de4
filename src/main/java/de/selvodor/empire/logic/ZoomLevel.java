package de.selvodor.empire.logic;

import de.selvodor.tools.PlayfieldTiling;
import de.selvodor.tools.TopologyMode;

import java.util.ArrayList;

/**
 * The zoom level defines with which resolution the playfield is rendered.
 *
 * <p>
 * Dependent on the resolution, a different set of map icons is used for
 * rendering.
 * </p>
 *
 * <p>
 * A zoom level not only defines the resolution of the rendered image, but also
 * a certain set of image resources and some additional properties and
 * information, like stroke width and whether distance information is available
 * at this zoom level, too.
 * </p>
 */
public class ZoomLevel {

	/** The zoom levels. */
	public static final ZoomLevel INSTANCES[] = new ZoomLevel[] {
			new ZoomLevel(32, 4,
					"mapicons32.png", "mapicons32Hex.png", true, true), // NON-NLS
			new ZoomLevel(24, 4,
					"mapicons24.png", "mapicons24Hex.png", true, true), // NON-NLS
			new ZoomLevel(16, 3,
					"mapicons16.png", "mapicons16Hex.png", false, true), // NON-NLS
			new ZoomLevel(8, 2,
					"mapicons08.png", "mapicons08Hex.png", false, false), // NON-NLS
			new ZoomLevel(04, 1,
					"mapicons04.png", "mapicons04Hex.png", false, false), // NON-NLS
			new ZoomLevel(02, 0.5F,
					"mapicons02.png", "mapicons02Hex.png", false, false) }; // NON-NLS

	/** Zoom level used for rendering images in dialogs. */
	public static final ZoomLevel DIALOG_ZOOM_LEVEL = INSTANCES[2];

	/** Zoom level used for rendering menu icons. */
	public static final ZoomLevel MENU_ZOOM_LEVEL = INSTANCES[2];

	static {
		// Runs after INSTANCES is built, so each level's image set keys carry its own array index.
		// DIALOG_ZOOM_LEVEL and MENU_ZOOM_LEVEL refer to the same objects and are initialized here
		// too.
		for (int i = 0; i < INSTANCES.length; i++)
			INSTANCES[i].init(i);
	}

	/** Default zoom level index. */
	public static final int DEFAULT_ZOOM_LEVEL_INDEX = 1;

	/** The resolution with that the playfield is rendered. */
	public final int resolution;

	/** The stroke width of lines. */
	public final float strokeWidth;

	/** True, if distance information is permitted at this zoom level. */
	public final boolean isDistanceInfoPermitted;

	/** True, if rendering is done in hexagonal coordinate system. */
	public final boolean isHexagonalShaped;

	/** Image set for this zoom level. */
	private ImageSet imageSets[];

	/** Resource name of the image file containing the icons of the map. */
	public final String squareResourceName;

	/** Resource name of the hex image file containing the icons of the map. */
	public final String hexagonResourceName;

	/** Playfield tilings for each topology mode. */
	private ArrayList<PlayfieldTiling> tilings = new ArrayList<>(TopologyMode.values().length);

	/**
	 * Initializes the ZoomLevel.
	 *
	 * @param resolution
	 *          resolution with that the playfield is rendered
	 * @param strokeWidth
	 *          stroke width of lines
	 * @param rectResourceName
	 *          resource name of the image file defining the map icons in a
	 *          rectangular coordinate system
	 * @param hexResourceName
	 *          resource name of the image file defining the map icons in a
	 *          hexagonal coordinate system
	 * @param isDistanceInfoPermitted
	 *          if true, distance information is shown at this zoom level
	 * @param isHexagonalShaped
	 *          if true, rendering is done in hexagonal coordinate system
	 */
	private ZoomLevel(final int resolution, final float strokeWidth,
			final String rectResourceName, final String hexResourceName,
			final boolean isDistanceInfoPermitted, final boolean isHexagonalShaped) {
		// Fills the list with one null slot per topology mode, so set() and get() by ordinal work
		// before any tiling is created.
		for (int i = 0; i < TopologyMode.values().length; i++)
			this.tilings.add(null);
		this.resolution = resolution;
		this.strokeWidth = strokeWidth;
		squareResourceName = rectResourceName;
		hexagonResourceName = hexResourceName;
		this.isDistanceInfoPermitted = isDistanceInfoPermitted;
		this.isHexagonalShaped = isHexagonalShaped;
	}

	/**
	 * Initializes the ImageSets.
	 */
	private void init(final int index) {
		// The SQUARE8 set goes first and the HEXAGON set second; getImageSet relies on
		// ImageSet.Key.getTopologyIndex mapping to this order.
		imageSets = new ImageSet[] {
				new ImageSet(new ImageSet.Key(index, TopologyMode.SQUARE8),
						squareResourceName),
				new ImageSet(new ImageSet.Key(index, TopologyMode.HEXAGON),
						hexagonResourceName) };
	}

	/**
	 * Returns the image set of this zoom level.
	 *
	 * @return image set
	 */
	public ImageSet getImageSet(final TopologyMode topologyMode) {
		int topologyIndex = ImageSet.Key.getTopologyIndex(topologyMode);
		return imageSets[topologyIndex];
	}

	/**
	 * Returns the playfield tiling of this zoom level.
	 * 
	 * @return playfield tiling.
	 */
	public PlayfieldTiling getPlayfieldTiling(final TopologyMode topologyMode) {
		// Tilings are created lazily on first request and then cached per topology mode ordinal,
		// so repeated calls return the same instance.
		if (this.tilings.get(topologyMode.ordinal()) == null) {
			TopologyMode renderTopologyMode;
			// Levels that are not hexagonally shaped (8, 4 and 2 pixels) render hexagon topologies
			// with square tiles, while the logical topology stays hexagonal.
			if ((TopologyMode.HEXAGON == topologyMode || TopologyMode.HEXAGON_H == topologyMode)
					&& !this.isHexagonalShaped)
				renderTopologyMode = TopologyMode.SQUARE8;
			else
				renderTopologyMode = topologyMode;
			this.tilings.set(
					topologyMode.ordinal(),
					new PlayfieldTiling(topologyMode, renderTopologyMode,
							this.resolution, this.resolution, 1, 1, 2));
		}
		return this.tilings.get(topologyMode.ordinal());
	}

	@Override
	public String toString() {
		// Pads the resolution to two digits, so the 8 pixel level prints as "ZoomLevel08" and
		// matches the resource file naming.
		return "ZoomLevel" + String.format("%02d", this.resolution);
	}

}
