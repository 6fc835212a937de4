/*
 * Order that sends a unit toward unexplored map. Each rating pass either falls back to the
 * inherited home behaviour when the unit is low on fuel, or seeds the unit's targets with the
 * nearest reachable fields from which the most unexplored fields lie in sight. The same search
 * decides fulfilment: once it finds nothing, exploring is done. Both uses calculate a fresh
 * forward rating first, because the search reads the unit's step ratings.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

import java.util.ArrayList;
import java.util.List;

/**
 * This Order is used to explore the game map.
 */
public class OrderExplore extends OrderHome {

	private static final OrderTemplate TEMPLATE = OrderTemplate.EXPLORE;

	public OrderExplore(GameState gameState, Commandable commandable) {
		super(gameState, commandable, TEMPLATE);
	}

	OrderExplore(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
	}

	/**
	 * Falls back to the home behaviour when low on fuel, otherwise seeds the unexplored targets.
	 * 
	 * @see OrderHome#prepareRating()
	 */
	@Override
	public boolean prepareRating() {
		boolean result;
		final Unit unit = (Unit) getCommandable();
		if (unit.isLowOnFuel()) {
			result = super.prepareRating();
		} else {
			calculateForwardRating(StepRatingPurpose.NORMAL);
			final ArrayList<FieldAlike> unexplored = findSomeUnexplored();
			result = unit.setTargetSeeds(unexplored);
		}
		return result;
	}

	/**
	 * Explore goal is fulfilled, if there is no unexplored area left from its position.
	 * 
	 * @see Order#isFulfilled()
	 */
	@Override
	public boolean isFulfilled() {
		calculateForwardRating(StepRatingPurpose.NORMAL);
		final ArrayList<FieldAlike> unexplored = findSomeUnexplored();
		return unexplored.isEmpty();
	}

	/**
	 * calc one step towards target.
	 * 
	 * @see Order#evaluate(boolean)
	 * @param checkMovement
	 *            does the commandable know, how to deal with <code>MoveResult</code>s (eg. doing a movement with enemy
	 *            fighting in between)?
	 * @return the resulting move
	 */
	@Override
	public MoveResult evaluate(boolean checkMovement) {
		MoveResult result = super.evaluate(checkMovement);
		logger.trace("evaluate(" + checkMovement + ") -> " + result);
		return result;
	}

	/**
	 * calc Position to travel to to explore some unexplored map fields. We return a set of Fields, because there could
	 * be more than one Field reachable in the given radius.
	 * 
	 * @return the fields covering the most unexplored fields
	 */
	private ArrayList<FieldAlike> findSomeUnexplored() {
		final Unit unit = (Unit) getCommandable();
		// Half the steps left before death, capped at 20; for example 30 steps left gives radius
		// 15, and 50 gives 20.
		final int scanRadius = Math.min(20, unit.getStepsLeftTillDeath() / 2);

		final ArrayList<FieldAlike> bestFields = new ArrayList<FieldAlike>();
		int maxFieldsAlike = 0;
		int range;
		// Ranges grow outward one at a time, and the loop stops after the first range that yields
		// any candidate, so only the nearest best fields are returned.
		for (range = 1; range <= scanRadius && bestFields.isEmpty(); ++range) {
			final List<FieldAlike> fieldAlikeInRadius = unit.getGameView().getMap().getAllFieldsInAirDistance(
					unit.getField(), range, true, unit.getSightingRange(MilitaryBranch.NO_UNIT) + 1);
			for (FieldAlike currentField : fieldAlikeInRadius) {
				final StepRatingPosition sr = unit.getStepRating(currentField.getPosition());
				// A field counts only if it is rated, reached in exactly range steps from the
				// start, and not enemy-owned, so each ring holds only fields at that step
				// distance.
				if (null != sr && range == sr.distanceFromStart && !sr.isOwnedByEnemy) {
					final List<FieldAlike> unexploredFieldAlikeInRadius = unit.getGameView().getMap()
							.getAllFieldsInAirDistance(currentField, unit.getSightingRange(MilitaryBranch.NO_UNIT), true, 0);
					// Counts the unexplored fields within sighting range of the candidate.
					int unexploredCount = 0;
					for (final FieldAlike anotherField : unexploredFieldAlikeInRadius) {
						if (anotherField.isUnexplored()) {
							++unexploredCount;
						}
					}
					// A strictly higher count replaces the list and an equal nonzero count adds a
					// tie, while zero never qualifies; counts 3, 5, 5 leave the two fields scoring
					// 5.
					if (maxFieldsAlike < unexploredCount) {
						// new best score.
						maxFieldsAlike = unexploredCount;
						bestFields.clear();
						bestFields.add(currentField);
						continue;
					}
					if (0 < unexploredCount && maxFieldsAlike == unexploredCount) {
						// have additional best candidate.
						bestFields.add(currentField);
					}
				}
			}
		}
		// range was incremented once more after the last pass, so range - 1 is the distance
		// actually searched.
		logger.trace("OrderExplore.findSomeUnexplored for pos " + getCommandable().getPosition().toString() + " found " + bestFields.size()
				+ " targets in distance " + (range - 1) + " with " + maxFieldsAlike + " unexplored fields to cover.");
		return bestFields;
	}
}
