/*
 * Collects pending game events as a bit mask, together with the player they concern, the
 * commandable prompting for orders and the state of a running animation. Adding an event also adds
 * the events it implies, so an observer testing a single bit sees the consequences as well.
 * Mutators are synchronized and reset clears the state. Clone hands out a shallow copy, and
 * marshal and the Marshaller constructor read and write the fields in the same order.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.log.Logger;

/**
 * This class contains a bitfield.
 * The bit values are used to signal the current state of the gameController.
 * Implementation uses synchronized to support multi-threading.
 */
public class GameNotification implements Cloneable, Marshallable
{
    /**
     * Each value is a single bit, so masks can be combined with | and tested with isEvent.
     */
    public static final int MASK_STATUS_MESSAGE =                  1;

    /**
     * The Orders for the Commandable showing the commandablePrompting
     * are changed.
     */
    public static final int MASK_ORDERS =                          2;

    /**
     * The MapViewMode has changed.
     */
    public static final int MASK_MAP_MODE =                        4;

    /**
     * The position in focus has changed.
     */
    public static final int MASK_POSITION_IN_FOCUS =              16;

    /**
     * The next unit that can be commanded is now in focus.
     * Implies MASK_POSITION_IN_FOCUS.
     */
    public static final int MASK_COMMANDABLE_IN_FOCUS =           32;

    /**
     * The player in focus has changed.
     * Implies MASK_POSITION_IN_FOCUS and MASK_COMMANDABLE_IN_FOCUS.
     */
    public static final int MASK_PLAYER_IN_FOCUS =                64;


    /**
     * A city has produced a new Unit.
     */
    public static final int MASK_UNIT_PRODUCED =                 128;


    /**
     * The user requested to rename a city or unit.
     */
    public static final int MASK_RENAME_REQ =                    256;


    /**
     * The user requested to change the production/units on board
     * of a city.
     */
    public static final int MASK_CHANGE_PROD_REQ =               512;


    /**
     * The user toggles the mode to edit the path of a unit.
     */
    public static final int MASK_EDIT_MOVE_PATH_REQ =           1024;


    /**
     * A new game was started.
     * Implies MASK_POSITION_IN_FOCUS, MASK_COMMANDABLE_IN_FOCUS and
     * MASK_PLAYER_IN_FOCUS.
     */
    public static final int MASK_NEW_GAME_STARTED =             4096;

    /**
     * A valid localPlayerId is not represented any longer on the map.
     */
    public static final int MASK_GAME_LOST =                    8192;

    /**
     * All other localPlayerIds are not represented any longer on the map.
     */
    public static final int MASK_GAME_WON =                    16384;


    /**
     * Bitwise OR of the MASK_ constants currently pending.
     */
    private int eventMask;
    private int playerId;
    private CommandableKey commandablePrompting;
    private boolean isAnimationRunning;
    private MoveResult animationMoveResult;
    private AnimationPart animationPart;
    private int animationPartStep;


    private Logger logger = Logger.getLogger(this.getClass());


    public GameNotification()
    {
        this.logger.setToShowThread(true);
        this.logger.setLogLevel(Logger.DEBUG);
        reset();
    }


    /**
     * Behaves like the default constructor followed by addEvent(eventMask, onlyPlayerInFocus), so
     * implied events are set too.
     */
    public GameNotification(int eventMask, int onlyPlayerInFocus)
    {
        this.logger.setToShowThread(true);
        this.logger.setLogLevel(Logger.DEBUG);
        reset();
        addEvent(eventMask, onlyPlayerInFocus);
    }


    /**
     * Reads the fields in exactly the order marshal writes them, with the animation part stored as
     * an ordinal and -1 for null. Every field is read here, so reset is not called.
     */
    public GameNotification(Marshaller marshaller, GameView gameView)
    {
        this.logger.setToShowThread(true);
        this.logger.setLogLevel(Logger.DEBUG);
        this.eventMask = marshaller.readInt();
        this.playerId = marshaller.readInt();
        if (!marshaller.readNullIndicator())
        {
            setCommandablePrompting(new CommandableKey(marshaller));
        }
        this.isAnimationRunning = marshaller.readBoolean();
        if (marshaller.readNullIndicator())
        {
            this.animationMoveResult = null;
        }
        else
        {
            this.animationMoveResult = new MoveResult(gameView, marshaller);
        }
        int idx = marshaller.readInt();
        this.animationPart =  (-1 == idx)
            ? null : AnimationPart.values()[idx];
        this.animationPartStep = marshaller.readInt();
    }


    public void marshal(Marshaller marshaller)
    {
        marshaller.writeInt(this.eventMask);
        marshaller.writeInt(this.playerId);
        marshaller.writeNullOrMarshallable(this.commandablePrompting);
        marshaller.writeBoolean(this.isAnimationRunning);
        marshaller.writeNullOrMarshallable(this.animationMoveResult);
        marshaller.writeInt((null == this.animationPart)
            ? -1 : this.animationPart.ordinal());
        marshaller.writeInt(this.animationPartStep);
    }


    /**
     * Always throws; instances are restored through the Marshaller constructor instead.
     */
    public Marshallable demarshal(Marshaller marshaller)
    {
        throw Marshaller.createConstantMarshallableDemarshallingException();
    }


    synchronized void reset()
    {
        this.eventMask = 0;
        this.commandablePrompting = null;
        this.playerId = Player.ID_NONE;
        this.animationMoveResult = null;
        this.animationPart = null;
        this.animationPartStep = 0;
    }


    public synchronized boolean isEvent(int mask)
    {
        return (0 != (this.eventMask & mask));
    }


    /**
     * Implications are tested against the argument, not the accumulated mask. Example: adding
     * MASK_NEW_GAME_STARTED (4096) also sets 16, 32 and 64, which gives 0x1070; adding
     * MASK_COMMANDABLE_IN_FOCUS alone adds only MASK_POSITION_IN_FOCUS.
     */
    synchronized void addEvent(int eventMask)
    {
        this.eventMask |= eventMask;
        setPlayerId(this.playerId);
        addFollowingEvents(eventMask, MASK_NEW_GAME_STARTED,
            MASK_POSITION_IN_FOCUS | MASK_COMMANDABLE_IN_FOCUS
            | MASK_PLAYER_IN_FOCUS);

        addFollowingEvents(eventMask, MASK_PLAYER_IN_FOCUS,
            MASK_POSITION_IN_FOCUS | MASK_COMMANDABLE_IN_FOCUS);

        addFollowingEvents(eventMask, MASK_COMMANDABLE_IN_FOCUS,
            MASK_POSITION_IN_FOCUS);

        // Traces only when the argument itself contains MASK_PLAYER_IN_FOCUS.
        if (0 != (eventMask & MASK_PLAYER_IN_FOCUS))
        {
            this.logger.trace("addEvent " + Integer.toHexString(eventMask)
                + ", resulting in " + Integer.toHexString(this.eventMask));
        }
    }


    /**
     * The player is set before the event is added, so the event is recorded for that player.
     */
    synchronized void addEvent(int event, int playerId)
    {
        setPlayerId(playerId);
        addEvent(event);
    }


    public synchronized void clearEvent(int mask)
    {
        // Clears only the given bits; implied events that were added with them stay set.
        this.eventMask = this.eventMask & ~mask;
    }


    private void addFollowingEvents(int eventMask,
        int impact, int impliedEvents)
    {
        if (0 != (eventMask & impact))
        {
            this.eventMask |= impliedEvents;
        }
    }


    public int getPlayerId()
    {
        return this.playerId;
    }


    void setPlayerId(int playerId)
    {
        this.playerId = playerId;
    }


    public CommandableKey getCommandablePrompting()
    {
        return this.commandablePrompting;
    }


    synchronized void setCommandablePrompting(
        CommandableKey commandablePrompting)
    {
        this.commandablePrompting = commandablePrompting;
    }


    public MoveResult getAnimationMoveResult()
    {
        return this.animationMoveResult;
    }


    public AnimationPart getAnimationPart()
    {
        return this.animationPart;
    }


    public int getAnimationPartStep()
    {
        return this.animationPartStep;
    }


    public boolean isAnimationRunning()
    {
        return this.isAnimationRunning;
    }


    /**
     * Both steps are needed, because setAnimationMoveResult(null) alone leaves isAnimationRunning
     * true.
     */
    public synchronized void cleanAnimationRunning()
    {
        setAnimationMoveResult(null);
        this.isAnimationRunning = false;
    }


    /**
     * A new non-null result resets part and step, raises the status-message and position-in-focus
     * events and marks the animation as running. Passing null does not clear isAnimationRunning.
     */
    synchronized void setAnimationMoveResult(
        MoveResult animationMoveResult)
    {
        this.animationMoveResult = animationMoveResult;
        this.animationPart = null;
        this.animationPartStep = 0;
        if (null != animationMoveResult)
        {
            addEvent(MASK_STATUS_MESSAGE | MASK_POSITION_IN_FOCUS);
            this.isAnimationRunning = true;
        }
    }


    /**
     * Unlike setAnimationMoveResult, this adds no events and does not change isAnimationRunning.
     */
    synchronized void setAnimationPart(
        MoveResult animationMoveResult, AnimationPart part, int partStep)
    {
        this.animationMoveResult = animationMoveResult;
        this.animationPart = part;
        this.animationPartStep = partStep;
    }


    /**
     * Object.clone copies fields by reference, so the clone shares the MoveResult, the key and the
     * logger with this instance.
     */
    public synchronized GameNotification clone()
    {
        try
        {
            return (GameNotification)super.clone();
        }
        catch (CloneNotSupportedException exc)
        {
            // ignore
        }
        throw new IllegalStateException("Unable to clone");
    }


    /**
     * A pending animation result alone does not make the notification non-empty; only the mask and
     * the running flag count.
     */
    public synchronized boolean isEmpty()
    {
        return ((0 == this.eventMask) && !this.isAnimationRunning);
    }


    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append(super.toString());
        b.append("(");

        b.append("mask=");
        b.append("0x");
        b.append(Integer.toHexString(this.eventMask));
        b.append("; ");

        b.append("player=");
        b.append("0x");
        b.append(Integer.toHexString(this.playerId));
        b.append("; ");

        b.append("cmdl=");
        b.append(this.commandablePrompting);
        b.append("; ");

        b.append("anim=");
        // The part name is followed directly by the step number, with no separator between them.
        if (this.isAnimationRunning)
        {
            if (null == this.animationPart)
            {
                b.append("null");
            }
            else
            {
                b.append(this.animationPart.toString());
            }
            b.append(this.animationPartStep);
        }
        else
        {
            b.append("None");
        }
        b.append(" result=");
        if (null == this.animationMoveResult)
        {
            b.append("null");
        }
        else
        {
            b.append(this.animationMoveResult.toString());
        }

        b.append(")");

        return b.toString();
    }
}
