/*
 * Common base for orders: each pairs an OrderTemplate, which supplies the type id, message key
 * prefix and makesSense check, with an optional commandable and game state. An order without a
 * commandable is generic; createGenericOrder builds these, and cloneIfNeededForCommandable copies
 * them onto a concrete commandable. Marshalling writes only the type byte, and Factory.create
 * reads that byte back and passes the stream to the matching subclass constructor. Subclasses
 * implement evaluate, and orders with a destination override prepareRating so findNextMove can
 * choose a step from the backward rating.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.log.Logger;

import java.util.List;

/*
 * Base class for Orders.
 */
public abstract class Order implements Marshallable, Cloneable
{
private static final long serialVersionUID = 1L;
	
	public final static String POSTFIX_SAFETY_QUESTION = ".SafetyQuestion";            

	protected final static String ERRORMSG_TRANSIENT = "This is a transient order that is executed immediatly.";
	
	protected Logger logger = Logger.getLogger(this.getClass());
	
	/*
	 * The strategy taken by the type of order.
	 */
	public final OrderTemplate template;

	/*
	 * Not marshalled - game state is linked externally.
	 */
	private GameState gameState;
	
	/*
	 * This is the commandable the order gets executed on. In contrary to the template,
	 * the commandable is instance-specific.
	 */
	private Commandable commandable; 

	/**
	 * Generic orders carry neither game state nor commandable. GOTO and ESCORT return null here,
	 * and any unlisted byte throws with the type in hexadecimal.
	 */
	public static Order createGenericOrder(byte orderType)
	{
		Order retval = null;
        switch (orderType)
        {
        case OrderTemplate.TYPE_CLEAR_ALERTS:       retval = new OrderClearAlerts(null,null); break;
		case OrderTemplate.TYPE_BUILD_AIRBASE:      retval = new OrderBuildAirbase(null, null); break;
        case OrderTemplate.TYPE_CLEAR_ORDERS:       retval = new OrderClearOrders(null, null); break;
        case OrderTemplate.TYPE_CHANGE_MOVE_PATHS:  retval = new OrderDefineMovePaths(null, null); break;
        case OrderTemplate.TYPE_CHANGE_PRODUCTION:  retval = new OrderChangeProduction(null, null); break;
		case OrderTemplate.TYPE_DISBAND:            retval = new OrderDisband(null, null); break;
        case OrderTemplate.TYPE_HOME:               retval = new OrderHome(null, null); break;
        case OrderTemplate.TYPE_EXPLORE:            retval = new OrderExplore(null, null); break;
        case OrderTemplate.TYPE_LOAD:               retval = new OrderLoad(null, null); break;
        case OrderTemplate.TYPE_RENAME:             retval = new OrderRename(null, null); break;
        case OrderTemplate.TYPE_UNLOAD:             retval = new OrderUnload(null, null); break;
        case OrderTemplate.TYPE_SENTRY:             retval = new OrderSentry(null, null); break;
        case OrderTemplate.TYPE_SKIP_MOVE:          retval = new OrderSkipMove(null, null); break;
        case OrderTemplate.TYPE_GOTO:               retval = null; break; // goto
        case OrderTemplate.TYPE_ESCORT:             retval = null; break; // escort
		default:
            throw new IllegalArgumentException("Unknown order type " + Integer.toHexString(orderType));
		}
		return retval;
	}

	protected Order(
		GameState gameState, 
		Commandable commandable,
		OrderTemplate template
        )
    {
		this.logger.setLogLevel(Logger.DEBUG);
        this.gameState = gameState;
        this.commandable = commandable;
        this.template = template;
	}
	
	/**
	 * This constructor reads nothing from the stream; the type byte has already been consumed by
	 * Factory.create before a subclass constructor is called.
	 */
	protected Order(
		GameState gameState,
		Commandable commandable,
		OrderTemplate template,
		Marshaller marshaller
        )
	{
		this.logger.setLogLevel(Logger.DEBUG);
		this.gameState = gameState;
		this.commandable = commandable;
		this.template = template;
	}

	public void marshal(Marshaller marshaller)
	{
		marshaller.writeByte(this.getOrderType()); // see Factory for demarshalling
	}

	public Marshallable demarshal(Marshaller marshaller)
	{
		throw Marshaller.createConstantMarshallableDemarshallingException();
	}
	
	protected byte getOrderType()
	{
		return this.template.id;
	}
	
	protected GameState getGameState()
	{
		return this.gameState;
	}
    
    /**
     * A generic order uses the current view; a bound order uses the view of the player encoded in
     * its commandable's key.
     */
    protected GameView getGameView()
    {
        if (null == this.commandable)
        {
            return this.gameState.getCurrentGameView();
        }
        else
        {
            return this.gameState.getGameView(this.commandable.getKey().getPlayerId());
        }
    }
	
	/**
	 * Only generic orders may be relinked. The field is assigned before the check, so the new
	 * state is already in place when the exception is thrown.
	 */
	public void setGameState(GameState gameState)
	{
		this.gameState = gameState;
		if (null != this.commandable)
		{
			throw new IllegalStateException("Changing game makes no sense for order linked to unit.");
		}
	}
	
	public Commandable getCommandable()
	{
		return this.commandable;
	}

	/**
	 * Clones the order for placement into a commandable.
	 */
	public Order cloneIfNeededForCommandable(Commandable targetCmdbl)
	{
		// Always returns a shallow copy. Only a generic order's copy is bound to targetCmdbl; a
		// bound order's copy keeps its original commandable.
		Order clone = clone();
		if (null == getCommandable())
		{
			clone.commandable = targetCmdbl;
		}
		return clone;
	}

	public String getMessageKeyPrefix()
	{ return this.template.messageKeyPrefix; }

	public I18NStringWithFillIns getToolTip(Commandable cmdbl)
	{
		// The commandable argument is not used here; the key is the template prefix plus .Text.
		return new I18NStringWithFillIns(getMessageKeyPrefix() + ".Text", null, null);
	}
	
	public I18NStringWithFillIns getToolTip()
	{
		return getToolTip(getCommandable());
	}
	
	/*
	 * An order bound to a commandable may only be checked for that commandable.
	 */
	public boolean makesSense(Commandable uOnTarget)
	{
        // Generic orders ask the template using the current view. Bound orders accept only their
        // own commandable and throw for any other. They report false when that commandable's
        // player id is Player.ID_NONE.
        boolean retval = false;
        if (null == this.commandable)
        {
            retval = this.template.makesSense(getGameView(), uOnTarget);
        }
        else
        {
            if (uOnTarget.equals(this.commandable))
            {
                if (Player.ID_NONE != uOnTarget.getPlayerId())
                {
                    retval = this.template.makesSense(getGameView(), uOnTarget);
                }
            }
            else
            {
                throw new IllegalStateException("Why do you call this for another commandable?");
            }
        }
        return retval;
	}
	
	/*
	 * Hook for orders that are fulfilled automatically.
	 */
	public boolean isFulfilled()
	{
		return true;
	}
	
	public boolean makesSense()
	{ 
		// For a generic order this passes null as the target to the template check.
		return makesSense(this.commandable);
	}
	
	/**
	 * Returns null by default; getSafetyQuestionDefault builds the key from the prefix plus
	 * .SafetyQuestion, as OrderBuildAirbase uses it.
	 */
	public String getSafetyQuestion() // override in subclasses as needed
	{
		return null;
	}
	
	protected String getSafetyQuestionDefault()
	{
		return getMessageKeyPrefix() + POSTFIX_SAFETY_QUESTION;
	}
	/*
	 * Orders with a target destination override this to prepare the rating used by findNextMove.
	 */
	public boolean prepareRating()
	{
		// Returning false makes findNextMove return null without touching the unit.
		return false;
	}
	
	protected void calculateForwardRating(StepRatingPurpose purpose)
	{
		// Requires the commandable to be a Unit. Existing step ratings are reused; the forward
		// rating is computed only when none are present.
		Unit u = (Unit)getCommandable();
		if (null == u.getStepRatings())
		{
			u.calculateForwardRating(purpose);
		}		
	}
	
	public abstract MoveResult evaluate(boolean alreadyStarted);

	public Order clone()
	{
		try
		{
            // Object.clone gives a shallow copy that shares template, logger, game state and
            // commandable with the original.
            return (Order)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException("Clone didn's work", e);
		}
	}
	
	public String toString()
	{
		return this.template.toString();
	}
	
	/*
	 * This one can be used by all Orders with a target position
	 * to have the goto job done, based on the backward rating.
	 */
	protected MoveResult findNextMove(Unit unit)
	{
		MoveResult retval = null;
		// The unit must be this order's own commandable, compared by identity.
		if (unit != this.getCommandable())
		{
			throw new IllegalStateException("Wrong unit");
		}
		// The steps build on each other: prepareRating readies the target, the backward rating is
		// computed, and the move options are then filtered with the NORMAL purpose.
		if (prepareRating())
		{
			this.logger.trace("findNextMove: Calculating backwards rating for " + unit.toString() + " with order " + toString());
			unit.calculateBackwardRating();
			List<DigitalJoystickDirection> options = unit.calcMoveOptions();
			retval = unit.filterOptions(this.getGameView(), options, StepRatingPurpose.NORMAL);
		}
		return retval;
	}

	/**
	 * Lets code that expects a Marshallable demarshal an order: it keeps the state and commandable
	 * and passes them to create.
	 */
	public static class Factory implements Marshallable
	{
		public static Order create(GameState gameState, Commandable commandable, Marshaller marshaller)
		{
			Order retval = null;
			// Five types (build airbase, clear orders, disband, unload, skip move) return null
			// after only the byte is read. Any type not listed, such as TYPE_RENAME or
			// TYPE_CLEAR_ALERTS, reaches the default and throws.
			byte orderType = marshaller.readByte();
	        switch (orderType)
	        {
	        case OrderTemplate.TYPE_BUILD_AIRBASE:      retval = null; break; // trivial int key
	        case OrderTemplate.TYPE_CLEAR_ORDERS:       retval = null; break; // trivial int key
	        case OrderTemplate.TYPE_DISBAND:            retval = null; break; // trivial int key
	        case OrderTemplate.TYPE_HOME:               retval = new OrderHome(gameState, commandable, marshaller); break;
	        case OrderTemplate.TYPE_EXPLORE:            retval = new OrderExplore(gameState, commandable, marshaller); break;
	        case OrderTemplate.TYPE_GOTO:               retval = new OrderGoTo(gameState, commandable, marshaller); break;
	        case OrderTemplate.TYPE_LOAD:               retval = new OrderLoad(gameState, commandable, marshaller); break;
	        case OrderTemplate.TYPE_UNLOAD:             retval = null; break; // trivial int key
	        case OrderTemplate.TYPE_SENTRY:             retval = new OrderSentry(gameState, commandable, marshaller); break;
	        case OrderTemplate.TYPE_SKIP_MOVE:          retval = null; break; // trivial int key
	        case OrderTemplate.TYPE_ESCORT:             retval = new OrderEscort(gameState, commandable, marshaller); break;
	        default:
	            throw new IllegalArgumentException("Unknown order type " + Integer.toHexString(orderType));
			}
			return retval;
		}
		
		private final GameState gameState;
		private final Commandable commandable;
		
		public Factory(GameState gameState, Commandable commandable)
		{
			this.gameState = gameState;
			this.commandable = commandable;
		}
		
		public void marshal(Marshaller marshaller)
		{
			// Only demarshalling is supported, so marshalling always throws.
			throw new IllegalArgumentException("Factory is never marshalled.");
		}

		public Marshallable demarshal(Marshaller marshaller)
		{
			return create(this.gameState, this.commandable, marshaller);
		}
	}
}
