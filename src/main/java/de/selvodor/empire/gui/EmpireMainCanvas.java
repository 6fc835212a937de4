/*
 * Swing panel that draws the game and turns left-clicks into map positions for the owning window.
 * Each paint picks one of three states from the window: a title image scaled to fit when no game
 * runs, a fill in the player's color while a player gets ready, or the map as the current player
 * sees it. The map paint stores the canvas offset in mapOffset. Both map2canvas and canvas2map use
 * that offset, so a click is mapped with the offset of the last paint. The preferred and minimum
 * sizes follow the map's pixel size at the window's zoom level and are set again by
 * notifyMapSizeChanged.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.Commandable;
import de.selvodor.empire.logic.GameMapInfo;
import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.GameViewProperties;
import de.selvodor.empire.logic.MapViewMode;
import de.selvodor.empire.logic.MilitaryBranch;
import de.selvodor.empire.logic.MovePath;
import de.selvodor.empire.logic.MoveResult;
import de.selvodor.empire.logic.Player;
import de.selvodor.empire.logic.PositionedTileable;
import de.selvodor.empire.logic.StepRatingMap;
import de.selvodor.empire.logic.StepRatingPosition;
import de.selvodor.empire.logic.TileTemplate;
import de.selvodor.empire.logic.Tileable;
import de.selvodor.empire.logic.Unit;
import de.selvodor.empire.logic.ZoomLevel;
import de.selvodor.tools.CollectionUtil;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.PlayfieldDimension;
import de.selvodor.tools.PlayfieldDistance;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.PlayfieldTiling;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.log.Logger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collection;
import java.util.ConcurrentModificationException;

import javax.swing.JPanel;

public class EmpireMainCanvas extends JPanel implements MouseListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used as the preferred size, and so also as the minimum size, while no game properties exist.
	 */
	private static final Dimension MINIMUM_SIZE = new Dimension(400, 300);

	/** Vector of length 0. */
	private static PlayfieldDistance NULL_VECTOR = new PlayfieldDistance(0, 0);

	private final Logger logger;
	/**
	 * The owning window supplies the game facade, zoom level, current player and display flags. It
	 * is asked again on every paint and click and receives the map position of each left-click.
	 */
	private final EmpireMainWindow parent;

	/**
	 * De minimale groote van het scherm (bereken in constructor).
	 */
	private Dimension minimumSize = new Dimension(120, 120);

	/**
	 * De proposed grootte van het scherm (afgeleid door {@link #notifyMapSizeChanged()}).
	 */
	private Dimension preferredSize = new Dimension(360, 240);

	/**
	 * De offset van de game map op de canvas (berekent met {@link #getOffset(GameProperties)}).
	 */
	private Point mapOffset = new Point();

	/**
	 * Afbeelding om als titel te gebruiken (geladen bij eerste schermaanroep en gehouden).
	 */
	private BufferedImage titleImage = null;

	/**
	 * Calls notifyMapSizeChanged before the panel is laid out, which already asks
	 * parent.getGameFacadeProxy(), so the window must have its facade proxy ready when the canvas
	 * is built.
	 */
	public EmpireMainCanvas(final EmpireMainWindow parent)
	{
		this.logger = Logger.getLogger(getClass());
		this.parent = parent;

		setBackground(Color.black);
		notifyMapSizeChanged();

		addMouseListener(this);
	}

	/**
	 * Only the left button acts. canvas2map returns null when there are no game properties, so
	 * clicks before a game starts are ignored. Any Throwable is logged and not passed on to the
	 * AWT event thread.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		try
		{
			logger.trace("mouseClicked: " + e.paramString());

			if (e.getButton() == MouseEvent.BUTTON1)
			{
				PlayfieldPosition target = canvas2map(e.getX(),e.getY());
				if (null != target)
				{
					parent.actionAtPosition(target);
				} // End if (null != target)
			} // End if
		}
		catch (final Throwable t)
		{
			logger.errorWithStackTrace("This should never happen!", t);
		} // End try
	}

	/**
	 * The other MouseListener callbacks have no behavior here.
	 */
	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * Paint the arena.
	 */
	@Override
	public void paintComponent(final Graphics g)
	{
		try
		{
			// Clears the panel with the black background before one of the branches below paints
			// over it.
			super.paintComponent(g);

			if (!parent.isGameRunning())
			{
				paintTitle(g);
			}
			else if (Player.ID_NONE != parent.getCurrentPlayerId())
			{
				// In the get-ready state only the player's background color is shown and the map
				// stays hidden.
				if (parent.isGetReady())
				{
					paintPlayerGetReadyBackground(g);
				}
				else
				{
					// Paint from the point of view of the player with currentPlayerId
					paintGameMap((Graphics2D)g, parent.getCurrentPlayerId());
				}
			}
			else
			{
				// The current player id is not set to any player,
				// but paint something anyway
				paintPlayerGetReadyBackground(g);
				g.setColor(Color.DARK_GRAY);
				g.drawString("No game view!", 50, 50);
			}
		}
		catch (final Throwable t)
		{
			// Any error while painting is logged instead of leaving the Swing paint call.
			logger.errorWithStackTrace("This should never happen!", t);
		} // End try
	}

	/**
	 * Fill the canvas with the background color of the current player.
	 */
	private void paintPlayerGetReadyBackground(final Graphics g)
	{
		final Dimension d = getSize();

        final int currentPlayerId = parent.getCurrentPlayerId();
		final Player player;
		if (Player.ID_NONE != currentPlayerId)
		{
			// The current player id is used directly as an index into the players array, so ids
			// other than Player.ID_NONE must be valid indices.
			player = parent.getGameProperties().getPlayers()[currentPlayerId];
		}
		else
		{
			player = Player.PLAYER_NONE;
		} //End if

		g.setColor(player.getBackground());
		g.fillRect(0,0,d.width,d.height);
	}

	/**
	 * Paint the title.
	 */
	private void paintTitle(Graphics g)
	{
		// Loads the image on the first call. If loading failed, titleImage stays null and loading
		// is tried again on the next paint.
		getTitleImage();
		Dimension d = getSize();
		// This fill also forms the bands left around the image when the aspect ratios differ.
		g.setColor(Color.decode("0xb97a57"));
		g.fillRect(0,0,d.width,d.height);
		if (null != titleImage)
		{
			// Guards the ratio below against division by a zero height before the panel has been
			// laid out.
			if (0 < d.width && 0 < d.height)
			{
				float screenRatio = ((float) d.width) / (float) d.height;
				float imageRatio = ((float) titleImage.getWidth()) / 
								   ((float) titleImage.getHeight());
				Rectangle r = new Rectangle();
				logger.trace("Screen size=(" + d.width + "," + d.height
						+ ")" + screenRatio + " vs " + imageRatio);
				// Fits the image inside the panel and keeps its aspect ratio. Example: a panel of
				// 800x600 (ratio 1.333) and an image of 1600x900 (ratio 1.778) give width 800,
				// height round(800/1.778)=450 and y=(600-450)/2=75.
				if (screenRatio < imageRatio)
				{
					r.x = 0;
					r.width = d.width;
					r.height = Math.round(r.width / imageRatio);
					r.y = (d.height - r.height) / 2; 
				}
				else
				{
					r.y = 0;
					r.height = d.height;
					r.width = Math.round(r.height * imageRatio);
					r.x = (d.width - r.width) / 2;
				} //end if
				g.drawImage(titleImage,
						r.x, r.y, r.width, r.height, null);
			} //end if
		} //end if
		else
		{
			// Text used instead when no title image could be loaded.
			g.setColor(Color.yellow);
			g.drawString("Empire", 50, 50);
		} //end if
	}

	/**
	 * Paint the game map.
	 */
	private void paintGameMap(final Graphics2D g2d, final int currentPlayerId)
	{
		final GameFacadeProxy game = parent.getGameFacadeProxy();
		final Dimension d = getSize();

		// Clear background
		g2d.setColor(Color.DARK_GRAY);
		g2d.fillRect(0,0,d.width,d.height);

		// Draw the arena.
		// 1st pass: base layer (terrain)
		ZoomLevel zoomLevel = ZoomLevel.INSTANCES[this.parent.getZoomLevel()]; 
		// Map contents as seen by the given player, so each player gets their own view of the map.
		GameMapInfo mapInfo = game.createGameMapInfo(currentPlayerId);
		GameProperties gameProperties = game.getGameProperties();
		TopologyMode topologyMode = gameProperties.getTopologyMode();
		final PlayfieldTiling tiling = zoomLevel.getPlayfieldTiling(topologyMode);
		// The offset is recomputed from the current panel size on every paint. The mouse targeting
		// below and later clicks use the value stored here.
		mapOffset = getOffset(gameProperties);
		PlayfieldDimension fieldSize = mapInfo.getSize();
		MapViewMode mapViewMode = game.getMapViewMode(currentPlayerId);
		PlayfieldPosition pos = new PlayfieldPosition();
		Point p = new Point();
		for (int x=0;x<fieldSize.getWidth(); ++x)
		{
			// The row range comes from getYMin and getYMax for each column, so columns may cover
			// different rows depending on the topology.
			for (int y=gameProperties.getYMin(x); y<gameProperties.getYMax(x); ++y)
			{
				pos.setLocation(x,y);
				map2canvas(p, pos, false);
				try
				{
					TileTemplate.paintTile(g2d, p, mapInfo.getMapAt(pos), zoomLevel, topologyMode);
				}
				catch (Exception e)
				{
					// A failing tile is logged and skipped so the rest of the map still paints.
					logger.fatal("Catched exception at " + pos.toString() + " with field " + mapInfo.getMapAt(pos), e);
				}
			} // End for y
		} // End for x

		// The blinking item is drawn over the terrain only when the window reports the blink phase
		// on.
		if (parent.isCommandableInFocusBlinking())
		{
			PositionedTileable pf = mapInfo.getBlinking();
			if (null != pf)
			{
				map2canvas(p, pf.getPosition(), false);
				pf.paint(g2d, p, zoomLevel, topologyMode);
				logger.trace("Painting blinking drawable " + pf + " at " + pf.getPosition().toString());
			}
		}

		float strokeWidth = zoomLevel.strokeWidth;
		// A thin 1-pixel stroke for secondary lines and a stroke as wide as the zoom level's
		// stroke width for paths and reachable targets.
		BasicStroke stdStroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		BasicStroke movePathStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		
		// A zero unit bitmask skips the whole unit layer, including the focus overlays and the
		// move animation.
		if (0 != mapViewMode.bitmaskUnitsToShow)
		{
			try
			{
				if (mapViewMode.isShowingAnimation())
				{
					Commandable commandableInFocus = mapInfo.getVisibleCommandableInFocus();
					if (null != commandableInFocus)
					{
						PlayfieldPosition posOfcommandableInFocus = commandableInFocus.getPosition();
						
						// A focused Unit gets either a targeting line, while a target-selection
						// order is pending, or the step-rating overlay and best path.
						if (commandableInFocus instanceof Unit)
						{
							Unit picked = (Unit)commandableInFocus;
								StepRatingMap stepRatings = picked.getStepRatings();
								if (null != parent.getTargetSelectionOrder())
								{
									// The mouse screen position minus this panel's screen location
									// gives the mouse position in canvas pixels.
									Point mousePt = MouseInfo.getPointerInfo().getLocation();
									Point widgetPt = getLocationOnScreen();
									
									Point pointOfCommandableInFocus = map2canvas(posOfcommandableInFocus, true);
									PlayfieldPosition targetPf = canvas2map(mousePt.x - widgetPt.x,
																	 mousePt.y - widgetPt.y);
									// If the target has a step rating, the unit can reach it: a
									// yellow distance label and a thick white line are drawn.
									// Otherwise only a thin light-gray line is drawn.
									if (null != targetPf && 0 != mapInfo.getMapAt(targetPf))
									{
										Point targetPt = map2canvas(targetPf, true);
										Color lineColor = Color.lightGray;
										BasicStroke lineStyle = stdStroke;
									    if (null != stepRatings)
									    {
										    StepRatingPosition rating = stepRatings.get(targetPf);
										    if (null != rating)
										    {
												g2d.setColor(Color.yellow);
												// The label is placed up and to the left of the tile
												// center, by half the tile's surrounding size.
												g2d.drawString(Integer.toString(rating.distanceFromStart),
														targetPt.x - tiling.getSurroundingWidth() / 2,
														targetPt.y - tiling.getSurroundingHeight() / 2);
												lineColor = Color.white;
												lineStyle = movePathStroke;
										    } //end if
									    }
									    
										g2d.setStroke(lineStyle);
									    g2d.setColor(lineColor);
										g2d.drawLine(pointOfCommandableInFocus.x, pointOfCommandableInFocus.y,
												   targetPt.x, targetPt.y);
									} // End if
								}
								else
								{
									ZoomLevel level = ZoomLevel.INSTANCES[parent.getZoomLevel()];
									// The full rating overlay is drawn only when the zoom level
									// permits distance info and the player's view properties
									// enable it.
									if (level.isDistanceInfoPermitted && null != stepRatings)
									{	
										Point pt1 = new Point();
										GameViewProperties gvp = game.getGameViewProperties(game.getCurrentPlayerId());
										if (null != gvp && gvp.isShowingDistanceInfo())
										{
											g2d.setStroke(stdStroke);
											PlayfieldPosition targetPF = new PlayfieldPosition();
											PlayfieldPosition sourcePF = new PlayfieldPosition();
											Point pt2 = new Point();
											for (int x=0;x<stepRatings.getSize(0); ++x)
											{
												targetPF.setX(x);
												for (int y=0;y<stepRatings.getSize(1); ++y)
												{
													targetPF.setY(y);
													StepRatingPosition rating = stepRatings.get(targetPF);
													if (null != rating && null != rating.stepTaken)
													{
														g2d.setColor(rating.isOnShortestPath() ? Color.white : Color.red);
														map2canvas(pt1, targetPF, true);
														gameProperties.calcSourcePositionOfMoveStep(sourcePF, rating.stepTaken, targetPF);
														map2canvas(pt2, sourcePF, true);
														// Draws a third of the way from the rated tile
														// toward the tile the step came from. Example:
														// pt1=(100,100) and pt2=(130,70) give a line ending
														// at (110,90). White marks the shortest path and red
														// any other path.
														g2d.drawLine(pt1.x,pt1.y,pt1.x+(pt2.x-pt1.x)/3,pt1.y+(pt2.y-pt1.y)/3);
														g2d.drawString(Integer.toString(rating.distanceFromStart),pt1.x,pt1.y);
														if (rating.isHomeBase)
														{
															g2d.setColor(Color.white);
															// The polygon needs the uncentered tile point,
															// unlike the centered points used for the lines.
															map2canvas(pt1, targetPF, false);
															g2d.drawPolygon(tiling.polygon(targetPF, pt1, 0));
														}
													}
												} //End for y
											} // End for x
										} //End if
									
										// The walk below changes startPathPos0, so it works on a
										// clone of the unit's position.
										PlayfieldPosition startPathPos0 = picked.getPosition().clone();
										PlayfieldPosition targetPF = new PlayfieldPosition();
										Point pt2 = new Point();
										// Follow the best rated neighbors, at most 100 steps
										int n = 100;
										// Greedy walk from the unit: each step moves to the
										// neighbor whose rating compares greater than the current
										// one and than every neighbor checked before it. The walk
										// stops when no neighbor is better, when the current
										// position has no rating, or after 100 segments.
										while (true)
										{
											StepRatingPosition currRating = stepRatings.get(startPathPos0);
											if (null != currRating)
											{
												DigitalJoystickDirection nextDir = null;
												StepRatingPosition nextRating = currRating;
												for (DigitalJoystickDirection dir : gameProperties.getNeighborDirections(startPathPos0))
												{
													StepRatingPosition rating = stepRatings.get(gameProperties.wrap(startPathPos0, dir));
													if (null != rating && 0 < rating.compareTo(nextRating))
													{
														nextRating = rating;
														nextDir = dir;
													}
												}
												if (null != nextDir)
												{
													// found start to draw
													logger.trace("Path continues from " 
																 + startPathPos0.toString() 
																 + " to " 
																 + nextDir.key
																 + " --> " + nextRating);
													g2d.setStroke(movePathStroke);
													g2d.setColor(Color.yellow);
													// The target is built without wrapping, so the
													// segment is drawn to the adjacent tile even across
													// a wrapping edge. wrapInside then brings the
													// position back onto the map for the next rating
													// lookup.
													targetPF.addInplace(startPathPos0, 
															   gameProperties.renormDistanceVector(nextDir.getDistanceVector(), startPathPos0));
													map2canvas(pt1, startPathPos0, true);
													map2canvas(pt2, targetPF, true);
													g2d.drawLine(pt1.x,pt1.y,pt2.x,pt2.y);
													startPathPos0.setLocation(targetPF);
													gameProperties.wrapInside(startPathPos0);
													// n reaches 0 right after the 100th segment, which
													// ends the loop and makes the check below log it.
													if (--n > 0)
													{
														continue;
													}
												}
											}
											break;
										} // end while
										if (0 >= n)
										{
											logger.debug("Too many loops!");
										} //end if										
									} //end if
								} //end else
						} // End if
						else if (parent.isCommandableInFocusBlinking())
						{
							// A focused commandable that is not a Unit is marked with a crosshair
							// during the blink phase.
							map2canvas(p, posOfcommandableInFocus, false);
							mapInfo.getCrosshair().paint(g2d, p, zoomLevel, topologyMode);
						} // End if (commandableInFocus instanceof Unit)
					} // End if (null != commandableInFocus)
	
						MoveResult.Role restLayer[] = MoveResult.Role.values().clone();
	
						// Paint the units of the animated move again.
						CollectionUtil.revert(restLayer);
						for (MoveResult.Role pl : restLayer)
						{
							MoveResult mr = mapInfo.getAnimationMoveResult();
							if (null != mr)
							{
								MoveResult.CommandableInfo ci = mr.getCommandableInfo(pl);
								if (null != ci)
								{
									PlayfieldPosition pos2 = ci.position; 
									Unit unit = ci.getUnit();
									if (null != pos2 && null != unit)
									{
										paintTileOffGrid(g2d, zoomLevel, mapInfo,
												   topologyMode, p, unit, pl, pos2, ci.imageKey);
									} // End if
								} // End if
							} // End if
						} // End for
	
						// Fight overlays are indexed by role ordinal. They are drawn after the
						// units, at each role's animated position.
						PositionedTileable playAreaOverlays[] = mapInfo.getFightOverlays();
						if (null != playAreaOverlays)
						{
							for (MoveResult.Role pl : MoveResult.Role.values())
							{
								final Tileable playAreaOverlay = playAreaOverlays[pl.ordinal()];
								if (null != playAreaOverlay)
								{
									MoveResult mr = mapInfo.getAnimationMoveResult();
									if (null != mr)
									{
										MoveResult.CommandableInfo ci = mr.getCommandableInfo(pl);
										if (null != ci)
										{
											paintTileOffGrid(g2d, zoomLevel, mapInfo,
													   topologyMode, p, playAreaOverlay, pl,
													   ci.position, playAreaOverlay.getImageKey());
										} //end if
									} // End if
								} //end if
							} //end for
						} // End if
					} //end if
			}
			catch (ConcurrentModificationException e)
			{
				//ignore
			}
		} //end if
		
        // Path mode draws every stored move path with animated dashes and, while a target order is
        // pending, a targeting line measured in air distance.
        if (mapViewMode.equals(MapViewMode.PATH))
        {
	        // paint move paths
	        float dash1b[] = {1f, 3f * strokeWidth - 1f};
	        // Adds up the dash pattern. With strokeWidth 2 the pattern is {1, 5} and its length is
	        // 6.
	        float dashPatternLength = 0;
	        for (float dash : dash1b)
	        {
	        	dashPatternLength += dash;
	        } //End for
	        
	        long animationStep = parent.getStep();
	        BasicStroke movePathStrokes[] = new BasicStroke[3];
			for (int i = 0; i < 3; ++i)
	        {
	        	// The three strokes are shifted by a third of the pattern each (0, 2 and 4 for
	        	// length 6), so branches that share a line are staggered. The window step moves
	        	// the phase so the dashes appear to travel. These strokes are indexed by
	        	// MilitaryBranch ordinal, so only ordinals 0 to 2 have one.
	        	movePathStrokes[i] = 
	        		new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, dash1b,
	        					MathUtil.modulo(dashPatternLength / 3.0f * i - animationStep / BlinkingState.DURATION_IN_STEPS[EmpireMainWindow.PST.ordinal()], dashPatternLength));
	        } //End for
			
        	// Paint move paths for the current player
        	Collection<MovePath> movePaths = game.getMovePaths(currentPlayerId);
            Point endPtA = new Point();
            Point endPtB = new Point();
			// Each path is one straight centered line from start to end, drawn once for each
			// colored branch it serves.
			for (MovePath movePath : movePaths)
			{
				PlayfieldPosition startPos = movePath.getStartPos(); 
				PlayfieldPosition endPos = movePath.getEndPos(); 
				
				map2canvas(endPtA, startPos, true);
				map2canvas(endPtB, endPos, true);
				
	        	for (MilitaryBranch branch : MilitaryBranch.values())
				{
					if (null != branch.color && movePath.isForMilitaryBranch(branch))
					{
		        		g2d.setStroke(movePathStrokes[branch.ordinal()]);
		        		g2d.setColor(branch.color);
						g2d.drawLine(endPtA.x,endPtA.y,
					    		     endPtB.x,endPtB.y);
					} // End if
				} // End for MilitaryBranch branch
			} //End for MovePath movePath
			
			if (null != parent.getTargetSelectionOrder())
			{
				Point mousePt = MouseInfo.getPointerInfo().getLocation();
				Point widgetPt = getLocationOnScreen();
				
				Commandable commandableInFocus = game.getVisibleCommandableInFocus(currentPlayerId);
				// The focused commandable is dereferenced without a check, so one must be visible
				// whenever a target-selection order is pending.
				PlayfieldPosition posOfCommandableInFocus = commandableInFocus.getPosition();
				Point targetPt = new Point();
				// endPtA is reused here as the start point of the targeting line.
				map2canvas(endPtA, posOfCommandableInFocus, true);
				PlayfieldPosition targetPf = canvas2map(mousePt.x - widgetPt.x,
																 mousePt.y - widgetPt.y);
				if (null != targetPf)
				{
					map2canvas(targetPt, targetPf, true);
					Color lineColor = Color.lightGray;
					// The air-distance label and the white line appear only for targets inside the
					// field's dimensions.
					if (targetPf.isWithin(fieldSize))
					{
						g2d.setColor(Color.yellow);
						g2d.drawString(Integer.toString(gameProperties.calcAirDistance(commandableInFocus.getPosition(), targetPf)),
								targetPt.x - tiling.getSurroundingWidth() / 2,
								targetPt.y - tiling.getSurroundingHeight() / 2);
						lineColor = Color.white;
					} //end if
					g2d.setStroke(movePathStroke);
					g2d.setColor(lineColor);
					g2d.drawLine(endPtA.x, endPtA.y,
							   targetPt.x, targetPt.y);
				} //end if
			}
        } //end if
	}

	/**
	 * Paints a tileable at pos2, moved toward pos2 plus the animation vector by moveProgress and
	 * measured in tile spacings. Example: p=(40,40), p3=(72,40), spaceWidth 32 and progress 0.5
	 * give an x shift of 0.5. A null vector means no shift.
	 */
	private void paintTileOffGrid(final Graphics2D g2d, ZoomLevel zoomLevel,
			final GameMapInfo mapInfo, final TopologyMode topologyMode, Point p,
			final Tileable playAreaOverlay, MoveResult.Role pl,
			PlayfieldPosition pos2, final int imageKey)
	{
		float dyingProgress =
			mapInfo.getAnimationDyingProgress(pl);
		PlayfieldDistance v1 = mapInfo.getAnimationMoveVector(pl);
		float moveProgress =
			mapInfo.getAnimationMoveProgress(pl);
		if (null == v1)
		{
			v1 = NULL_VECTOR;
		}
		map2canvas(p, pos2, false);
		PlayfieldPosition pos3 = pos2.add(v1);
		Point p3 = new Point();
		map2canvas(p3, pos3, false);
		PlayfieldTiling tiling = zoomLevel.getPlayfieldTiling(topologyMode);
		playAreaOverlay.paint(
				g2d,
				p,
				(float)(((p3.getX()-p.getX())/tiling.getSpaceWidth()) * moveProgress),
				(float)(((p3.getY()-p.getY())/tiling.getSpaceHeight()) * moveProgress),
				imageKey,
				dyingProgress,
				zoomLevel, topologyMode);
	}

	/**
	 * Variant that allocates and returns a new Point.
	 */
	Point map2canvas(PlayfieldPosition pf, boolean centered)
	{
		Point p = new Point();
    	map2canvas(p, pf, centered);
    	return p;
    }

	
	/**
	 * The conversion is done by the game properties with the offset from the last paint and the
	 * current zoom level. Centered gives the tile center used for lines, while tiles and polygons
	 * take the uncentered point.
	 */
	void map2canvas(Point p, PlayfieldPosition mp, boolean centered)
	{
    	parent.getGameFacadeProxy().getGameProperties().map2canvas(p, mp, mapOffset, ZoomLevel.INSTANCES[parent.getZoomLevel()], centered);            	
    }

    /**
     * Returns null when no game properties exist.
     */
    private PlayfieldPosition canvas2map(final int cx, final int cy)
    {
    	final PlayfieldPosition result;
    	GameProperties gameProperties = parent.getGameFacadeProxy().getGameProperties();
		if (null != gameProperties)
		{
			ZoomLevel zoomLevel = ZoomLevel.INSTANCES[parent.getZoomLevel()];
			result = gameProperties.canvas2map(cx, cy, mapOffset, zoomLevel);
		}
		else
		{
			result = null;
		} //End if
    	return result;
    }

    /**
     * Notify this view that the size of the game map has changed.
     */
	public void notifyMapSizeChanged()
	{
		final GameProperties gameProperties = parent.getGameFacadeProxy().getGameProperties();
		// Without a game, the title image is loaded and the fixed minimum size is used. With a
		// game, the map's pixel size at the current zoom level is used.
		if (null == gameProperties)
		{
			getTitleImage();
			preferredSize.width = MINIMUM_SIZE.width;
			preferredSize.height = MINIMUM_SIZE.height;
		}
		else
		{
			Dimension newSize = gameProperties.getMapSizeInPixels(ZoomLevel.INSTANCES[parent.getZoomLevel()], false);
			preferredSize.width = newSize.width;
			preferredSize.height = newSize.height;
		}
		// The minimum equals the preferred size, so a layout that honors minimum sizes will not
		// shrink the panel below the map.
		minimumSize.width = preferredSize.width;
		minimumSize.height = preferredSize.height;
		setPreferredSize(preferredSize);
		setMinimumSize(minimumSize);
		// Makes the enclosing layout pick up the new sizes.
		revalidate();
	}

	/**
	 * Lazy loading of a title image.
	 * @return image.
	 */
    private BufferedImage getTitleImage()
    {
		// On a read failure titleImage stays null, so each later call tries again and logs the
		// error again.
		if (null == titleImage)
		{
			try
			{
				titleImage = TileTemplate.loadImage("Title.png");
			}
			catch (final IOException e) {
				logger.error("Unable to read image Title.png", e);
		    }
		} // End if
		return titleImage;
    }

    private Point getOffset(GameProperties gameProperties)
    {
    	Point result = new Point();
    	Rectangle2D.Float bounds = gameProperties.getMapBoundary();
    	Dimension size = getSize();
    	ZoomLevel zoomLevel = ZoomLevel.INSTANCES[parent.getZoomLevel()];
    	
    	// The offset stays (0,0) when the game properties report no map boundary.
    	if (null != bounds)
    	{
    		PlayfieldTiling tiling = zoomLevel.getPlayfieldTiling(gameProperties.getTopologyMode());
	    	result.x = calcOffsetDimension(bounds.x, bounds.width,
	    			tiling.getSpaceWidth(), size.width);
	    	result.y = calcOffsetDimension(bounds.y, bounds.height,
	    			tiling.getSpaceHeight(), size.height);
    	}
    	return result;
    }
    
	private int calcOffsetDimension(float originCoord, float mapsDimension,
			int tileDimension, int widgetDimension)
	{
		// Centers the map in the panel and then adds the origin in pixels. Example: panel 800, map
		// 20 tiles of 32 = 640 pixels, origin 0 gives (800-640)/2 = 80. Negative results are
		// clamped to 0: a panel of 500 gives -70, and so 0.
		int result = (widgetDimension - Math.round(mapsDimension * tileDimension)) / 2
					 + Math.round(originCoord * tileDimension);
		if (result < 0)
		{
			result = 0;
		} //End if
		return result;
	}

}
