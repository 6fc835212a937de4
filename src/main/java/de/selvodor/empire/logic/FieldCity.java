/*
 * Turns a map square into a city with an owner, a nickname and a single unit type in production.
 * Each startTurn adds 1 / getTurnsToProduceNext of progress. Once progress reaches 1, it creates
 * the unit, adds it to the game state and restarts progress at the rules'
 * productionRepetitionBonusFactor. The turn count combines the template's base turns, the owner's
 * handicap, troop support, a preferred-unit factor and productivity. setGameState must be called
 * before any production, capacity, sighting or hit query, and marshal must write fields in the
 * order the marshaller constructor reads them.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Assert;
import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.CollectionUtil;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.log.Logger;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class FieldCity extends Field implements Commandable
{
	private static final long serialVersionUID = 1l;
	// DO NOT WRITE NON-TRANSIENT MEMBER WITHOUT FIXING SERIALIZATION


	private static final CommandableTemplate TEMPLATE = Templates.instance().CMDL_CITY;
	/**
	 * Holds the template id, the owning player and the city id; the key is replaced, not changed,
	 * when the owner changes.
	 */
	private CommandableKey key;
	private String name;
	/**
	 * Percentage that scales production speed; 100 leaves it unchanged, and decreaseProductivity
	 * never takes it below 10.
	 */
	private int productivity = 100;
	private CommandableTemplate preferredUnit = Templates.instance().UNDEFINED; 
	/**
	 * Fraction of the current unit built so far; the unit is produced when this reaches 1.0.
	 */
	private float productionProgress = 0f;
	private CommandableTemplate unitInProduction = Templates.instance().NOTHING;
	private boolean hasSeenEnemiesLately;
	/**
	 * Key of the unit made in the latest startTurn, otherwise null; finishTurn, setProduction and
	 * owner changes clear it.
	 */
	private CommandableKey unitProduced;
	/**
	 * Whether this city already had the next-focus; it is reset at every turn start and end.
	 */
	private boolean wasNexted;
	protected Order order;
	private I18NStringWithFillIns i18nName = null;
	private GameState gameState;
	
	private final static float EPSILON = 0.001f;
	/**
	 * Multipliers on production time: with no preference the time is unchanged, the preferred unit
	 * takes 80% of it and every other unit 110%.
	 */
	private static final double PREFERRED_UNIT_FACTOR_NONE = 1.0;
	private static final double PREFERRED_UNIT_FACTOR_PREFERRED = 0.8;
	private static final double PREFERRED_UNIT_FACTOR_NON_PREFERRED = 1.1;
	
	/**
	 * Below this troop support factor the turn count becomes Integer.MAX_VALUE, so production
	 * effectively stops.
	 */
	private static final double TROOPS_SUPPORT_CUTOFF = 0.01; 
	
	/**
	 * getUnitsToProduce fills this once and then keeps it, so later map changes do not alter it.
	 */
	private List<CommandableTemplate> unitsToProduce = null;

	
	public FieldCity(int id, int xPosition, int yPosition)
	{
		super(xPosition, yPosition, Templates.instance().FIELD_CITY.id); 
		// A new city starts unowned and takes the template's suggested name.
		key = new CommandableKey(TEMPLATE.id, Player.ID_NONE, id);
		name = TEMPLATE.getNameSuggestion();
		hasSeenEnemiesLately = false;
		unitProduced = null;
		order = null;
	}

	public FieldCity(Marshaller marshaller, int xPosition, int yPosition, int fieldImageKey)
	{
		super(marshaller, xPosition, yPosition, fieldImageKey); 
	
		// The read order must mirror marshal after the image key: player, id, name, productivity,
		// preferred unit, progress, unit in production, optional produced unit, then the two
		// flags.
		int playerId = marshaller.readInt();
		int id = marshaller.readInt();
		key = new CommandableKey(TEMPLATE.id, playerId, id);
		name = marshaller.readString();
		productivity = marshaller.readInt();
		preferredUnit = CommandableTemplate.findTemplateById(marshaller.readInt());
		productionProgress = marshaller.readFloat();
		unitInProduction = CommandableTemplate.findTemplateById(marshaller.readInt());
		if ( ! marshaller.readNullIndicator() )
		{
			unitProduced = new CommandableKey(marshaller);
		}
		else
		{
			unitProduced = null;
		}
		hasSeenEnemiesLately = marshaller.readBoolean();
		wasNexted = marshaller.readBoolean();		
		
		order = null;
	}
	
	public void marshal(Marshaller marshaller)
	{
		super.marshal(marshaller);
		marshaller.writeInt(key.getPlayerId());
		marshaller.writeInt(key.getId());
		marshaller.writeString(name);
		marshaller.writeInt(productivity);
		marshaller.writeInt(preferredUnit.id);
		marshaller.writeFloat(productionProgress);
		marshaller.writeInt(unitInProduction.id);
		// A null indicator comes before the optional produced-unit key, which matches
		// readNullIndicator in the constructor.
		if ( ! marshaller.writeNullIndicator(unitProduced) )
		{
			marshaller.writeMarshallable(unitProduced);
		}
		marshaller.writeBoolean(hasSeenEnemiesLately);
		marshaller.writeBoolean(wasNexted);		
	}
	
	public CommandableKey getKey()
	{
		return key;
	}

	void setGameState(GameState gameState)
	{
		this.gameState = gameState;
	}

	void setProductivity()
	{
		RulesComplexity rulesProperties = gameState.getProperties().getRulesComplexity();
		// Only unowned cities get random productivity, 60 plus a random offset. When
		// MathUtil.random(5) returns 0 they also get a random preferred unit from the producible
		// list, which needs the game map.
		if ( rulesProperties.isProductivityRandom && (getPlayerId() == Player.ID_NONE) )
		{
			productivity = 60 + MathUtil.random(100);
			// preferred unit
			if ( 0 == MathUtil.random(5) )
			{
				List<CommandableTemplate> templates = getUnitsToProduce();
				preferredUnit = templates.get(MathUtil.random(templates.size()));
			}
		}
	}

	/**
	 * May be overwritten by subclass.
	 */
	public int getProductivity()
	{
		return productivity;
	}

	public CommandableTemplate getPreferredUnit()
	{
		return preferredUnit;
	}
	
// TileAlike	
	public int getImageKey()
	{
		// Recomputes the display bits on every call and stores them back. Owner colour and the
		// occupied flag need the game state. The look bit follows the city id modulo 2, so id 7
		// gives 1. Without a game state only the look bit is set.
		int imageKey = super.getImageKey();
		if ( null != gameState )
		{
			imageKey = Bitfield32.setBits(imageKey, ImageKey.BA_PLAYER_COLOR, gameState.getPlayer(getPlayerId()).getPlayerColorId());
			imageKey = Bitfield32.setBits(imageKey, ImageKey.BA_NONEMPTY, (gameState.hasUnitsAtPosition(getPosition()) ? 1 : 0));
		}
		imageKey = Bitfield32.setBits(imageKey, ImageKey.BA_LOOK, MathUtil.modulo(key.getId(), 2));
		setImageKey(imageKey);
		return imageKey;
	}

	public I18NStringWithFillIns getName()
	{
		// Built lazily from the nickname; setNickName clears it so the next call rebuilds it.
		if ( null == i18nName )
		{
			i18nName = new I18NStringWithFillIns(null, name, null);
		}
		return i18nName;
	}
	
	public String getNickName()
	{
		return name;
	}

	public void setNickName(String name)
	{
		this.name = name;
		i18nName = null; 
	}

	public boolean needsNickName()
	{
		return CollectionUtil.isNullOrEmpty(name);
	}
	
	public String getNickNameSuggestion()
	{
		return TEMPLATE.getNameSuggestion();
	}

	public I18NStringWithFillIns getToolTip(GameView view)
	{
		return getToolTip(view, 
				this, 
				getPlayerId(), 
				getProductivity(),
				getUnitInProduction(), 
				getTurnsToProduce(), 
				hasSeenEnemiesLately());
	}

	public static I18NStringWithFillIns getToolTip(GameView view, FieldAlike fieldAlike, int ownerId, int productivity, CommandableTemplate unitInProduction, int turnsToProduce, boolean hasSeenEnemiesLately)
	{
		I18NStringWithFillIns name = new I18NStringWithFillIns("Game.City.Name", null, new I18NStringWithFillIns[]{fieldAlike.getName()});
		
		I18NStringWithFillIns productionProgress = I18NStringWithFillIns.EMPTY;
		I18NStringWithFillIns productivityText = I18NStringWithFillIns.EMPTY;
		I18NStringWithFillIns units = I18NStringWithFillIns.EMPTY;
		I18NStringWithFillIns enemies = I18NStringWithFillIns.EMPTY;
		I18NStringWithFillIns owner = I18NStringWithFillIns.EMPTY;
		
		// The viewer who owns the city sees productivity (only under random-productivity rules),
		// production with its turns, the unit count and enemy sightings. Any other viewer sees
		// only the owner's name.
		if ( fieldAlike.getPlayerId() == view.getPlayer().getId() )
		{
			if ( view.getProperties().getRulesComplexity().isProductivityRandom )
			{
				productivityText = new I18NStringWithFillIns("Game.City.Productivity", null, new Object[]{Integer.toString(productivity)});
			}			
			if ( ! unitInProduction.isUndefinedOrNothing() )
			{
				productionProgress = new I18NStringWithFillIns("Game.City.Production", null, new Object[]
						{
						new I18NStringWithFillIns(unitInProduction.getNameKey(), null, null), 
						Integer.toString(turnsToProduce)
						});
			}
			Collection<UnitAlike> unitsAtPosition = view.findUnitsAtPosition(fieldAlike.getPosition());
			if ( ! CollectionUtil.isNullOrEmpty(unitsAtPosition) )
			{
				units = new I18NStringWithFillIns("Game.City.Units", null, new String[]{Integer.toString(unitsAtPosition.size())});
			}			
			if ( hasSeenEnemiesLately )
			{
				enemies = new I18NStringWithFillIns("Game.Unit.SightedEnemy", null, null);
 			}
		}
		else
		{
			owner = new I18NStringWithFillIns("Game.City.Player", null, new String[]{view.getPlayer(ownerId).getName()});
		}
		
		logger.log(Logger.TRACE, "getToolTip: unitInProduction=" + unitInProduction.messageKeyPrefix, new IllegalArgumentException("Just to get a stack trace"), true);
		
		// The pattern places the six parts in this order; parts that were not set stay EMPTY.
		return new I18NStringWithFillIns("Game.City.ToolTip", "%0%1%2%3%4%5", new Object[]{name, productivityText, owner, productionProgress, units, enemies});
	}
		
    public int getPlayerId()
    {
    	return key.getPlayerId();
	}

    // logging stuff
    private String logPrefix()
	{
    	return "FieldCity." + getNickName() + ".";
	}
    
	public void setPlayerId(int playerId)
	{
		logger.debug(logPrefix() + "setPlayerId(" + playerId + ")");
		// If the owner is unchanged, nothing is reset. On a new owner, progress restarts and the
		// produced-unit, enemy and next flags are cleared. An unowned city then builds NOTHING,
		// while an owned one builds UNDEFINED so the new owner must choose.
		if ( playerId != key.getPlayerId() )
		{
			key = new CommandableKey(key.getTemplateId(), playerId, key.getId());
			productionProgress = 0f;
			if ( playerId == Player.ID_NONE )
			{
				unitInProduction = Templates.instance().NOTHING;
			}
			else
			{
				unitInProduction = Templates.instance().UNDEFINED;
			}
			hasSeenEnemiesLately = false;
			unitProduced = null;
			resetNext();
		}
	}

    void setProduction(CommandableTemplate templateOfUnit)
    {
		logger.debug(logPrefix() + "setProduction " + templateOfUnit);
    	// Choosing the same unit again keeps its progress, while switching loses it; either way
    	// the city counts as already visited for next-focus.
    	if ( templateOfUnit != unitInProduction )
    	{
    		unitInProduction = templateOfUnit;
    		productionProgress = 0f;
    	}
    	hasSeenEnemiesLately = false;
    	unitProduced = null;
    	wasNexted = true;
	}

    private int roundToTurns(final double turns) 
	{
    	// Rounds up while tolerating float noise: 2.3 gives 3.299 and becomes 3, while 2.0 gives
    	// 2.999 and stays 2. The cast turns values beyond the int range into Integer.MAX_VALUE.
    	return (int) (turns + 1 - EPSILON);
	}

	public int getTurnsToProduce()
    {
		// Only the unbuilt part counts: at progress 0.5 with 6 turns for a fresh unit, 0.5 * 6 = 3
		// turns remain.
		float progressLeft = 1.0f - productionProgress;
		int turnsToProduceNext = getTurnsToProduceNext(unitInProduction);
		return roundToTurns(progressLeft * turnsToProduceNext);  
    }
    
    public CommandableTemplate getUnitInProduction()
    {
    	return unitInProduction;
    }

    public int getTurnsToProduce(CommandableTemplate templateOfUnit)
    {
    	int turnsToProduce;
    	if ( templateOfUnit == unitInProduction )
    	{
    		turnsToProduce = getTurnsToProduce();
    	}
    	else
    	{
    		turnsToProduce = getTurnsToProduceNext(templateOfUnit);
    	}
    	return turnsToProduce;
    }
    
    private int getTurnsToProduceNext(CommandableTemplate templateOfUnit)
    {
    	// setGameState must have been called, because the owner's handicap and troop support come
    	// from the game state.
    	Assert.assertNotNull(gameState);
    	int turns;
    	if ( templateOfUnit.isUndefinedOrNothing() )
    	{
    		// Production of nothing or of an undefined unit never finishes.
    		turns = Integer.MAX_VALUE;
    	}
    	else
    	{
        	double productionHandicapValue = gameState.getPlayer(getPlayerId()).getProductionHandicapValue();
        	double preferredUnitFactor;
        	if ( preferredUnit.isUndefinedOrNothing() )
        	{
        		preferredUnitFactor = PREFERRED_UNIT_FACTOR_NONE;
        	}
        	else 
        	{
        		if ( templateOfUnit.equals(preferredUnit) ) 
        		{
        		    preferredUnitFactor = PREFERRED_UNIT_FACTOR_PREFERRED;
				}
        		else
        		{
        		    preferredUnitFactor = PREFERRED_UNIT_FACTOR_NON_PREFERRED;
				}
			}
        	
			double troopsSupportFactor = gameState.getTroopsSupportFactor(getPlayerId());
    		logger.trace("Turns to produce for " + templateOfUnit.messageKeyPrefix + " is " + productionHandicapValue);

    		if ( troopsSupportFactor < TROOPS_SUPPORT_CUTOFF )
			{
				turns = Integer.MAX_VALUE;
			}
    		else
    		{
				// Example: base 6 turns, handicap 1.0, support 1.0, preferred factor 0.8 and
				// productivity 120 give 6 * 0.8 * 100 / 120 = 4.0, which rounds to 4 turns.
				turns = roundToTurns((templateOfUnit.turnsToProduce * productionHandicapValue) / troopsSupportFactor * preferredUnitFactor * 100 / productivity);						
    		}
    	}
    	return turns; 
    }

	public void startTurn()
    {
    	int turnsToProduce = getTurnsToProduce();
    	logger.debug(logPrefix()
    			+ "startTurn() with "
    			+ MathUtil.round(productionProgress, EPSILON) 
    			+ " production progress "
    			+ " and "
    			+ turnsToProduce
    			+ " turns to produce"
    			);
    	// Clearing the next flag first lets this city take focus again in the new turn.
    	resetNext();
        // Progress only grows while a real unit is in production and progress is not below
        // -EPSILON.
        if ( (! unitInProduction.isUndefinedOrNothing()) && (productionProgress >= -EPSILON) )
		{
			// With Integer.MAX_VALUE turns the step is tiny, so a blocked city all but stands
			// still.
			productionProgress += 1.0f / getTurnsToProduceNext(unitInProduction);
			if ( productionProgress >= 1.0f )
			{
				Unit unit = Unit.create(gameState, this);
				unitProduced = unit.getKey();
				logger.debug(logPrefix() + "startTurn() produced " + unit.getUnitTemplate().getNameKey());
				gameState.addUnit(this, unit);
				// The next unit starts at productionRepetitionBonusFactor rather than at zero.
				productionProgress = gameState.getProperties().getRulesComplexity().productionRepetitionBonusFactor;
			}
		}
	}

	public void finishTurn()
    {
		logger.debug(logPrefix() + "finishTurn()");
		hasSeenEnemiesLately = false;
		unitProduced = null;
    	resetNext();
	}

	public int getCapacity(Unit passenger)
	{
		int myCapacity;
		// Only the owner's units may enter; for them the city field template decides the capacity.
		if ( getPlayerId() == passenger.getPlayerId() )
		{
			myCapacity = super.getCapacity(passenger);
		}
		else
		{
			myCapacity = 0; // foreign units cannot enter
		}
		return myCapacity;
	}
	
	public boolean canLoad(UnitAlike passenger, boolean isResident)
	{
		// Cities accept every loading request and skip the resident reservation in Field.
		return true;
	}

// Nextable	
	public boolean isNextable()
	{
		// A city asks for attention when no production is set, a unit was just produced, or
		// enemies were sighted.
		return 		( Templates.instance().UNDEFINED == getUnitInProduction() )
					||	hasBeenUnitProducedLately()
					||	hasSeenEnemiesLately;
	}
	public boolean wasNexted()
	{
		return wasNexted;
	}
	public void resetNext()
	{
		wasNexted = false;
	}
	public void nextFocusGained()
	{
		wasNexted = true;
	}
	public void nextFocusLost()
	{
    	logger.debug(logPrefix() + "nextFocusLost()");
		hasSeenEnemiesLately = false;
	}

	boolean hasBeenUnitProducedLately()
	{
		return null != unitProduced;
	}
	CommandableKey getUnitProduced()
	{
		return unitProduced;
	}
	void clearUnitProduced()
	{
    	logger.debug(logPrefix() + "clearUnitProduced()");
		unitProduced = null;
	}

// Order
	public Order getOrder()
	{
	    return order;
	}
	
	public void setOrder(Order order)
	{
	    this.order = order;
	}
	
	public MoveResult evaluateOrder(GameView view, boolean forSimulationOnly)
	{
	    MoveResult moveResult = null;
	    if ( null != order )
	    {
	        moveResult = order.evaluate(forSimulationOnly);
	    }
	    return moveResult;
	}
	
// CommandableAlike
	protected boolean isCoastal(GameMap map)
	{
		// The city is coastal when any neighbor, with its position wrapped by the map properties,
		// is sea; the search stops at the first sea square.
		boolean isCoastal = false;
		PlayfieldPosition ourPosition = getPosition();
		for(DigitalJoystickDirection neighbor : map.getProperties().getNeighborDirections(ourPosition))
		{
			FieldAlike fieldAlike = map.getAt(map.getProperties().wrap(ourPosition, neighbor));
			if( Templates.instance().SEA.id == fieldAlike.getTemplateId() )
			{
				isCoastal = true;
				break;
			}
		}
		return isCoastal;
	}

	 
	public List<CommandableTemplate> getUnitsToProduce()
	{
		if ( null == unitsToProduce )
		{
			List<CommandableTemplate> unitsToProduce = new LinkedList<CommandableTemplate>();
			boolean isCoastal = isCoastal(gameState.getMap());
			for (CommandableTemplate unitTemplate : CommandableTemplate.allUnitsCitiesCanProduce(gameState.getProperties().getRulesComplexity()))
			{
				// Only coastal cities are offered sea units.
				if ( (unitTemplate.militaryBranch == MilitaryBranch.SEA_UNIT) && ( ! isCoastal ) )
				{
					// don't offer sea units
				}
				else
				{
					unitsToProduce.add(unitTemplate);
				}
			}
			this.unitsToProduce = unitsToProduce;
		}
		return unitsToProduce;
	}

	public int getSightingRange(MilitaryBranch militaryBranch)
	{
		Assert.assertNotNull(TEMPLATE);
		Assert.assertNotNull(gameState);
		return TEMPLATE.getSightingRange(gameState.getProperties().getRulesComplexity(), militaryBranch);
	}

	public boolean hasSeenEnemiesLately()
	{
		return hasSeenEnemiesLately;
	}
	
	public void setSeenEnemiesLately(boolean hasSeenEnemiesLately)
	{
		this.hasSeenEnemiesLately = hasSeenEnemiesLately;
	}

// Commandable
	public AttackMode getAttackModeAgainst(Commandable defender)
	{
		return AttackMode.IMPOSSIBLE;
	}

	public int getHitsTillDeath()
	{
		return TEMPLATE.getHitsTillDeath(gameState.getProperties().getRulesComplexity());
	}

	public void receiveHits(int damage)
	{
		// ignore for now
	}
	
	public boolean hasMovedThisTurn()
	{
		return false;
	}
	
	public void setSkippingThisTurn(boolean skipThisTurn)
	{
	}

	public boolean isAlive()
	{
		return true;
	}
	
	public boolean isDamaged()
	{
		return false;
	}
	

	public int getAttack() 
	{
		return TEMPLATE.attack;
	}

	public int getDefense() 
	{
		return TEMPLATE.defense;
	}
	
	public int getShotDamage()
	{
		return TEMPLATE.shotDamage;
	}
	
	public float getFightStrength(Commandable enemyUnit, boolean isAttackingUnit)
	{
		// An idle city fights at defense - 0.2. A producing city gains up to 0.4 as progress
		// grows, so defense 2 at progress 0.5 gives 2.2.
		if ( unitInProduction.isUndefinedOrNothing() )
			return getDefense() - 0.2f;
		else
			return getDefense() + 0.4f * productionProgress;
	}

	public void decreaseProductivity()
	{
		// Cuts productivity by 10% with rounding and a floor of 10: 100 becomes 90, and 11 becomes
		// round(9.9) = 10.
		productivity = Math.max(Math.round(productivity * 0.9f), 10);
		logger.debug(logPrefix() + "decreaseProductivity()");
	}

	public void destroyUnitInProduction()
	{
		// Only the progress is lost; the chosen unit type stays.
		productionProgress = 0;
		logger.debug(logPrefix() + "destroyUnitInProduction");
	}
	
// TileBase	
	public FieldTemplate getTemplate()
	{
		// Cities always report the city template and skip the id search in Field.
		return Templates.instance().FIELD_CITY;
	}
	
// Object	
	public String toString()
	{
		return key.toString() + "=" + getNickName();
	}

// internal	
	int getTroopSupportFactor()
	{
    	int factor;
    	// A city building nothing reports factor 2; any other production reports 1.
    	if ( Templates.instance().NOTHING.equals(unitInProduction) )
    	{	
    		factor = 2;
    	}
    	else
    	{
    		factor = 1;
    	}
    	return factor;
	}
}
