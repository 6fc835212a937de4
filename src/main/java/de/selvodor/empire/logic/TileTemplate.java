package de.selvodor.empire.logic;

import de.selvodor.tools.BitArea;
import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.PlayerColor;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.PlayfieldTiling;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.log.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Class for graphical objects that keep a bitwise image key (TTYPE+TEMPLATE+flag bitfields).
 * Offers functionality for graphical representations of common and typical aspects of drawable objects that may paint themselves.
 */
public abstract class TileTemplate implements Tileable
{
	public final static Point TRANS_VECTOR_NONEMPTY = new Point(0, 1);

	public final static Point TRANS_VECTOR_LOOK = new Point(0, 8);

	public final static Point TRANS_VECTOR_NONE = new Point(0, 0);

	/** Inner class holding the template data required to draw a tile type.
	 */
	public static class TileTemplateData
	{
		/** x position in the template bitmap */
		public final int iconX;

		/** y position in the template bitmap */
		public final int iconY;

		/** Vector by which the template position is moved per value of the look bit area. */
		public final Point iconModifier;

		/** If true, white pixels of the template image are made transparent. */
		public final boolean isWhiteTransparent;

		/** 1-character representation of the tile for logging output. */
		public final char logRepresentation;

		/** Mask for ImageKeys defining whether entries refer to the same drawables */
		public final int normalizationMask;

		/** CTor.
		 * @param _iconX x position in the template bitmap
		 * @param _iconY y position in the template bitmap
		 * @param _iconModifier vector for how to modify the template image position according to the value of the look bit area
		 * @param _logRepresentation a character for this image for logging output
		 * @param _isWhiteTransparent whether white pixels are made transparent
		 * @param relevants relevant bit areas of an ImageKey - all irrelevant ones are reduced to zero
		 */
		public TileTemplateData(int _iconX, int _iconY, Point _iconModifier, char _logRepresentation, boolean _isWhiteTransparent, BitArea[] relevants)
		{
			iconX = _iconX;
			iconY = _iconY;
			iconModifier = _iconModifier;
			logRepresentation = _logRepresentation;
			isWhiteTransparent = _isWhiteTransparent;
			normalizationMask = Bitfield32.bitfield(relevants);
		}

		/** Implementation of toString().
		 * @return String
		 */
		@Override
		public String toString()
		{
			return "" + logRepresentation + '(' + iconX + ',' + iconY + ')';
		}
	}

	private static HashMap<ImageKey, TileTemplateData> TTD_MAP = null;
	public static synchronized TileTemplateData getTTD(int imageKeyValue)
	{
		// The map is built lazily on first use; the method is synchronized, so only one thread
		// builds it and later callers see the finished map.
		if (null == TTD_MAP)
		{
			BitArea[] checkForDrawables = new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE };
			BitArea[] checkForMFOWGFlagsDrawables = new BitArea[]
					{
					ImageKey.BA_TTYPE,
					ImageKey.BA_TEMPLATE,
					ImageKey.BA_OUTDATED, ImageKey.BA_UNEXPLORED_MOD, ImageKey.BA_LOOK, ImageKey.BA_NEIGHBOR_MOD
					};
			BitArea[] checkForSingleImDrawables = new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE, ImageKey.BA_OUTDATED, ImageKey.BA_PLAYER_COLOR, ImageKey.BA_SENTRIED };
			BitArea[] checkForRreqDrawables = new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE, ImageKey.BA_OUTDATED, ImageKey.BA_PLAYER_COLOR, ImageKey.BA_SENTRIED, ImageKey.BA_NONEMPTY };

			TileTemplateData iNull = new TileTemplateData(49, 0, TRANS_VECTOR_LOOK, '$', false,
					new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE, ImageKey.BA_OUTDATED, ImageKey.BA_UNEXPLORED_MOD, ImageKey.BA_LOOK, ImageKey.BA_NONEMPTY, ImageKey.BA_PLAYER_COLOR });

			HashMap<ImageKey, TileTemplateData> dod_map = new HashMap<ImageKey, TileTemplateData>();

			dod_map.put(ImageKey.CROSSHAIR, new TileTemplateData(48, 2, TRANS_VECTOR_NONE, ' ', false, checkForDrawables));
			dod_map.put(ImageKey.FIGHT, new TileTemplateData(48, 5, TRANS_VECTOR_NONE, ' ', true, new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE, ImageKey.BA_NEIGHBOR_MOD }));
			dod_map.put(ImageKey.UNEXPLORED_NEIGHBOR, new TileTemplateData(0, 0, TRANS_VECTOR_NONE, ' ', true, new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE, ImageKey.BA_NEIGHBOR_MOD }));
			dod_map.put(ImageKey.OUTDATED, new TileTemplateData(48, 4, TRANS_VECTOR_NONE, ' ', true, checkForDrawables));
			dod_map.put(ImageKey.UNEXPLORED, new TileTemplateData(48, 3, TRANS_VECTOR_NONE, ' ', false, checkForDrawables));

			dod_map.put(ImageKey.BORDER, new TileTemplateData(48, 1, TRANS_VECTOR_NONE, '#', false,
					new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE, ImageKey.BA_OUTDATED, ImageKey.BA_UNEXPLORED_MOD }));

			dod_map.put(ImageKey.SEA, new TileTemplateData(8, 0, TRANS_VECTOR_LOOK, '~', false, checkForMFOWGFlagsDrawables));
			dod_map.put(ImageKey.LAND, new TileTemplateData(48, 0, TRANS_VECTOR_LOOK, '.', false,
					new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE, ImageKey.BA_OUTDATED, ImageKey.BA_UNEXPLORED_MOD, ImageKey.BA_LOOK }));
			dod_map.put(ImageKey.ROUGH, new TileTemplateData(32, 0, TRANS_VECTOR_LOOK, ':', false, checkForMFOWGFlagsDrawables));
			dod_map.put(ImageKey.RIVER, new TileTemplateData(16, 0, TRANS_VECTOR_LOOK, '+', false, checkForMFOWGFlagsDrawables));
			dod_map.put(ImageKey.FOREST, new TileTemplateData(24, 0, TRANS_VECTOR_LOOK, '*', false, checkForMFOWGFlagsDrawables));
			dod_map.put(ImageKey.MOUNTAIN, new TileTemplateData(40, 0, TRANS_VECTOR_LOOK, 'o', false, checkForMFOWGFlagsDrawables));

			dod_map.put(ImageKey.CITY, iNull);
			// A unit key with template zero shares the city entry, so unit keys without a specific
			// template still resolve.
			dod_map.put(new ImageKey(ImageKey.TType.Unit, 0x00), iNull);
			dod_map.put(ImageKey.ARMY, new TileTemplateData(50, 0, TRANS_VECTOR_NONE, 'a', false, checkForSingleImDrawables));
			dod_map.put(ImageKey.TANK, new TileTemplateData(51, 0, TRANS_VECTOR_NONE, 't', false, checkForSingleImDrawables));
			dod_map.put(ImageKey.FIGHTER, new TileTemplateData(52, 0, TRANS_VECTOR_NONE, 'f', false, checkForSingleImDrawables));
			dod_map.put(ImageKey.BOMBER, new TileTemplateData(53, 0, TRANS_VECTOR_NONE, 'b', false, checkForSingleImDrawables));
			dod_map.put(ImageKey.TRANSPORTER, new TileTemplateData(54, 0, TRANS_VECTOR_NONE, 'T', false, checkForRreqDrawables));
			dod_map.put(ImageKey.DESTROYER, new TileTemplateData(55, 0, TRANS_VECTOR_NONE, 'D', false, checkForSingleImDrawables));
			dod_map.put(ImageKey.SUBMARINE, new TileTemplateData(56, 0, TRANS_VECTOR_NONE, 'S', false, checkForSingleImDrawables));
			dod_map.put(ImageKey.CRUISER, new TileTemplateData(57, 0, TRANS_VECTOR_NONE, 'c', false, checkForSingleImDrawables));
			dod_map.put(ImageKey.BATTLESHIP, new TileTemplateData(58, 0, TRANS_VECTOR_NONE, 'B', false, checkForSingleImDrawables));
			dod_map.put(ImageKey.CARRIER, new TileTemplateData(59, 0, TRANS_VECTOR_NONE, 'C', false, checkForRreqDrawables));
			dod_map.put(ImageKey.AIRBASE, new TileTemplateData(60, 0, TRANS_VECTOR_NONE, 'A', false,
					new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE, ImageKey.BA_OUTDATED, ImageKey.BA_UNEXPLORED_MOD, ImageKey.BA_PLAYER_COLOR, ImageKey.BA_NONEMPTY }));
			dod_map.put(ImageKey.UNDEFINED, new TileTemplateData(50, 1, TRANS_VECTOR_NONE, '?', false, new BitArea[] { ImageKey.BA_TTYPE, ImageKey.BA_TEMPLATE }));

			TTD_MAP = dod_map;

			logger.debug("DOD_MAP built with " + TTD_MAP.size() + " elements.");
			for (ImageKey k : dod_map.keySet())
			{
				logger.debug("DOD_MAP contains 0x" + Integer.toHexString(k.getAll()));
			}
		}

		// look up by tile type and template only
		int masked = imageKeyValue & (ImageKey.bitmask(ImageKey.BA_TTYPE) | ImageKey.bitmask(ImageKey.BA_TEMPLATE));
		// The lookup ignores every flag bit, so all variants of one tile type and template share
		// one entry.
		TileTemplateData dod = TTD_MAP.get(new ImageKey(masked));
		if (null == dod)
		{
			// Any key whose tile type and template pair was never registered fails here, so null
			// is never returned to callers.
			throw new IllegalArgumentException("No DOD found for image key 0x" + Integer.toHexString(imageKeyValue));
		}

		return dod;
	}

	/** Helper method: Loads an image from the given resource and exposes the BufferedImage instead of the regular Image object, which:
	 * a) does not know its dimension
	 * b) cannot return a image buffer
	 */
	public static BufferedImage loadImage(String resourceName) throws IOException
	{
		URL imageLoc = Resources.getURLToResource(resourceName);
		// ImageIO.read leaves a given stream open.
		try (InputStream in = new BufferedInputStream(imageLoc.openStream()))
		{
			return ImageIO.read(in);
		}
	}

	/** Static method to paint a tile representing a drawable on a particular surface with the given zoom level.
	 *
	 * @param graphics Surface to paint on.
	 * @param where The position where to paint.
	 * @param imageKey for looking up the image representation.
	 * @param playfieldLogicalPosition offset in playfield spaces relative to where.
	 * @param zoomLevel the zoom level defining the dimension of the space to paint to.
	 * @param _topologyMode topology mode used for selecting the image set and tiling.
	 */
	public static void paintTile(Graphics graphics, Point where, int imageKey, PlayfieldPosition playfieldLogicalPosition, ZoomLevel zoomLevel, TopologyMode _topologyMode)
	{
		paintTile(graphics, where, imageKey, playfieldLogicalPosition.getX(), playfieldLogicalPosition.getY(), false, zoomLevel, _topologyMode);
	}

	public static void paintTile(Graphics graphics, Point where, int imageKey, ZoomLevel zoomLevel, TopologyMode _topologyMode)
	{
		paintTile(graphics, where, imageKey, 0.0f, 0.0f, false, zoomLevel, _topologyMode);
	}

	public static void paintTile(
			Graphics graphics,
			Point where,
			int imageKey,
			float clipX,
			float clipY,
			boolean _clipMode,
			ZoomLevel zoomLevel,
			TopologyMode _topologyMode)
	{
		BufferedImage cachedResult = createImage(imageKey, zoomLevel, _topologyMode);

		if (null == cachedResult)
		{
			throw new IllegalArgumentException("No image found for image key " + ImageKey.toString(imageKey));
		}

		// The previous clip is saved before narrowing it and put back afterwards, so later
		// painting is not limited to this tile.
		Shape previousClip = graphics.getClip();
		PlayfieldTiling playfieldTiling = zoomLevel.getPlayfieldTiling(_topologyMode);

		if (_clipMode)
		{
			// Flooring keeps the clip aligned to a whole space, while the image itself moves by
			// the rounded fractional offset.
			int clipXPixel = (int) Math.floor(clipX);
			int clipYPixel = (int) Math.floor(clipY);

			graphics.setClip(
					where.x + clipXPixel * playfieldTiling.getSpaceWidth(),
					where.y + clipYPixel * playfieldTiling.getSpaceHeight(),
					playfieldTiling.getSurroundingWidth(),
					playfieldTiling.getSurroundingHeight());
		}

		graphics.drawImage(
				cachedResult,
				where.x + Math.round(clipX * playfieldTiling.getSpaceWidth()),
				where.y + Math.round(clipY * playfieldTiling.getSpaceHeight()),
				playfieldTiling.getSurroundingWidth(),
				playfieldTiling.getSurroundingHeight(),
				null);

		if (_clipMode)
		{
			graphics.setClip(previousClip);
		}
	}

	public static BufferedImage createImage(int _imageKey, ZoomLevel _zoomLevel, TopologyMode _topologyMode)
	{
		BufferedImage cachedResult = null;

		// getTTD throws rather than returning null, so the transparent-image branch below is not
		// reached by this call.
		TileTemplateData dod = getTTD(_imageKey);
		ImageKey NKey = new ImageKey(_imageKey);
		ImageSet imageSet = _zoomLevel.getImageSet(_topologyMode);
		PlayfieldTiling playfieldTiling = _zoomLevel.getPlayfieldTiling(_topologyMode);

		if (null == dod)
		{
			cachedResult =
					imageSet.getTransparentImage();
		}
		else
		{
			cachedResult =
					imageSet.getImage(NKey);

			if (null == cachedResult)
			{
				int iconXPos = dod.iconX;
				int iconYPos = dod.iconY;

				// non-empty spaces use a shifted template position
				if (0 != NKey.getBits(ImageKey.BA_NONEMPTY))
				{
					iconXPos += TRANS_VECTOR_NONEMPTY.x;
					iconYPos += TRANS_VECTOR_NONEMPTY.y;
				}

				// the look value shifts the template position by the icon modifier
				int lookCode = NKey.getBits(ImageKey.BA_LOOK);
				// With TRANS_VECTOR_LOOK (0, 8) and look value 2, the template row moves down by
				// 16, e.g. SEA reads from (8, 16).
				iconYPos += lookCode * dod.iconModifier.y;
				iconXPos += lookCode * dod.iconModifier.x;

				// neighbor code: bits 0..2 modify x, bits 3..5 modify y
				int neighborCode = NKey.getBits(ImageKey.BA_NEIGHBOR_MOD);
				// A neighbor code of 0x1A (binary 011 010) gives x offset 2 and y offset 3.
				int neighborXMod = neighborCode >> 0;
				int neighborYMod = neighborCode >> 3;
				neighborXMod &= 0x07;
				neighborYMod &= 0x07;

				logger.trace("For tile " + dod + " neighbor code=" + neighborCode + ", modifies to (" + neighborXMod + "," + neighborYMod + ")");

				cachedResult =
						getTemplateImage(
								_zoomLevel,
								iconXPos + neighborXMod,
								iconYPos + neighborYMod,
								_topologyMode);
				// A null template tile is not stored, so the next call tries the template again
				// and this call returns null.
				if (null != cachedResult) // let's see whether we can work with this...
				{

					if (dod.isWhiteTransparent)
					{
						cachedResult = replaceTransparentColor(
								cachedResult,
								Color.white.getRGB());
					}
					else
					{
						// sentried units get a gray background instead of the player's background color
						BufferedImage cachedMainResult = cachedResult;

						// Gray must replace the background marker before replacePlayerRGB runs;
						// afterwards no marker pixels would be left to recolor.
						if (0 == NKey.getBits(ImageKey.BA_SENTRIED))
						{
						}
						else
						{
							cachedMainResult = replaceRGB(cachedMainResult,
									TEMPLATE_PLAYER_BACKGROUND_RGB,
									Color.gray.getRGB());
						}

						cachedResult = replacePlayerRGB(
								cachedMainResult,
								PlayerColor.get(NKey.getBits(ImageKey.BA_PLAYER_COLOR)));

						int neighborhood = NKey.getBits(ImageKey.BA_UNEXPLORED_MOD);
						int neverTouched = NKey.getBits(ImageKey.BA_OUTDATED);

						// if adjacent to unexplored, overlay the unexplored neighbor template
						if (0 < neighborhood)
						{
							// The overlay is drawn onto a copy, so the recolored image is not
							// painted over in place.
							BufferedImage overlaidImage = new BufferedImage(cachedResult.getWidth(), cachedResult.getHeight(), cachedResult.getType());
							overlaidImage.setData(cachedResult.getData());

							if (0 != neighborhood)
							{
								TileTemplateData unexdod = getTTD(ImageKey.UNEXPLORED_NEIGHBOR.getAll());
								// neighborhood code: bits 0..2 modify x, bits 3..5 modify y
								int xEdgeMod = neighborhood >> 0;
								int yEdgeMod = neighborhood >> 3;
								xEdgeMod &= 0x07;
								yEdgeMod &= 0x07;

								BufferedImage cachedResult2 = getTemplateImage(_zoomLevel, unexdod.iconX + xEdgeMod, unexdod.iconY + yEdgeMod, _topologyMode);

								if (null != cachedResult2)
								{
									cachedResult2 =
											replaceTransparentColor(
													cachedResult2,
													Color.white.getRGB());

									// The overlay is scaled to the tiling's surrounding size and
									// not to this copy's pixel size.
									overlaidImage.getGraphics().drawImage(cachedResult2, 0, 0,
											playfieldTiling.getSurroundingWidth(), playfieldTiling.getSurroundingHeight(), null);
								}
							}

							cachedResult = overlaidImage;
						}

						// Fog is applied last, so it also darkens the player colors and the
						// unexplored overlay.
						if (0 != neverTouched)
						{
							cachedResult = applyFogOfWarToColor(cachedResult);
						}
					}

					// The cache is keyed by the full image key, so each flag combination is built
					// once per image set.
					_zoomLevel.getImageSet(_topologyMode).storeImage(NKey, cachedResult);
				}
			}
		}
		return cachedResult;
	}

	protected static BufferedImage getTemplateImage(
			ZoomLevel _zoomLevel,
			int _column,
			int _row,
			TopologyMode _topologyMode)
	{
		BufferedImage result = null;

		try
		{
			result = _zoomLevel.getImageSet(_topologyMode).getTemplateImageTile(_column, _row);
		}
		catch (RasterFormatException usually_index_out_of_bounds_exception_for_illegal_icon)
		{
			logger.error("Unexpected exception for drawable with image position (" + _column + "," + _row + ")", usually_index_out_of_bounds_exception_for_illegal_icon);
		}

		return result;
	}

	/** Replaces all template foreground pixels in the given image by the player's color and all template background pixels by the player's background color.
	 * @param originalImage [in] input image to scan for template colored pixels and to replace them.
	 * @param player [in] player color that is used to replace.
	 * @return a new buffered image with the pixels replaced.
	 */
	public static BufferedImage replacePlayerRGB(BufferedImage originalImage, PlayerColor player)
	{
		BufferedImage cachedResult = replaceRGB(
				originalImage,
				TEMPLATE_PLAYER_FOREGROUND_RGB,
				player.getColor().getRGB());

		cachedResult = replaceRGB(
				cachedResult,
				TEMPLATE_PLAYER_BACKGROUND_RGB,
				player.getBackground().getRGB());

		logger.trace("replacePlayerRGB: playerColorKey=" + player.getKey() + ", foreground=0x" + Integer.toHexString(player.getColor().getRGB()));

		return cachedResult;
	}

	/** Replaces all pixels with the given RGB (ignoring alpha) by the new RGB, keeping the alpha value.
	 * @param originalImage [in] input image to scan for pixels to replace.
	 * @param oldRgb [in] compare with this RGB.
	 * @param newRgb [in] replacement RGB.
	 * @return a new buffered image with the pixels replaced.
	 */
	public static BufferedImage replaceRGB(BufferedImage originalImage, int oldRgb, int newRgb)
	{
		int y1 = originalImage.getHeight();
		int x1 = originalImage.getWidth();

		// The result is always a new ARGB image; the input image is never changed.
		BufferedImage d = new BufferedImage(
				x1,
				y1,
				BufferedImage.TYPE_INT_ARGB);

		for (int x = 0; x < x1; x += 1)
		{
			for (int y = 0; y < y1; y += 1)
			{
				int rgbPixel = originalImage.getRGB(x, y);

				// Only the low 24 bits are compared, so pixels match whatever their alpha is, and
				// the alpha is kept when replacing.
				if (Bitfield32.getBits(rgbPixel, BA_RGB) == Bitfield32.getBits(oldRgb, BA_RGB))
				{
					rgbPixel = Bitfield32.setBits(rgbPixel, BA_RGB, newRgb);
				}

				d.setRGB(x, y, rgbPixel);
			}
		}

		return d;
	}

	public static BufferedImage applyFogOfWarToColor(BufferedImage originalImage)
	{
		int y1 = originalImage.getHeight();
		int x1 = originalImage.getWidth();

		BufferedImage d = new BufferedImage(
				x1,
				y1,
				BufferedImage.TYPE_INT_ARGB);

		for (int x = 0; x < x1; x += 1)
		{
			for (int y = 0; y < y1; y += 1)
			{
				d.setRGB(x, y, applyFogOfWarToColor(originalImage.getRGB(x, y)));
			}
		}

		return d;
	}

	public static int applyFogOfWarToColor(int _rgba)
	{
		// darken each color channel to 85%, keep alpha
		int r = ((_rgba >> 16) & 0xFF) * 0x55 / 0x64;
		int g = ((_rgba >> 8) & 0xFF) * 0x55 / 0x64;
		int b = ((_rgba >> 0) & 0xFF) * 0x55 / 0x64;

		int rgba =
				r << 16
						| g << 8
						| b << 0 | (_rgba & ~0xFFFFFF);

		return rgba;
	}

	public static BufferedImage replaceTransparentColor(BufferedImage originalImage, int giveRgb)
	{
		int y1 = originalImage.getHeight();
		int x1 = originalImage.getWidth();

		BufferedImage d = new BufferedImage(
				x1,
				y1,
				BufferedImage.TYPE_INT_ARGB);

		for (int x = 0; x < x1; x += 1)
		{
			for (int y = 0; y < y1; y += 1)
			{
				d.setRGB(x, y, changeARGBColorToTransparent(originalImage.getRGB(x, y), giveRgb));
			}
		}

		return d;
	}

	private final static int changeARGBColorToTransparent(int _argb, int giveRGB)
	{
		int result = _argb;

		// pixels matching the given RGB become fully transparent
		if (Bitfield32.getBits(result, BA_RGB) == Bitfield32.getBits(giveRGB, BA_RGB))
		{
			// The RGB bits stay as they are and only alpha becomes zero.
			result = Bitfield32.setBits(result, BA_ALPHA, 0);
		}

		return result;
	}

	/** Bit area for the RGB bits within an ARGB value.
	 */
	public final static BitArea BA_RGB = new BitArea(0, 24);
	/** Bit area for the alpha bits within an ARGB value.
	 */
	public final static BitArea BA_ALPHA = new BitArea(24, 8);

	// ///////////////////////////////////////////////////

	protected static Logger logger = Logger.getLogger("DrawableObject");

	/**
	 * The templates paint player areas in these marker colors, which are replaced per player when
	 * the image is built.
	 */
	protected final static int TEMPLATE_PLAYER_FOREGROUND_RGB = 0x00FF0000;
	protected final static int TEMPLATE_PLAYER_BACKGROUND_RGB = 0x00800000;
	private static final long serialVersionUID = 1L;

	private int imageKey = 0;

	/** CTor, just setting up the logger configuration.
	 */
	public TileTemplate()
	{
		logger.setToShowThread(true);
		logger.setLogLevel(Logger.INFO);
	}

	@Override
	public void paint(
			Graphics _g,
			Point _where,
			ZoomLevel _zoom,
			TopologyMode _topologyMode)
	{
		paintTile(_g, _where, getImageKey(), _zoom, _topologyMode);
	}

	@Override
	public void paint(Graphics _g,
			Point _where,
			float _playfieldX,
			float _playfieldY,
			int _imageKey,
			float _yOffset,
			ZoomLevel zoomLevel,
			TopologyMode _topologyMode)
	{
		// A positive offset both shifts the tile down and turns on clipping; zero or negative
		// values draw without a clip.
		paintTile(_g, _where, _imageKey, _playfieldX, _playfieldY + _yOffset, 0.0f < _yOffset, zoomLevel, _topologyMode);
	}

	public final BufferedImage createImage(ZoomLevel _zoomLevel, TopologyMode _topologyMode)
	{
		return createImage(getImageKey(), _zoomLevel, _topologyMode);
	}

	/**
	 * @return the image key
	 * @see de.selvodor.empire.logic.Tileable#getImageKey()
	 */
	@Override
	public int getImageKey()
	{
		return imageKey;
	}

	/**
	 * @param value value for setting
	 * @see de.selvodor.empire.logic.Tileable#setImageKey(int)
	 */
	@Override
	public void setImageKey(int value)
	{
		// irrelevant bit areas are reduced to zero
		imageKey = value & getTTD(value).normalizationMask;
	}

	/** Inner helper method: Inits "template type" and "template index", all other bits are zero.
	 * @param type tile type
	 * @param templateIndex template index
	 */
	protected void initImageKey(ImageKey.TType type, int templateIndex)
	{
		Bitfield32 bf = new Bitfield32();
		bf.setBits(ImageKey.BA_TTYPE, type.ordinal());
		bf.setBits(ImageKey.BA_TEMPLATE, templateIndex);

		this.setImageKey(bf.getAll());
	}

	/**
	 * @see de.selvodor.empire.logic.Tileable#getPlayerId()
	 */
	@Override
	public int getPlayerId()
	{
		// Every template tile reports 15 as its player color ID unless a subclass overrides this.
		return Player.ID_NONE;
	}

	/** Returns tool tip, which is the name.
	 * @see de.selvodor.empire.logic.Tileable#getToolTip(de.selvodor.empire.logic.GameView)
	 */
	@Override
	public I18NStringWithFillIns getToolTip(GameView _gameView)
	{
		return getName();
	}

	@Override
	public char getLogRepresentation()
	{
		return getTTD(imageKey).logRepresentation;
	}

}
