package de.selvodor.empire.logic;

import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.TopologyMode;

import java.awt.Graphics;
import java.awt.Point;

/** This class delegates all calls to one of the inner objects.
 * It allows to display the same object more than once in case the Playfield view is "wrapped around".
 */
public class TileObjectDelegate implements PositionedTileable
{
	/**
	 * Several delegates can wrap the same tileable, so image key changes through one are visible
	 * through all of them.
	 */
	private final Tileable tileable;
	/**
	 * The position belongs to this copy and can differ from the wrapped object's own position.
	 */
	private final PlayfieldPosition position;

	/** CTor: Wraps the given tileable at the given position.
	 */
	TileObjectDelegate(Tileable _tileable, PlayfieldPosition _position)
	{
		tileable = _tileable;
		position = _position;
	}

	/** CTor: Wraps the given tileable at its own position.
	 */
	TileObjectDelegate(PositionedTileable _base)
	{
		tileable = _base;
		// This takes the position once at construction, so later moves of the base are not
		// reflected here.
		position = _base.getPosition();
	}

	@Override
	public PlayfieldPosition getPosition()
	{
		return position;
	}

	@Override
	public String toString()
	{
		return tileable.toString() + " at " + position.toString();
	}

	@Override
	public int getImageKey()
	{
		return tileable.getImageKey();
	}

	@Override
	public void setImageKey(int imageKeyValue)
	{
		// This writes through to the shared tileable and so affects every copy that wraps it.
		tileable.setImageKey(imageKeyValue);
	}

	@Override
	public int getPlayerId()
	{
		return tileable.getPlayerId();
	}

	@Override
	public I18NStringWithFillIns getName()
	{
		return tileable.getName();
	}

	@Override
	public I18NStringWithFillIns getToolTip(GameView view)
	{
		return tileable.getToolTip(view);
	}

	@Override
	public char getLogRepresentation()
	{
		return tileable.getLogRepresentation();
	}

	@Override
	public void paint(Graphics _g, Point _where, ZoomLevel _zoom, TopologyMode _topologyMode)
	{
		tileable.paint(_g, _where, _zoom, _topologyMode);
	}

	@Override
	public void paint(
			Graphics _g,
			Point _where,
			float clipX, float clipY,
			int _imageKey,
			float _yOffset,
			ZoomLevel _zoom,
			TopologyMode _topologyMode)
	{
		tileable.paint(_g, _where, clipX, clipY, _imageKey, _yOffset, _zoom, _topologyMode);
	}

}
