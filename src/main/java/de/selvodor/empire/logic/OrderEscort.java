/*
 * Goto-based order that keeps a sea unit near another sea unit without ever finishing. On each
 * refresh the target's current position is computed, and a field up to two steps from it is chosen
 * at random, weighted by DISTRIBUTION, among reachable fields that are neither the unit's nor the
 * target's position. The refresh fails when the target is dead or no candidate survives, and
 * evaluate then moves one step through findNextMove.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.PlayfieldDistance;
import de.selvodor.tools.PlayfieldPosition;

public class OrderEscort extends OrderGoTo {

	private static final OrderTemplate TEMPLATE = OrderTemplate.ESCORT;

	/**
	 * check whether the combination of unit and target unit make sense for the order
	 * 
	 * @param commandable
	 *            the commandable executing the order
	 * @param targetCommandableKey
	 *            the other commandable to go to
	 * @return flag whether both commandables make sense in combination
	 */
	public static boolean makesSense(GameState gameState, Commandable commandable,
			CommandableKey targetCommandableKey) {
		// Only a SEA_UNIT unit can escort, and only a target whose template, found by the key's
		// template id, is also SEA_UNIT; every other combination yields false.
		boolean result = false;
		if (commandable instanceof Unit) {
			Unit unit = (Unit) commandable;
			if (MilitaryBranch.SEA_UNIT == unit.getUnitTemplate().militaryBranch) {
				CommandableTemplate targetTemplate = CommandableTemplate.findTemplateById(targetCommandableKey
						.getTemplateId());
				if (MilitaryBranch.SEA_UNIT == targetTemplate.militaryBranch) {
					result = true;
				}
			}
		}
		return result;
	}

	public OrderEscort(GameState gameState, Commandable commandable, CommandableKey targetCommandableKey)
			throws CircularReferenceException {
		super(gameState, commandable, TEMPLATE, targetCommandableKey);
	}

	OrderEscort(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
	}

	@Override
	public void marshal(Marshaller marshaller) {
		super.marshal(marshaller);
	}

	/**
	 * An escort never ends by itself, so this order is never fulfilled.
	 * 
	 * @see Order#isFulfilled()
	 */
	@Override
	public boolean isFulfilled() {
		return false;
	}

	@Override
	public boolean makesSense(Commandable newCommandable) {
		// The inherited two-argument check runs first, and the sea-unit rule is consulted only if
		// it passes; the trace shows which one refused.
		boolean result = makesSense(newCommandable, true);
		if (!result) {
			logger.trace("super.makesSense returned false");
		} else {
			boolean other = makesSense(getGameState(), newCommandable, getTargetCommandableKey());
			if (!other) {
				logger.trace("this.makesSense returned false");
			}
			result = result && other;
		}
		return result;
	}

	/**
	 * Updating of position of goal if current goal is another commandable.
	 * 
	 * @param firstCall
	 *            true, if the superclass should refresh the position first
	 * @return false, if setting position fails - this reflects unreachability of goal
	 */
	@Override
	boolean refreshPosition(boolean firstCall) {
		boolean result = true;
		if (firstCall) {
			result = super.refreshPosition(false);
		} else {
			Unit unit = (Unit) getCommandable();
			PlayfieldPosition currentPosition = null;
			CommandableKey targetCommandableKey = getTargetCommandableKey();
			if (null != targetCommandableKey) {
				final Commandable targetCommandable = getGameView().getGameState().findCommandable(targetCommandableKey);
				// A target with zero hits left counts as dead, so the refresh fails without
				// choosing a field.
				if (0 == targetCommandable.getHitsTillDeath()) {
					// no path for dead units
					result = false;
				} else {
					try {
						currentPosition = calcTargetPosition();
					} catch (CircularReferenceException e) {
						// Turned into an unchecked exception because this method declares no
						// throws clause.
						throw new IllegalStateException("CircularReference", e);
					}
				}
			}
			if (result) {
				// move randomly around currentPosition.
				final GameMap ownMap = getGameView().getPlayerMap();
				// The weights are cloned because rejected cells are zeroed below, and the shared
				// static table must stay intact for later calls.
				final int[] weights = DISTRIBUTION.clone();
				final PlayfieldPosition[] candidates = new PlayfieldPosition[DISTRIBUTION.length];
				int pos = 0;
				PlayfieldDistance playfieldDistance = new PlayfieldDistance();
				// pos walks the 25 cells row by row, dy outer and dx inner, matching DISTRIBUTION;
				// it advances for zero-weight cells too, so indices stay aligned.
				for (int dy = -2; dy <= 2; ++dy) {
					StringBuffer sb = new StringBuffer();
					for (int dx = -2; dx <= 2; ++dx) {
						if (0 < weights[pos]) {
							playfieldDistance.setLocation(dx, dy);
							PlayfieldPosition position = currentPosition.add(playfieldDistance);
							// Offsets can run past the map edge, so each candidate is wrapped back
							// inside the map.
							ownMap.getProperties().wrapInside(position);
							candidates[pos] = position;
							boolean canKeepWeight = false;
							// A cell keeps its weight only if it is neither the unit's nor the
							// target's field and the freshly calculated forward rating gives it a
							// step rating.
							if (!PlayfieldPosition.equals(unit.getPosition(), position)
									&& !PlayfieldPosition.equals(getTargetCommandable().getPosition(), position)) {
								if (unit instanceof Unit) {
									calculateForwardRating(StepRatingPurpose.NORMAL);
									canKeepWeight = unit.getStepRating(position) != null;
								}
							}
							if (!canKeepWeight) {
								weights[pos] = 0;
								sb.append("(-,-)");
							} else {
								sb.append(position.toString());
							}
						}
						++pos;
					}
					logger.trace("OrderEscort.refreshPosition(): " + sb.toString());
				}
				try {
					// The inner ring around the target weighs 4 and the outer ring 1; an
					// ArrayIndexOutOfBoundsException from the pick is taken as no usable candidate
					// and fails the refresh.
					setPosition(candidates[MathUtil.randomDistributed(weights)]);
				} catch (ArrayIndexOutOfBoundsException e) {
					result = false;
				}
			}
			logger.trace("OrderEscort.refreshPosition(): unit=" + unit + " target=" + targetCommandableKey + " --> ret=" + result);
		}
		return result;
	}

	@Override
	public MoveResult evaluate(boolean checkMovement) {
		MoveResult moveResult = null;
		Unit unit = (Unit) getCommandable();
		// isFulfilled is always false, so this branch only moves; with checkMovement false the
		// canMove check is skipped.
		if (isFulfilled()) {
			unit.setOrder(null);
		} else {
			if (!checkMovement || unit.canMove()) {
				moveResult = findNextMove();
			}
		}
		return moveResult;
	}

	/**
	 * @return Returns the toolTip.
	 */
	@Override
	public I18NStringWithFillIns getToolTip(Commandable target) {
		I18NStringWithFillIns toolTip;
		Commandable gotoCommandable = getTargetCommandable();
		I18NStringWithFillIns toolTipLine1 = new I18NStringWithFillIns(getMessageKeyPrefix() + ".Text", null, null);
		// Without a resolved target the tooltip is just the text line; otherwise the target's name
		// is appended via the "%0 %1" pattern.
		if (null != gotoCommandable) {
			I18NStringWithFillIns toolTipLine2 = gotoCommandable.getName();
			toolTip = new I18NStringWithFillIns(null, "%0 %1", new I18NStringWithFillIns[] { toolTipLine1, toolTipLine2 });
		} else {
			toolTip = toolTipLine1;
		}
		return toolTip;
	}

	private static final int DISTRIBUTION_SIZE = 5;

	/** Weights of the 5x5 fields around the target, row by row. */
	private static final int[] DISTRIBUTION = new int[] {
			1, 1, 1, 1, 1,
			1, 4, 4, 4, 1,
			1, 4, 1, 4, 1,
			1, 4, 4, 4, 1,
			1, 1, 1, 1, 1,
	};
}
