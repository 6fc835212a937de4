package de.selvodor.empire.logic;

import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldDistance;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.log.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * A go-to order whose target is either a fixed field or another commandable, looked up by key.
 * When the target is a commandable, the target position is recalculated from it before use.
 */
public class OrderGoTo extends Order {

	/**
	 * Data item for use with calcDistanceVectorStringParts().
	 */
	public static class DistanceVectorStringPart {
	
		public final String[] dirs;
		public final int diff;
		
		/**
		 * Constructor
		 * 
		 * @param dirNeg the direction associated with negative diffs
		 * @param dirPos the direction associated with positive diffs
		 * @param diff the length within the direction
		 */
		public DistanceVectorStringPart(String dirNeg, String dirPos, int diff) {
			super();
			this.diff = diff;
			// dirs[0] is used for negative diffs and dirs[1] for positive ones.
			this.dirs = new String [] {dirNeg,dirPos};
		}
		
		
		/**
		 * Gets the direction associated by the diff.
		 * 
		 * @return the direction or null
		 */
		public String getDir() {
			String ret;
			// A zero diff has no direction, so null is returned and the caller must not build a
			// direction key from it.
			if (diff < 0) ret = dirs[0]; else
			if (diff > 0) ret = dirs[1]; else
				ret = null;		
			return ret;			
		}
		
		/**
		 * Gets the absolute value of diff.
		 * 
		 * @return the absolute value of diff
		 */
		public int getDiff() {
			return Math.abs(diff);
		}
	};
	

	private static final long serialVersionUID = 1L;
	
	private static final OrderTemplate TEMPLATE = OrderTemplate.GOTO;
	
	private StepRatingPurpose stepRatingPurpose = StepRatingPurpose.NORMAL;
	
	private PlayfieldPosition targetPosition = new PlayfieldPosition();
	// if null, the target is defined by targetPosition
	private final CommandableKey targetCommandableKey;
    //
	// so if targetCommandableKey is not null, targetPosition is a cache

	private MoveResult moveResultCache = null;
	
	
	/**
	 * Gets a description of the relative path.
	 * 
	 * @param map the map for getting properties from
	 * @param position the starting position or null
	 * @param targetPosition the end position
	 * @return the description text
	 */
	public static I18NStringWithFillIns createRelativeMovePathDescription(GameMap map, PlayfieldPosition position, PlayfieldPosition targetPosition) {
		// Describes the move from position to targetPosition as one or two direction-and-length
		// phrases. The vector is denormalised relative to position before it is split.
		GameProperties properties = map.getProperties();
		
		PlayfieldDistance distVec = properties.calcAirDistanceVector(position, targetPosition);
		properties.denormDistanceVectorInplace(distVec, position);
		
		DistanceVectorStringPart[] distVecStringParts = calcDistanceVectorStringParts(distVec, properties.getTopologyMode());
		
		I18NStringWithFillIns ret;
		// calcDistanceVectorStringParts always fills the first part, so only the second part needs
		// a null check here.
		if (null == distVecStringParts[1]) {
			// The first part is not null!!!
			ret = new I18NStringWithFillIns("Action.GoTo.Status.Single.Text", null, new Object [] {
					new I18NStringWithFillIns("Action.GoTo.Status.Direction."+distVecStringParts[0].getDir(), null, null),
					Integer.toString(distVecStringParts[0].getDiff()) });			
		} else {
			ret = new I18NStringWithFillIns("Action.GoTo.Status.Both.Text", null, new Object [] {
					new I18NStringWithFillIns("Action.GoTo.Status.Direction."+distVecStringParts[0].getDir(), null, null),
					Integer.toString(distVecStringParts[0].getDiff()),
					new I18NStringWithFillIns("Action.GoTo.Status.Direction."+distVecStringParts[1].getDir(), null, null),
					Integer.toString(distVecStringParts[1].getDiff()) });		
		}
		return ret;
	}
	
	
	/**
	 * Splits up a distance vector into 1..2 parts 
	 * 
	 * @param distVec the distance vector
	 * @param topologyMode the topology mode
	 * @return an array of two elements, the second one may be null
	 */
	public static DistanceVectorStringPart[] calcDistanceVectorStringParts(PlayfieldDistance distVec,
	                                                                       TopologyMode topologyMode) {
		// The first element is always set; the second is set only when two directions are needed.
		DistanceVectorStringPart[] ret = new DistanceVectorStringPart[] { null, null };
		int x = distVec.getX();
		int y = distVec.getY();
		switch (topologyMode) {
			case HEXAGON : {
				// On this hex topology, a move with x and y of the same sign is partly a diagonal
				// step. That shared amount is moved into diag, leaving at most one of x and y
				// nonzero. For example, x=-3, y=-1 gives diag=-1, x=-2, y=0; x=2, y=5 gives
				// diag=2, x=0, y=3.
				int diag = 0;
				// normalize diagonals
				if (x < 0 && y < 0) {
					diag = Math.max(x,y);
					x -= diag;
					y -= diag;					
				} else
				if (x > 0 && y > 0) {
					diag = Math.min(x,y);
					x -= diag;
					y -= diag;					
				}
				DistanceVectorStringPart dvspX = new DistanceVectorStringPart("LDL","RUR", x);
				DistanceVectorStringPart dvspY = new DistanceVectorStringPart("U","D", y);
				DistanceVectorStringPart dvspDiag = new DistanceVectorStringPart("LUL","RDR", diag);
				// After normalisation, diag is nonzero only when x or y is zero, so every branch
				// sets at least ret[0]. A zero vector yields dvspDiag with diff 0, whose getDir()
				// is null.
				if (0 == x) {
					// x = 0
					if (0 == y) {
						ret[0] = dvspDiag;
					} else
					if (0 == diag) {
						ret[0] = dvspY;
					} else {
						ret[0] = dvspY;
						ret[1] = dvspDiag;
					}
				} else
				if (0 == y) {
					// y = 0
					if (0 == diag) {
						ret[0] = dvspX;
					} else {
						ret[0] = dvspX;
						ret[1] = dvspDiag;
					}				
				} else
				if (0 == diag) {
					ret[0] = dvspX;
					ret[1] = dvspY;
				}
			} break;
			case HEXAGON_H : {
				// Same normalisation as HEXAGON, but with the axis roles rotated, hence the
				// different direction keys below.
				int diag = 0;
				// normalize diagonals
				if (x < 0 && y < 0) {
					diag = Math.max(x,y);
					x -= diag;
					y -= diag;					
				} else
				if (x > 0 && y > 0) {
					diag = Math.min(x,y);
					x -= diag;
					y -= diag;					
				}
				DistanceVectorStringPart dvspX = new DistanceVectorStringPart("DDL","UUR", x);
				DistanceVectorStringPart dvspY = new DistanceVectorStringPart("L","R", y);
				DistanceVectorStringPart dvspDiag = new DistanceVectorStringPart("UUL","DDR", diag);
				if (0 == x) {
					// x = 0
					if (0 == y) {
						ret[0] = dvspDiag;
					} else
					if (0 == diag) {
						ret[0] = dvspY;
					} else {
						ret[0] = dvspY;
						ret[1] = dvspDiag;
					}				
				} else
				if (0 == y) {
					// y = 0
					if (0 == diag) {
						ret[0] = dvspX;
					} else {
						ret[0] = dvspX;
						ret[1] = dvspDiag;
					}				
				} else
				if (0 == diag) {
					ret[0] = dvspX;
					ret[1] = dvspY;
				}
			} break;
			default : {
				DistanceVectorStringPart dvspX = new DistanceVectorStringPart("L","R", x);
				DistanceVectorStringPart dvspY = new DistanceVectorStringPart("U","D", y);
				// On a square grid with both axes nonzero, the vertical part is listed first.
				if (0 != x && 0 != y) {
					ret[0] = dvspY;
					ret[1] = dvspX;
				} else
				if (0 == x) {
					ret[0] = dvspY;
				} else {
					ret[0] = dvspX;
				}
			}
		}
		return ret;
	}
	
	
	public OrderGoTo(GameState gameState, Commandable commandable, PlayfieldPosition targetPosition) {
		this(gameState, commandable, TEMPLATE, targetPosition);
	}
	
	
	/**
	 * Throws as soon as the chain of go-to targets leads back to this commandable.
	 */
	public OrderGoTo(GameState gameState, Commandable commandable, CommandableKey targetCommandableKey) throws CircularReferenceException {
		this(gameState, commandable, TEMPLATE, targetCommandableKey);
	}
	
	
	// for demarshalling
	OrderGoTo(GameState gameState, Commandable commandable, Marshaller marshaller) {
		this(gameState, commandable, TEMPLATE, marshaller);
	}
	
	
	protected OrderGoTo(GameState gameState, Commandable commandable, OrderTemplate orderTemplate) {
		super(gameState, commandable, orderTemplate);
		// Position-only order; the target position must be set by the caller.
		targetCommandableKey = null;
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param gameState the game
	 * @param commandable the unit to move
	 * @param orderTemplate the order template
	 * @param targetPosition the target field
	 */
	protected OrderGoTo(GameState gameState, Commandable commandable, 
	                    OrderTemplate orderTemplate,  PlayfieldPosition targetPosition) {
		this(gameState, commandable, orderTemplate);
		this.targetPosition.setLocation(targetPosition);		
		logger.trace("OrderGoTo(" + targetPosition.toString() + ")");
	}
	

	/**
	 * Constructor
	 * 
	 * @param gameState the game
	 * @param commandable the unit to move
	 * @param orderTemplate the order template
	 * @param targetCommandableKey the key for the target unit
	 * @throws CircularReferenceException if the target refers back to this unit
	 */
	protected OrderGoTo(GameState gameState,
	                    Commandable commandable, 
	                    OrderTemplate orderTemplate,
	                    CommandableKey targetCommandableKey)  throws CircularReferenceException {
		super(gameState, commandable, orderTemplate);
		this.targetCommandableKey = targetCommandableKey;
		// Called only to detect a circular reference early; its result is not stored here.
		calcTargetPosition(); // this makes sure there is no circular reference
	}


	protected OrderGoTo(GameState gameState, Commandable commandable, OrderTemplate orderTemplate, Marshaller marshaller) {
		// The fields are read in the order marshal() writes them: null indicator, optional key,
		// then position.
		super(gameState, commandable, orderTemplate, marshaller);		
		if (!marshaller.readNullIndicator()) {
			targetCommandableKey = CommandableKey.Factory.create(marshaller);
		} else {
			targetCommandableKey = null;
		}
		targetPosition = PlayfieldPosition.demarshalWithNull(marshaller);
	}
	
	
	public void marshal(Marshaller marshaller) {
		super.marshal(marshaller);
		// Keep this write order in step with the demarshalling constructor.
		if (!marshaller.writeNullIndicator(targetCommandableKey)) {
			marshaller.writeMarshallable(targetCommandableKey);
		}	
		PlayfieldPosition.marshalWithNull(marshaller, targetPosition);
	}	
	
	
	PlayfieldPosition getPosition() {
		return targetPosition;
	}
	
	
	protected CommandableKey getTargetCommandableKey() {
		return targetCommandableKey;
	}
	
	
	protected Commandable getTargetCommandable() {
		return getGameView().getGameState().findCommandable(targetCommandableKey);		
	}
	

	/**
	 * Refreshes the position for cached purposes.
	 * 
	 * @return false if object is no longer existent
	 */
	boolean refreshPosition(boolean canSeeBeneath) {
		boolean ret = true;
		if (null != targetCommandableKey) {
			GameState gameState = getGameView().getGameState();
			Commandable target = gameState.findCommandable(targetCommandableKey);
			if (null == target || 0 == target.getHitsTillDeath()) {
				ret = false;
			} else {
				PlayfieldPosition newTargetPosition = null;
				try {
					// The constructor has already checked for circularity, so a reference found
					// now is treated as an illegal state.
					newTargetPosition = calcTargetPosition();
				} catch (CircularReferenceException e) {
					throw new IllegalStateException("CircularReference", e);
				}
				if (null != newTargetPosition) {
					// The stored position is the chain result, the position the last unit of the
					// chain heads for.
					setPosition(newTargetPosition);
				}
			}
		}
		return ret;
	}
	
	
	protected void setPosition(PlayfieldPosition position) {
		targetPosition.setLocation(position);
		// The cached move was computed for the old target, so it is discarded whenever the target
		// changes.
		moveResultCache = null;
	}
	

	public I18NStringWithFillIns getToolTip(Commandable commandable) {
		GameView gameView = getGameView(); 
		
		logger.trace("!!!" + commandable.getKey() + "!!!" + targetCommandableKey);
		I18NStringWithFillIns ret;
		if (null != targetCommandableKey) { // order has unit as target 
			Commandable targetCommandable = gameView.findCommandable(targetCommandableKey);
			if (isAttack(commandable)) {
				// "Attack X's Y"
				I18NStringWithFillIns s = new I18NStringWithFillIns("Action.Attack.Text", null, null);
				// Orders aimed at another player's unit are shown as attacks; orders aimed at your
				// own units are shown as go-to.
				ret = new I18NStringWithFillIns("Action.Attack.Commandable.Text", "%0 %1's %2", new Object[] { s, getGameView().getPlayer(targetCommandable.getPlayerId()).getName(), targetCommandable.getName()});
			} else {
				ret = new I18NStringWithFillIns("Action.GoTo.Status.Unit.Text", null, new I18NStringWithFillIns[] { targetCommandable.getName() });				
			}						
		} else {
			// order has location as target
			FieldAlike targetField = gameView.getMap().getAt(targetPosition);
			if (targetField.isCity()) {
				// A city is shown by its name only, without its owner.
				ret = new I18NStringWithFillIns("Action.GoTo.Status.City.Text", null, new I18NStringWithFillIns[] { targetField.getField().getName() });		// do not give city owner
			} else {
				ret = new I18NStringWithFillIns("Action.GoTo.Status.Position.Text", null, new I18NStringWithFillIns[] { createRelativeMovePathDescription(gameView.getMap(), commandable.getPosition(), targetPosition) });		
			}					
			
		}
		return ret;
	}
	
	
	private boolean isAttack(Commandable commandable) {
		logger.trace("!!isAttack: " + targetCommandableKey+"!!"+commandable.getPlayerId());
		// Only a unit target can be an attack, and only when it belongs to another player.
		return (null != targetCommandableKey) && (targetCommandableKey.getPlayerId() != commandable.getPlayerId());
	}

	
	public MoveResult evaluate(boolean allowFight) {
		// Fighting is allowed only for attack orders. allowFight=false here means a read-only,
		// plan-ahead evaluation with no side effects.
		return evaluate(isAttack(getCommandable()), !allowFight);
	}

	
	protected MoveResult evaluate(boolean allowFight, boolean readOnly) {
		MoveResult ret = null;
		
		GameMap gameMap = getGameView().getPlayerMap();
		Unit unit = (Unit) getCommandable();
		
		// If the target unit is dead, a non-read-only evaluation returns a result with mask 256
		// instead of a move.
		if (refreshPosition(false)) {
			GameProperties gameProperties = gameMap.getProperties();
			
			PlayfieldPosition pos = unit.getPosition();
			PlayfieldDistance dist = gameProperties.calcAirDistanceVector(pos, targetPosition);
			int distance = gameProperties.calcAirDistanceScalar(pos, dist);
			
			// Already at the target. The order is removed only when evaluation may change state.
			if (0 == distance) {			
				if (!readOnly) {
					if (isFulfilled()) {
						unit.setOrder(null); // now delete order
					}
				}
				
			} else {	
	
				if (readOnly || unit.canMove()) {									
					if (1 == distance) {
						// It's easy !!!
						gameProperties.denormDistanceVectorInplace(dist, pos);
						// At distance 1, the single step direction is taken straight from the
						// denormalised vector, without path rating.
						MoveResult result = evaluateMove(unit, DigitalJoystickDirection.getDirection(dist), allowFight);
                        if (result.getResultMask()==MoveResult.MOVE_MASK_NOTHING && !readOnly) {
                        	// un-executed order, but no possible move
                            // put unit asleep
                        	result.setResultMask(MoveResult.MOVE_MASK_ALERT_IMPEDIMENT);
                        }					
						ret = result;
						logger.trace("OrderGoTo.evaluate: ret = result in (1 == distance): ret = " + ret);
					} else {
						logger.trace("OrderGoTo.evaluate: 1 < distance for " + unit + " at " + unit.getPosition().toString() + " --> " + targetPosition.toString());
						ret = findNextMove();
						logger.trace("OrderGoTo.evaluate: ret = findNextMove: ret = " + ret);
					}			
				}				
			}			
		} else {
			if (!readOnly) {
				MoveResult result = new MoveResult(getGameView(), unit, null);
				result.setResultMask(MoveResult.MOVE_MASK_ALERT_IMPEDIMENT);
				ret = result;
				logger.trace("OrderGoTo.evaluate: ret = result in !isPlanningAhead: ret = " + ret);
			}
		}
		logger.trace("OrderGoTo.evaluate: cmdl="+unit+" isFightAnOption="+allowFight+" isPlanningAhead="+readOnly+" --> ret = " + ret);
		return ret;
	}
	
	
	protected MoveResult evaluateMove(Unit unit, DigitalJoystickDirection direction, boolean allowFight) {
		MoveResult result;
		// Fight evaluations are never cached. Non-fight results are reused until setPosition
		// clears the cache.
		if (allowFight) {
			GameView gameView = getGameView();
			result = gameView.evaluateMove(unit, direction, allowFight
			,stepRatingPurpose
			);
		} else {
			if (moveResultCache == null) {
				GameView gameView = getGameView();
				moveResultCache = gameView.evaluateMove(unit, direction, allowFight,
						stepRatingPurpose);
			}
			result = moveResultCache;			
		}
		return result;
	}
	

	public boolean prepareRating() {
		Unit unit = (Unit) getCommandable();
		// The forward rating is computed before the target seed is set; findNextMove relies on
		// both being ready before the backward rating.
		calculateForwardRating(stepRatingPurpose);
		boolean ret = false;
		if (refreshPosition(false)) {
			// The result is false when the target has died; no rating then applies.
			ret = unit.setTargetSeed(targetPosition);
		} 
		logger.trace("OrderGoTo.prepareRating: --> ret = " + ret);
		return ret;
	}
	
	/**
	 * Calculates the next move for this unit.
	 * 
	 * @return the chosen move or null
	 */
	protected MoveResult findNextMove() {
		MoveResult result = null;
		// create a cached forward & a dynamic backwards rating
		Unit unit = (Unit) getCommandable();
		if (prepareRating()) {
			logger.log(Logger.TRACE, "findNextMove: Calculating backwards rating for " + unit.toString() + " with order " + this.toString());
			// Must run after prepareRating has set the target seed.
			unit.calculateBackwardRating();
			List optionlist = unit.calcMoveOptions();
			if (logger.isEnabledFor(Logger.TRACE)) {
				logger.log(Logger.TRACE, "Move options are:");
				for (Iterator iterator = optionlist.iterator(); iterator.hasNext();) {
					DigitalJoystickDirection dir = (DigitalJoystickDirection) iterator.next();
					logger.log(Logger.TRACE, "- " + dir.key);
				}
			}
			result = unit.filterOptions(this.getGameView(), optionlist, stepRatingPurpose);
		}
		return result;		
	}

		
	public boolean makesSense(Commandable commandable) {
		return makesSense(commandable, false);
	}
	
	
	protected boolean makesSense(Commandable commandable, boolean readOnly) {
		boolean ret = false;
				
		GameView gameView = getGameView();
		GameState gameState = gameView.getGameState();
		
		// Each order is bound to one commandable, and checking it for any other is a programming
		// error.
		if (commandable != getCommandable()) {
			throw new IllegalStateException("Wrong commandable");
		}
		// An order that is already fulfilled does not make sense, so false is returned.
		if (isFulfilled()) {
			// "I am already at the desired location."
			logger.trace("OrderGoTo.makesSense: isFulfilled");
		} else
		if (super.makesSense(commandable)) {
			Unit unit = (Unit) commandable;
			boolean okay = true;
			// A unit target must still exist and be alive before the plan-ahead check runs.
			if (null != targetCommandableKey) {
				Commandable targetUnit = gameState.findCommandable(targetCommandableKey); 
				if (null == targetUnit) {
					// Given target is not existent
					okay = false;
				} else if (0 == targetUnit.getHitsTillDeath()) {
					okay = false;
				} else {
					// Target exists, check position
					okay = refreshPosition(readOnly);
				}
			}			
			if (!okay) {
				logger.trace("OrderGoTo.makesSense: isOkay was false");
			} else
			if (gameView.isPossiblePlanAheadMove(unit, targetPosition, true,  StepRatingPurpose.AHEAD)) {				
				// Evaluates in read-only mode with fighting allowed, so checking plausibility
				// never changes the game state.
				MoveResult result = evaluate(true, true);
				if (null != result && result.getResultMask() != MoveResult.MOVE_MASK_NOTHING) {
					// 'X (Y) can reach city C.'
					ret = true;
				} else {
					if (null == result) {
						logger.trace("OrderGoTo.makesSense: (null != result) was false!!!");
					} else {
						logger.trace("OrderGoTo.makesSense: (result.getResultMask() != MoveResult.MOVE_MASK_NOTHING) was false!!!");
					}				
				}
			} else {
				logger.trace("OrderGoTo.makesSense: gameView.isPossiblePlanAheadMove was false");
			}
		} else {
			logger.trace("OrderGoTo.makesSense: OrderGoTo.super.makesSense was false");
		}
		logger.trace("OrderGoTo.makesSense: cmdl=" + commandable + " --> ret = " + ret);
		return ret;
	}

	
	public boolean isFulfilled() {
		boolean ret = false;
		Commandable commandable = getCommandable();		
		// Fulfilled only when the commandable stands exactly on targetPosition; for unit targets
		// this is the cached position.
		if (PlayfieldPosition.equals(commandable.getPosition(), targetPosition)) {
			ret = true;
		}
		return ret;
	}

	
	/**
	 * Gets the position for the targetCommandableKey.
	 * 
	 * Explanation: A unit may have a "goto commandable" ordered. Later it
	 * may turn out that this refers to another "goto commandable" ordered
	 * unit. Now the unit chasing after has to catch up the unit might 
	 * still move and you get a laps. This problem can be circumvented by
	 * indirection.
	 * 
	 * Throws CircularReferenceException if a circular reference is detected.
	 * 
	 * @return the pertinent position or null if the target could not be found
	 */
	protected PlayfieldPosition calcTargetPosition() throws CircularReferenceException {
		PlayfieldPosition ret = null;
		
		GameState gameState = getGameView().getGameState();
		CommandableKey refKey = targetCommandableKey;
		Commandable target = null;
		// Follows go-to-unit orders through living units of the same player. The walk stops at an
		// enemy unit, a dead unit, a missing unit, or a unit without such an order. Reaching this
		// order's own commandable throws an exception.
		while (null != refKey) {
			target = gameState.findCommandable(refKey);
			refKey = null;
			if (null != target) {
				if (target.equals(getCommandable())) {
					throw new CircularReferenceException("Command with circular reference for unit " + target);
				} else
				if (target.getPlayerId() == getCommandable().getPlayerId() && 0 < target.getHitsTillDeath() ) {
					Order targetOrder = target.getOrder();
					if (null != targetOrder && targetOrder instanceof OrderGoTo) {
						OrderGoTo targetOrderGoTo = (OrderGoTo) targetOrder;
						refKey = targetOrderGoTo.getTargetCommandableKey();
					}
				}
			}			
		}
		// target is the last unit found in the chain, or null if the last key led nowhere.
		if (null != target) {
			ret = target.getPosition();
			
			// copy position -- may it is a opaque move
			// move opaqueness is inherited
			if (target.getPlayerId() == getCommandable().getPlayerId()) {
				Order targetOrder = target.getOrder();
				if (null != targetOrder && targetOrder instanceof OrderGoTo) {
					OrderGoTo targetOrderGoTo = (OrderGoTo) targetOrder;
					// ensure valid position
					if (targetOrderGoTo.refreshPosition(false)) {
						ret = targetOrderGoTo.getPosition();
					}
				}
			}							
		}
		logger.trace("OrderGoTo.calcTargetPosition: --> ret = " + ((null==ret)?"null":ret.toString()));
		return ret;
	}
	
	
	public String toString() {
		String t;
		if (null != targetCommandableKey) {
			t = targetCommandableKey.toString();
		} else
		if (null != targetPosition) {
			t = targetPosition.toString();
		} else {
			t = "(null)";
		}
		return super.toString()+t;
	}


	/**
	 * Changes how subsequent moves are rated. It does not clear moveResultCache.
	 */
	void setStepRatingPurpose(StepRatingPurpose stepRatingPurpose) {
		this.stepRatingPurpose = stepRatingPurpose;
	}
	
	
}
