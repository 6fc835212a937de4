/*
 * Builds a snapshot of what the map display needs from a GameView: a grid of image keys per field,
 * one blinking tile, fight overlays and the move and dying state of the current animation. The
 * constructor does all the work, in a fixed order. It fills the grid with field images, then
 * overwrites tiles with visible units, then with commandables involved in an animation, and
 * finally sets the crosshair. Later writes win over earlier ones, both in the grid and for the
 * blinking tile. The getters only read this snapshot, and the per-role animation getters filter it
 * by role.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.PlayfieldDimension;
import de.selvodor.tools.PlayfieldDistance;
import de.selvodor.tools.PlayfieldPosition;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

/**
 * This class creates, what has to be displayed on the map.
 * This is different for all the MapViewModes and depends on whether
 * an Animation is running or not.
 */
public class GameMapInfo
{
    /**
     * Returned by getMapAt when no grid was built, which happens when the constructor got a null
     * GameView.
     */
    public static final int UNDEFINED = -1;

    private PlayfieldDimension size;
    /**
     * Indexed [x][y] and sized from calcMapMemorySize rather than from the logical size; cells the
     * constructor never visits keep the array default 0.
     */
    private int[][] mapTileObjectKeys;
    private Commandable visibleCommandableInFocus;
    /**
     * Holds only one tile; each setBlinking call replaces the previous one, so whatever is set
     * last is the tile that blinks.
     */
    private PositionedTileable blinking;

    /**
     * Indexed by MoveResult.Role ordinal; an entry stays null for a role without a visible
     * overlay.
     */
    private PositionedTileable[] fightOverlays
        = new PositionedTileable[2];
    private PlayfieldDistance animationMoveVector;
    private float animationMoveProgress;
    private float animationDyingProgress;
    private MoveResult animationMoveResult;


    /**
     * A ConcurrentModificationException while collecting the units
     * is ignored.
     * @param gameView
     */
    public GameMapInfo(GameView gameView)
    {
        // With a null GameView every field keeps its default, so getMapAt returns UNDEFINED and
        // the other getters return null or 0.
        if (null != gameView)
        {
            this.size = gameView.getMapSize();
            PlayfieldDimension memSize = gameView.getMap().getProperties()
                .calcMapMemorySize(this.size);
            int w = memSize.getWidth();
            int h = memSize.getHeight();
            this.mapTileObjectKeys = new int[w][h];
            MapViewMode mapViewMode = gameView.getMapViewMode();
            PlayfieldPosition p = new PlayfieldPosition();
            for (int x = 0; x < this.size.getWidth(); x++)
            {
                // Only rows y in [getYMin(x), getYMax(x)) are visited, so the range of valid rows
                // can differ from column to column.
                for (int y = gameView.getMap().getProperties().getYMin(x);
                    y < gameView.getMap().getProperties().getYMax(x); y++)

                {
                    p.setLocation(x, y);
                    FieldAlike field = gameView.getAt(p);
                    int imageKey = field.getImageKey();
                    // In PRODUCTION mode a city owned by the current player shows the image of its
                    // unit in production instead of the field image, but only when that unit's id
                    // is 0 or more.
                    if (MapViewMode.PRODUCTION == mapViewMode)
                    {
                        if (field.isCity())
                        {
                            if (gameView.getGameState().getCurrentPlayerId()
                                    == field.getPlayerId())
                            {
                                FieldCity fieldCity = (FieldCity)field.getField();
                                if (0 <= fieldCity.getUnitInProduction().id)
                                {
                                    imageKey = gameView.getCityUnitInProductionImageKey(fieldCity);
                                }
                            }
                        }
                    }
                    setMapAt(p, imageKey);
                }
            }

            // ConcurrentModificationException needs no handling here
            if (0 != mapViewMode.bitmaskUnitsToShow)
            {
              // If the unit or commandable collections change during iteration, the exception ends
              // the rest of this block; the grid keeps what was written so far and the animation
              // fields keep their defaults.
              try
              {
                // Keys in this set are skipped in the unit loop and drawn later from their
                // animation info instead.
                Set<CommandableKey> commandablesNotToShow =
                    gameView.calcCommandablesInvolved();
                this.visibleCommandableInFocus =
                    gameView.getVisibleCommandableInFocus();
                for (UnitAlike unit : gameView.getUnits())
                {
                    // A unit is considered only if the bit for its template id is set in the
                    // mode's unit mask.
                    if ( !Bitfield32.isBit(mapViewMode.bitmaskUnitsToShow,
                        unit.getKey().getTemplateId() ) )
                    {
                        continue;
                    }

                    PlayfieldPosition pos = unit.getPosition();
                    boolean show = false;
                    if ( !commandablesNotToShow.contains(unit.getKey()) )
                    {
                        // A unit standing in a city is never drawn, so the city image stays on the
                        // grid; in NORMAL mode the focused unit still blinks.
                        if (gameView.getAt(pos).isCity())
                        {
                            show = false;
                            if ((MapViewMode.NORMAL == mapViewMode)
                                    && (null != this.visibleCommandableInFocus))
                            {
                                if (unit.getKey().equals(
                                        this.visibleCommandableInFocus.getKey()))
                                {
                                    setBlinking(unit);
                                }
                            }
                        }
                        else if (null != unit.getParentKey())
                        {
                            // A unit with a parent key is not drawn as a tile; in NORMAL mode the
                            // focused one can still blink.
                            show = false;
                            if ((MapViewMode.NORMAL == mapViewMode)
                                    && (null != this.visibleCommandableInFocus))
                            {
                                if (unit.getKey().equals(
                                        this.visibleCommandableInFocus.getKey()))
                                {
                                    setBlinking(unit);
                                }
                            }
                        }
                        else
                        {
                            // In NORMAL mode the focused unit is left off the grid, so it shows
                            // only as the blinking tile. It is drawn only when the focused
                            // commandable is a Unit whose parent key equals this unit's key.
                            if ((MapViewMode.NORMAL == mapViewMode)
                                    && (null != this.visibleCommandableInFocus)
                                    && unit.getKey().equals(
                                        this.visibleCommandableInFocus.getKey()))
                            {
                                // the unit in focus is shown by blinking
                                setBlinking(unit);
                                if (this.visibleCommandableInFocus instanceof Unit)
                                {
                                    Unit unitInFocus =
                                        (Unit)this.visibleCommandableInFocus;

                                    show = unit.getKey().equals(
                                        unitInFocus.getParentKey());
                                }
                            }
                            else
                            {
                                // Every other unit on an open field is drawn and overwrites the
                                // field image.
                                show = true;
                            }
                        }
                    }
                    if (show)
                    {
                        setMapAt(gameView, pos, unit);
                    }
                }

                // This runs after the unit loop, so the tiles of involved commandables overwrite
                // units drawn there.
                if (mapViewMode.isShowingAnimation())
                {
                    if (null != this.visibleCommandableInFocus)
                    {
                        PlayfieldPosition pos = this.visibleCommandableInFocus.getPosition();
                        // When the focus is not a Unit, a crosshair at its position replaces any
                        // blinking tile chosen in the unit loop.
                        if (!(this.visibleCommandableInFocus instanceof Unit))
                        {
                            setBlinking(new TileObjectDelegate(GameView.getCrosshair(), pos));
                        }
                    }

                    Iterator<CommandableKey> iter = commandablesNotToShow.iterator();
                    while (iter.hasNext())
                    {
                        CommandableKey key = iter.next();
                        MoveResult.CommandableInfo info = gameView.findAnimationInfo(key);
                        // Only visible infos are drawn. Cities are always drawn and cargo never
                        // is. Other commandables are drawn only when the running move result names
                        // them in no role; the named ones are handled through the animation fields
                        // below.
                        if (gameView.isVisible(info))
                        {
                            boolean show;
                            Commandable commandable = info.commandable;
                            if (null == commandable)
                            {
                                show = false;
                            }
                            else if (commandable instanceof FieldCity)
                            {
                                show = true;
                            }
                            else if (info.isCargo)
                            {
                                show = false;
                            }
                            else
                            {
                                Animation animation = gameView.getCurrentAnimation();
                                if (null == animation)
                                {
                                    show = true;
                                }
                                else
                                {
                                    MoveResult moveResult = animation.getMoveResult();
                                    if (null == moveResult)
                                    {
                                        show = true;
                                    }
                                    else
                                    {
                                        boolean isInvolvedInMoveResult = false;
                                        // The loop stops at the first role whose commandable has a
                                        // matching key.
                                        MoveResult.Role[] roles = MoveResult.Role.values();
                                        for (int i = 0; i < roles.length; i++)
                                        {
                                            Commandable commandableInvolved =
                                                moveResult.getCommandable(roles[i]);
                                            if (null != commandableInvolved)
                                            {
                                                if (commandableInvolved.getKey().equals(commandable.getKey()))
                                                {
                                                    isInvolvedInMoveResult = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (isInvolvedInMoveResult)
                                        {
                                            show = false;
                                        }
                                        else
                                        {
                                            show = true;
                                        }
                                    }
                                }
                            }
                            if (show)
                            {
                                setMapAt(info.position, info.imageKey);
                            }
                        }
                    }
                    Animation animation = gameView.getCurrentAnimation();
                    // Move vector, progress and dying progress are copied only when a move result
                    // exists; otherwise they stay null and 0.
                    MoveResult moveResult = (null == animation) ? null
                        : animation.getMoveResult();
                    if (null != moveResult)
                    {
                        this.animationMoveResult = animation.getMoveResult();
                        this.animationMoveVector = animation.getMoveVector();
                        this.animationMoveProgress =
                            animation.getMoveProgress();
                        this.animationDyingProgress =
                            animation.getDyingProgress();
                        FightOverlay[] fightOverlays = animation.getFightOverlays();
                        if ( null != fightOverlays )
                        {
                            MoveResult.Role[] roles = MoveResult.Role.values();
                            // The animation's overlay array is read in role order, so index i and
                            // roles[i].ordinal() address the same role in both arrays.
                            for (int i = 0; i < roles.length; i++)
                            {
                                MoveResult.CommandableInfo commandableInfo =
                                    moveResult.getCommandableInfo(roles[i]);
                                FightOverlay overlay = fightOverlays[i];
                                if ((null != overlay) && gameView.isVisible(commandableInfo))
                                {
                                    this.fightOverlays[roles[i].ordinal()] =
                                        new TileObjectDelegate(overlay, commandableInfo.position);
                                }
                            }
                        }
                    }
                }
              }
              catch (ConcurrentModificationException cce)
              {
                  // no handling needed
              }
            }

            // This is set last, so in crosshair modes the crosshair at the focus position replaces
            // any blinking tile chosen above.
            if (mapViewMode.isShowingCrosshair())
            {
                PlayfieldPosition positionInFocus = gameView.getPositionInFocus();
                setBlinking(new TileObjectDelegate(GameView.getCrosshair(), positionInFocus));
            }
        }
    }


    private void setMapAt(PlayfieldPosition p, int imageKey)
    {
        this.mapTileObjectKeys[p.getX()][p.getY()] = imageKey;
    }


    /**
     * Writes the image key of the given tileable into the grid at p.
     */
    private void setMapAt(GameView gameView, PlayfieldPosition p,
        Tileable tileable)
    {
        setMapAt(p, tileable.getImageKey());
    }


    public PlayfieldDimension getSize()
    {
        return this.size;
    }


    /**
     * Returns UNDEFINED when no grid exists and 0 for positions outside the array, which is also
     * the value of cells that were never written.
     */
    public int getMapAt(PlayfieldPosition p)
    {
        int tmp = UNDEFINED;
        if (null != this.mapTileObjectKeys)
        {
            try
            {
                tmp = this.mapTileObjectKeys[p.getX()][p.getY()];
            }
            catch (ArrayIndexOutOfBoundsException exc)
            {
                tmp = 0;
            }
        }
        return tmp;
    }


    public PositionedTileable getBlinking()
    {
        return this.blinking;
    }


    public Crosshair getCrosshair()
    {
        return GameView.getCrosshair();
    }


    private void setBlinking(PositionedTileable blinking)
    {
        this.blinking = blinking;
    }


    public Commandable getVisibleCommandableInFocus()
    {
        return this.visibleCommandableInFocus;
    }


    public PositionedTileable[] getFightOverlays()
    {
        return this.fightOverlays;
    }


    public MoveResult getAnimationMoveResult()
    {
        return this.animationMoveResult;
    }


    /**
     * Only the Active role has a move vector; every other role gets null.
     */
    public PlayfieldDistance getAnimationMoveVector(
        MoveResult.Role role)
    {
        PlayfieldDistance tmp = null;
        if (MoveResult.Role.Active == role)
        {
            tmp = this.animationMoveVector;
        }
        return tmp;
    }


    /**
     * Example: for Role.Affected the vector is null, so the result is 0 even while a move is
     * animating.
     */
    public float getAnimationMoveProgress(
        MoveResult.Role role)
    {
        float tmp = 0F;
        if ( null != getAnimationMoveVector(role) )
        {
            tmp = this.animationMoveProgress;
        }
        return tmp;
    }


    /**
     * Bit 4 of the result mask is tested before bit 8, so with a mask of 12 the Active role is the
     * dying one and Affected gets 0.
     */
    public float getAnimationDyingProgress(
        MoveResult.Role role)
    {
        MoveResult moveResult = getAnimationMoveResult();
        MoveResult.Role dyingRole = null;
        if (null != moveResult)
        {
            int resultMask = moveResult.getResultMask();
            if (0 != (resultMask & MoveResult.MOVE_MASK_LOSING_FIGHT))
            {
                dyingRole = MoveResult.Role.Active;
            }
            else if (0 != (resultMask & MoveResult.MOVE_MASK_WINNING_FIGHT))
            {
                dyingRole = MoveResult.Role.Affected;
            }
        }

        Commandable commandable = (null == moveResult)
            ? null : moveResult.getCommandable(role);

        float tmp = 0F;
        // The progress is returned only for the dying role, and only when that role has a
        // commandable whose template id is not 0.
        if ((role == dyingRole) && (null != commandable)
                && (Templates.instance().CMDL_CITY.id != commandable.getKey().getTemplateId()))
        {
            tmp = this.animationDyingProgress;
        }
        return tmp;
    }
}
