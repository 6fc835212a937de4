package de.selvodor.empire.logic;

import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.TopologyMode;

import java.awt.Graphics;
import java.awt.Point;

/** Interface for objects having a graphical content.
 * A Tileable has an image key for addressing an image set, but no inherent image.
 */
public interface Tileable
{
	/** Gets the graphics data for this tile.
	 * @return the image key
	 */
	public int getImageKey();

	/** Sets the graphics data for this tile.
	 * @param imageValueKey value for setting
	 */
	public void setImageKey(int imageValueKey);

	/** Gets the player color ID (=number index) for the given drawable.
	 * @return Player color ID for the given drawable.
	 */
	public int getPlayerId();

	/** Display name, used as tool tip as well.
	 * @return I18NStringWithFillIns
	 */
	public I18NStringWithFillIns getName();

	/** Returns tool tip string for intended graphical representation.
	 * @return String
	 */
	public I18NStringWithFillIns getToolTip(GameView _gameView);

	/* Returns a character which is a short representation for this object.
	 * To be used for logging games, searching for moves or parsing game status strings along with data
	 * The character should not be any white space character, and not be used multiple times.
	 * @return character short id
	 */
	public char getLogRepresentation();

	/** Paint main content on graphics context without additional selection, frame or owner area function.
	 * @param _g Graphics context to draw on.
	 * @param _where position where to paint
	 * @param _zoom zoom level
	 * @param _topologyMode topology mode used for selecting the image set and tiling
	 */
	public void paint(
			Graphics _g,
			Point _where,
			ZoomLevel _zoom,
			TopologyMode _topologyMode);

	/** Paint the given image key at an offset given in playfield spaces.
	 * @param _g Graphics context to draw on.
	 * @param _where position where to paint
	 * @param _clipX horizontal offset in playfield spaces
	 * @param _clipY vertical offset in playfield spaces
	 * @param _imageKey image key to paint
	 * @param _yOffset additional vertical offset; a positive value enables clipping
	 * @param _zoom zoom level
	 * @param _topologyMode topology mode used for selecting the image set and tiling
	 */
	public void paint(
			Graphics _g,
			Point _where,
			float _clipX,
			float _clipY,
			int _imageKey,
			float _yOffset,
			ZoomLevel _zoom,
			TopologyMode _topologyMode);
}
