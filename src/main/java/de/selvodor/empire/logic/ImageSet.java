package de.selvodor.empire.logic;

import de.selvodor.tools.PlayfieldTiling;
import de.selvodor.tools.TopologyMode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;

/**
 * The tile images of one zoom level and topology: the template sheet they are cut from and the finished images.
 */
public class ImageSet {

	/**
	 * Identifies an image set: zoom level index and topology (square or hexagonal).
	 */
	public static class Key {
		private final int zoomLevelIndex;
		private final TopologyMode topologyMode;

		public Key(int zoomLevelIndex, TopologyMode topologyMode) {
			this.zoomLevelIndex = zoomLevelIndex;
			this.topologyMode = topologyMode;
		}

		/**
		 * Index of the image set of a topology within a zoom level: 0 for the square modes, 1 for the hexagonal ones.
		 */
		public static int getTopologyIndex(TopologyMode topologyMode) {
			switch (topologyMode) {
			case HEXAGON:
			case HEXAGON_H:
				return 1;
			default:
				return 0;
			}
		}
	}

	private final String resourceName;

	/** Size of one tile: the surrounding box of a tile at this zoom level and topology. */
	private final int tileWidth;
	private final int tileHeight;

	private final BufferedImage transparentImage;

	/** Finished images by image key. */
	private final HashMap<ImageKey, BufferedImage> images = new HashMap<ImageKey, BufferedImage>();

	/** The template sheet, loaded on first use. */
	private BufferedImage templateImage;

	/**
	 * @param key zoom level and topology; the zoom level must be in ZoomLevel.INSTANCES
	 * @param resourceName file name of the template sheet in the resources
	 */
	public ImageSet(Key key, String resourceName) {
		this.resourceName = resourceName;
		PlayfieldTiling tiling = ZoomLevel.INSTANCES[key.zoomLevelIndex].getPlayfieldTiling(key.topologyMode);
		tileWidth = tiling.getSurroundingWidth();
		tileHeight = tiling.getSurroundingHeight();
		transparentImage = new BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Returns a copy of the tile in column x, row y of the template sheet.
	 *
	 * @throws RasterFormatException when the tile lies outside the sheet
	 */
	public BufferedImage getTemplateImageTile(int column, int row) {
		BufferedImage sheet = getTemplateImage();
		BufferedImage tile = sheet.getSubimage(column * tileWidth, row * tileHeight, tileWidth, tileHeight);
		BufferedImage result = new BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(tile, 0, 0, null);
		g.dispose();
		return result;
	}

	/**
	 * A fully transparent image of the tile size.
	 */
	public BufferedImage getTransparentImage() {
		return transparentImage;
	}

	/**
	 * The image stored for the key, or null.
	 */
	public synchronized BufferedImage getImage(ImageKey key) {
		return images.get(key);
	}

	public synchronized void storeImage(ImageKey key, BufferedImage image) {
		images.put(key, image);
	}

	private synchronized BufferedImage getTemplateImage() {
		if (null == templateImage) {
			try {
				templateImage = TileTemplate.loadImage(resourceName);
			} catch (IOException e) {
				throw new UncheckedIOException("Unable to load the tile sheet " + resourceName, e);
			}
		}
		return templateImage;
	}
}
