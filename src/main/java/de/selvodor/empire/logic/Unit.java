/*
 * Models one player's military unit on the map and keeps it in step with the shared GameState.
 * Units are made by the static factories, either from a city or template or from marshalled data;
 * marshal and the unmarshalling constructor must keep the same field order. Field membership is
 * kept consistent by setField, and cargo is found through the game state via findChildren and
 * parentKey rather than stored here. Each turn runs startTurn, then move and consumeStep, which
 * add to stepsDoneThisTurn, then finishTurn, which advances or resets roundsSinceRefuel. The
 * StepRatingMap used for path planning is dropped on every move or turn change and rebuilt on
 * demand by getStepRating, findNearestOf or setOrder.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Assert;
import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.CollectionUtil;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A military unit.
 */
public class Unit extends TileTemplate implements UnitAlike {

	private static final long serialVersionUID = 1L;

	/**
	 * Static factory to create new unit. A new units means adding a new unit of
	 * that kind to the players statistics.
	 * 
	 * @param gameState The game state.
	 * 
	 * @param playerId The player's id.
	 * 
	 * @param template The unit template.
	 * 
	 * @param source Where the unit comes from. For a city, this is passed in; for units loading
	 * the new unit onto a ship or plane, it is <code>null</code>.
	 * 
	 * @return An newly created unit.
	 */
	static Unit create(final GameState gameState, final int playerId, final CommandableTemplate template, final FieldAlike source) {
		final Unit result;
		// A null template and an undefined-or-nothing template both yield null instead of an
		// exception, so a city producing nothing gets no unit.
		if (null != template) {
			if (template.isUndefinedOrNothing()) {
				result = null;
			} else {
				final Templates ts = Templates.instance();
				// Only these eleven unit templates are accepted, compared by identity; any other
				// template, for example CMDL_CITY, throws with the template id in hex.
				if (
						   ts.ARMY == template 
						|| ts.TANK == template 
						|| ts.BOMBER == template 
						|| ts.FIGHTER == template 
						|| ts.TRANSPORTER == template 
						|| ts.DESTROYER == template 
						|| ts.SUBMARINE == template 
						|| ts.CRUISER == template 
						|| ts.BATTLESHIP == template 
						|| ts.CARRIER == template
						|| ts.AIRBASE == template
				) {
					// The source goes to the constructor, which uses it to decide whether the
					// player hands out a sequence number and on which field the unit is placed.
					result = new Unit(gameState, template, playerId, source);
				} else {
					throw new IllegalArgumentException("Unknown unit type " + Integer.toHexString(template.id));
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Builds whatever the city currently produces, for the city's owner, with the city as source;
	 * the result is null when nothing is in production.
	 */
	public static Unit create(final GameState gameState, final FieldCity city) {
		return create(gameState, city.getPlayerId(), city.getUnitInProduction(), city);
	}

	/**
	 * Like the above but with an explicit template; the owner is still taken from the city, not
	 * from the template.
	 */
	public static Unit create(final GameState gameState, final CommandableTemplate template, final FieldCity city) {
		return create(gameState, city.getPlayerId(), template, city);
	}

	/**
	 * Create a new unloaded unit. No actual position or whatsoever.
	 * 
	 * @param state The game state.
	 * 
	 * @param playerId The player's id.
	 * 
	 * @param template The unit template.
	 * 
	 * @return The fresh unloaded unit.
	 */
	public static Unit create(final GameState state, final int playerId, final CommandableTemplate template) {
		// A null source means no sequence number is drawn, so the key id becomes -1 and the unit
		// starts without a field.
		return create(state, playerId, template, null);
	}

	/**
	 * The GameState object, so that we can reach the map, the city, and the other players.
	 */
	private final GameState gameState;

	/**
	 * Identity of the unit: template id, owner id and sequence number. equals, hashCode, compareTo
	 * and getUnitTemplate all derive from it, and it is never reassigned.
	 */
	private final CommandableKey key;

	private String nickName;
	private Field field;
	/**
	 * Remaining hits; receiveHits keeps it between 0 and the template maximum, and 0 means the
	 * unit is dead.
	 */
	private int hitsTillDeath;
	/**
	 * Turns ended away from a city, carrier or airbase; each one costs a full turn of range in
	 * getStepsLeftTillDeath, and finishTurn resets it to 0.
	 */
	private int roundsSinceRefuel;
	/**
	 * Sum of terrain step costs spent this turn, added by consumeStep and consumeAllStepsThisTurn
	 * and reset in startTurn.
	 */
	private int stepsDoneThisTurn;
	private boolean hasSeenEnemiesLately;
	/**
	 * Set by move and cleared by startTurn; while it is set, isReadyForHealing is false.
	 */
	private boolean hasMovedThisTurn;
	/**
	 * Set by skipMove and disband; isNextable then ignores the unit's remaining steps for the rest
	 * of the turn.
	 */
	private boolean isSkippingThisTurn;
	/**
	 * Set when the unit gains focus through Next; cleared in both startTurn and finishTurn.
	 */
	private boolean wasNexted;

	/** The unit's current step distance rating. */
	private StepRatingMap stepRatings;

	/** The current order of this unit. */
	private Order order;

	/** The parent carrier or airbase, as identified by its CommandableKey. */
	private CommandableKey parentKey;

	/** The cached i18nName. */
	private I18NStringWithFillIns i18nName = null;

	/**
	 * Create an unit directly by de-marshalling a unit alike. 
	 */
	public static Unit create(final GameState state, final Marshaller source) {
		Unit result;
		// The first int of the stream is the image key; its template bits select the template, and
		// the same key object goes on to the constructor, which reads the remaining values.
		final ImageKey key = new ImageKey(source.readInt());
		final int templateId = key.getBits(ImageKey.BA_TEMPLATE);
		final Templates templates = Templates.instance();
		final CommandableTemplate template;
		// Values 1 to 11 each map to one unit template; any other value throws with the value in
		// hex.
		switch (templateId) {
			case 1:
				template = templates.ARMY; 
				break;
			case 2:
				template = templates.TANK; 
				break;
			case 3:
				template = templates.FIGHTER; 
				break;
			case 4:
				template = templates.BOMBER; 
				break;
			case 5:
				template = templates.TRANSPORTER; 
				break;
			case 6:
				template = templates.DESTROYER; 
				break;
			case 7:
				template = templates.SUBMARINE; 
				break;
			case 8:
				template = templates.CRUISER; 
				break;
			case 9:
				template = templates.BATTLESHIP; 
				break;
			case 10:
				template = templates.CARRIER; 
				break;
			case 11:
				template = templates.AIRBASE; 
				break;
			default:
				throw new IllegalArgumentException("Unknown unit type " + Integer.toHexString(templateId));
		}
		if (null != template) {
			result = new Unit(state, template, source, key);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Create a new unit.
	 * 
	 * @param gameState The game state.
	 * 
	 * @param template The unit template that is the pattern for this unit.
	 * 
	 * @param playerId The unit's player id.
	 * 
	 * @param source A field alike object containing us - i.e. the city or airbase or ship that
	 * spawned us. May be <code>null</code> if the unit is already loaded onto a ship or plane.
	 */
	public Unit(
			final GameState gameState,
			final CommandableTemplate template, 
			final int playerId,
			final FieldAlike source
	) {
		super();

		// The image key is derived from the template id here, while the unmarshalling constructor
		// copies it from the stream instead.
		initImageKey(ImageKey.TType.Unit, template.id);
		this.gameState = gameState;

		final Player player = gameState.getGameView(playerId).getPlayer(playerId);
		final int sequenceNumber;
		// Only a unit with a source is counted in the player's statistics and gets a real sequence
		// number; without a source the id stays -1.
		if (null != source) {
			sequenceNumber = player.addUnit(template);
		} else {
			sequenceNumber = -1;
		}
		this.key = new CommandableKey(template.id, player.getId(), sequenceNumber);
		// Starts at full health for the current rules complexity, the same maximum that
		// receiveHits later caps healing at.
		this.hitsTillDeath = template.getHitsTillDeath(
				gameState.getProperties().getRulesComplexity());
		this.roundsSinceRefuel = 0;
		this.stepsDoneThisTurn = 0;
		this.hasSeenEnemiesLately = false;
		this.hasMovedThisTurn = false;
		this.isSkippingThisTurn = false;
		this.wasNexted = false;
		this.nickName = "";
		this.parentKey = null;

		// setField also adds the unit to the field's unit list; without a source the unit is on no
		// field at all.
		if (null != source) {
			setField(source.getField());
		} else {
			field = null;
		}
	}

	/**
	 * Create a unit object by unmarshalling it. 
	 */
	public Unit(
			final GameState gameState,
			final CommandableTemplate template, 
			final Marshaller source,
			final ImageKey imageKey
	) {
		// Reads values in exactly the order marshal writes them after the image key; changing one
		// side alone shifts every later value read.
		setImageKey(imageKey.getAll());

		this.gameState = gameState;

		// Owner and id come from the stream rather than from a player lookup, so the restored key
		// matches the marshalled unit.
		final int overridePlayerId = source.readInt();
		final int id = source.readInt();
		this.key = new CommandableKey(template.id, overridePlayerId, id);
		this.nickName = source.readString();

		final PlayfieldPosition position = PlayfieldPosition.demarshalWithNull(source);
		// The position is always read, to stay in step with the stream; without a game state or a
		// position the unit is left without a field.
		if (null == gameState || null == position) {
			field = null;
		} else {
			setField(gameState.getMap().getAt(position).getField());
		}

		this.hitsTillDeath = source.readInt();

		this.roundsSinceRefuel = source.readInt();
		this.stepsDoneThisTurn = source.readInt();
		this.hasSeenEnemiesLately = source.readBoolean();
		this.hasMovedThisTurn = source.readBoolean();
		this.isSkippingThisTurn = source.readBoolean();
		this.wasNexted = source.readBoolean();
		// The order factory receives this unit, so the restored order is bound to it; the order
		// and the parent key may each be null.
		this.order = (Order) source.readNullOrMarshallable(new Order.Factory(gameState, this));
		this.parentKey = (CommandableKey) source.readNullOrMarshallable(CommandableKey.factory);
	}

	/**
	 * Starts with getImageKey(), which first refreshes the cargo, sentry and player colour bits,
	 * then writes the fields in the order the unmarshalling constructor reads them.
	 */
	public void marshal(final Marshaller target) {
		target.writeInt(getImageKey());
		target.writeInt(key.getPlayerId());
		target.writeInt(key.getId());
		target.writeString(nickName);
		final PlayfieldPosition position;
		// A unit with no field is written with a null position.
		if (null == field) {
			position = null;
		} else {
			position = field.getPosition();
		}
		PlayfieldPosition.marshalWithNull(target, position);
		target.writeInt(hitsTillDeath);

		target.writeInt(roundsSinceRefuel);
		target.writeInt(stepsDoneThisTurn);
		target.writeBoolean(hasSeenEnemiesLately);
		target.writeBoolean(hasMovedThisTurn);
		target.writeBoolean(isSkippingThisTurn);
		target.writeBoolean(wasNexted);
		target.writeNullOrMarshallable(order);
		target.writeNullOrMarshallable(parentKey);
	}

	/**
	 * Always throws; units are restored through create(GameState, Marshaller), because key and
	 * gameState are final and can only be set in a constructor.
	 */
	public Marshallable demarshal(final Marshaller source) {
		throw Marshaller.createConstantMarshallableDemarshallingException();
	}

	public int getId() {
		return key.getId();
	}

	public Field getField() {
		return field;
	}

	/**
	 * Requires the unit to be on a field; a unit built without a source has none.
	 */
	public PlayfieldPosition getPosition() {
		return field.getPosition();
	}

	public int getPlayerId() {
		return key.getPlayerId();
	}

	/**
	 * Each player has a game view of its own; this returns the owner's.
	 */
	GameView getGameView() {
		return gameState.getGameView(key.getPlayerId());
	}

	public Player getPlayer() {
		return gameState.getPlayer(key.getPlayerId());
	}

	public int getHitsTillDeath() {
		return hitsTillDeath;
	}

	public float getFightStrength(
			final Commandable opponent,
			final boolean forAttack
	) {
		final RulesComplexity rulesComplexity = gameState.getMap().getProperties().getRulesComplexity();
		final float result;
		// Attack starts from the template's attack value. Against an air unit it is multiplied by
		// the template's factorRuleE, and it is halved when this unit is damaged and the rules
		// enable the damage malus. Example: attack 4 against a fighter, with factorRuleE 1.5 and
		// this unit damaged, gives 4 * 1.5 / 2 = 3. Both adjustments apply only when the opponent
		// is a Unit.
		if (forAttack) {
			float flatStrength;
			flatStrength = getAttack();
			if (opponent instanceof Unit) {
				final Unit opponentUnit = (Unit) opponent;
				if (MilitaryBranch.AIR_UNIT == opponentUnit.getUnitTemplate().militaryBranch) {
					flatStrength *= getUnitTemplate().getRulesComplexityDependingValues(rulesComplexity).factorRuleE;
				}
				if (rulesComplexity.isWithFightMalusWhenDamaged && isDamaged()) {
					flatStrength /= 2;
				}
			}

			result = flatStrength;
		} else {
			// Defense treats the opponent as a Unit. A land unit defends at double strength when
			// its field template's defenseBonusAgainst bits include the attacker's template id,
			// and at half strength against a sea attacker; when both apply they cancel out.
			float flatStrength = getDefense();
			final Unit attackingUnit = (Unit) opponent; 
			if (MilitaryBranch.LAND_UNIT == getUnitTemplate().militaryBranch) {
				// apply the field's defense bonus against the attacking unit type
				if (Bitfield32.isBit(field.getTemplate().rcdvs[rulesComplexity.ordinal()].defenseBonusAgainst,
						attackingUnit.getUnitTemplate().id)) {
					flatStrength *= 2;
				}
			}
			if (
					(MilitaryBranch.LAND_UNIT == getUnitTemplate().militaryBranch) 
					&& (MilitaryBranch.SEA_UNIT == attackingUnit.getUnitTemplate().militaryBranch))
			{
				flatStrength /= 2;
			}

			result = flatStrength;
		}

		float normalizedResult;
		// A bomber's strength is halved against an opponent whose template id is 3, in both attack
		// and defense.
		if (
				Templates.instance().BOMBER.equals(getUnitTemplate())
				&& (opponent.getKey().getTemplateId() == Templates.instance().FIGHTER.id)
		) {
			normalizedResult = result / 2;
		} else {
			normalizedResult = result;
		}

		// Finally divided by the owner's fight handicap; for example strength 3 with handicap 1.5
		// gives 2.
		normalizedResult /= getPlayer().getFightHandicapValue();

		return normalizedResult;
	}

	public int getAttack() {
		return getUnitTemplate().attack;
	}

	public int getDefense() {
		return getUnitTemplate().defense;
	}

	public int getShotDamage() {
		return getUnitTemplate().shotDamage;
	}

	public boolean hasMovedThisTurn() {
		return hasMovedThisTurn;
	}

	boolean isSkippingThisTurn() {
		return isSkippingThisTurn;
	}

	public void setSkippingThisTurn(final boolean b) {
		isSkippingThisTurn = b;
	}

	public void receiveHits(final int hitsToReceive) {
		// Negative hits heal, as startTurn passes -1. Clamping keeps the result within 0 and full
		// health: with 3 hits left, receiving 5 gives 0, and healing at full health stays at full.
		hitsTillDeath = MathUtil.bound(hitsTillDeath -  hitsToReceive, 0, getUnitTemplate().getHitsTillDeath(gameState.getProperties().getRulesComplexity()));
		// Only real damage wakes sentried cargo; healing leaves it asleep.
		if (0 < hitsToReceive) {
			// when hit, wake up the sentried cargo
			unload();
		}
	}

	public I18NStringWithFillIns getToolTip(final GameView view) {
		final I18NStringWithFillIns result;

		// Only the owner, and only while it is the current player, sees the full description;
		// everyone else sees just the name and the owner.
		if (getPlayer().getId() == view.getGameState().getCurrentPlayerId()) {
			final Collection<Unit> children = findChildren();
			Order currentOrder = getOrder();
			final I18NStringWithFillIns orderDescription;
			if (null == currentOrder) {
				orderDescription = new I18NStringWithFillIns("Game.Unit.Command.Nothing", null, null);
			} else {
				orderDescription = currentOrder.getToolTip();
			}
			final int stepsLeftTillDeath = getStepsLeftTillDeath();
			// All sub-texts share this one fill-in array and each localized text picks the indices
			// it needs, so the index order must stay as commented.
			final Object[] fillIns = new Object[] {
					// 0: name
					getName(),
					// 1: hits already lost
					Integer.toString(getUnitTemplate().getHitsTillDeath(gameState.getProperties().getRulesComplexity()) - getHitsTillDeath()),
					// 2: hits till death
					Integer.toString(getUnitTemplate().getHitsTillDeath(gameState.getProperties().getRulesComplexity())),
					// 3: moves left this turn
					Integer.toString(getStepsLeftThisTurn()),
					// 4: moves till death
					Integer.toString(stepsLeftTillDeath),
					// 5: load
					getLoadDescription(children),
					// 6: order
					orderDescription
			};
			final I18NStringWithFillIns mainDescription = new I18NStringWithFillIns("Game.Unit.Description.Text", null, fillIns);
			final I18NStringWithFillIns mtd;
			// Units with unlimited range (Integer.MAX_VALUE) get no moves-till-death line.
			if (Integer.MAX_VALUE != stepsLeftTillDeath) {
				mtd = new I18NStringWithFillIns("Game.Unit.MovesTillDeath.Text", null, fillIns);
			} else {
				mtd = I18NStringWithFillIns.EMPTY;
			}

			final I18NStringWithFillIns load;
			if (!children.isEmpty()) {
				load = new I18NStringWithFillIns("Game.Unit.Load.Text", null, fillIns);
			} else {
				load = I18NStringWithFillIns.EMPTY;
			}
			final I18NStringWithFillIns orders = new I18NStringWithFillIns("Game.Unit.Command.Text", null, fillIns);
			final I18NStringWithFillIns enemyText;
			if (hasSeenEnemiesLately()) {
				enemyText = new I18NStringWithFillIns("Game.Unit.SightedEnemy", null, fillIns);
			} else {
				enemyText = I18NStringWithFillIns.EMPTY;
			}
			final I18NStringWithFillIns fuelText;
			if (isLowOnFuel()) {
				fuelText = new I18NStringWithFillIns("Game.Unit.FuelLow", null, null);
			} else {
				fuelText = I18NStringWithFillIns.EMPTY;
			}

			// The six parts are joined in order with the fuel warning first; parts that do not
			// apply are EMPTY and add nothing.
			result = new I18NStringWithFillIns(
					"Game.Unit.Own.ToolTip",
					"%0%1%2%3%4%5",
					new Object[] {fuelText, mainDescription, mtd, load, orders, enemyText}
			);
		} else {
			result = new I18NStringWithFillIns(
					"Game.Unit.Other.ToolTip",
					"%0%1",
					new Object[] {getName(), new I18NStringWithFillIns("Game.City.Player.Text", null, new String[] {getPlayer().getName()})}
			);
		}

		return result;
	}

	/**
	 * Low on fuel means the nearest home base is still within reach, with at most 2 steps to spare
	 * by air distance. Example: 10 steps left and a base 9 away leaves 1, so true; a base 15 away
	 * gives -5, which is false. Units with unlimited range are never low on fuel.
	 */
	boolean isLowOnFuel() {
		final boolean result;
		result = false;
		final int stepsLeftTillDeath = getStepsLeftTillDeath();
		if (stepsLeftTillDeath != Integer.MAX_VALUE) {
			final Collection<FieldAlike> homeBases = findHomeBases();
			// findNearestOf may build the forward rating as a side effect, and only the first of
			// several equally near bases is checked.
			final Collection<FieldAlike> closest = findNearestOf(homeBases);
			final Iterator<FieldAlike> iterator = closest.iterator();
			if (iterator.hasNext()) {
				final FieldAlike nearestHomeBase = iterator.next();
				final int airDistance = gameState.getProperties().calcAirDistance(getPosition(), nearestHomeBase.getPosition());
				final int restFuel = stepsLeftTillDeath - airDistance;
				if (0 <= restFuel && restFuel <= 2) {
					return true;
				}
			}
		}
		return result;
	}

	private I18NStringWithFillIns getLoadDescription(final Collection<Unit> children) {
		String format = "";
		final Collection<I18NStringWithFillIns> fillIns = new ArrayList<I18NStringWithFillIns>();
		// Counts the children per template in the order of allRealUnitTypes, giving a format such
		// as "2 %0 + 1 %1" with one short-name fill-in per type present.
		for (CommandableTemplate template : CommandableTemplate.allRealUnitTypes(gameState.getProperties().getRulesComplexity())) {
			int sum = 0;
			for (Unit child : children) {
				if (child.getKey().getTemplateId() == template.id) {
					sum++;
				}
			}
			if (0 < sum) {
				if (0 < fillIns.size()) {
					format += " + ";
				}
				// The placeholder index equals the fill-in count before the add on the next line,
				// so it points to the entry added there.
				format += Integer.toString(sum) + " %" + Integer.toString(fillIns.size());
				fillIns.add(new I18NStringWithFillIns(template.getShortKey(), null, null));
			}
		}

		final I18NStringWithFillIns result;
		if (0 == fillIns.size()) {
			// With no cargo, "-" is shown.
			result = new I18NStringWithFillIns("Game.Unit.Load.Nothing", "-", null);
		} else {
			result = new I18NStringWithFillIns(null, format, fillIns.toArray());
		}

		return result;
	}

	/**
	 * Start turn mechanics for units. 
	 */
	public void startTurn() {
		// Healing is checked before hasMovedThisTurn is cleared, so it depends on whether the unit
		// moved during the turn that just ended.
		if (isReadyForHealing()) {
			receiveHits(-1);
		}
		stepsDoneThisTurn = 0;
		hasMovedThisTurn = false;
		isSkippingThisTurn = false;

		resetNext();
		cleanRating();
		// A fulfilled order is dropped at turn start, so the unit becomes nextable again without
		// an order.
		if (null != order) {
			if (order.isFulfilled()) {
				order = null;
			}
		}
	}

	/**
	 * Check for flight paths to apply.
	 * <ul>
	 * 	<li>Not if unit is damaged.</li>
	 * 	<li>Only if there is no order or the order can be overridden to follow a path.</li>
	 * 	<li>Only if there a flight path for the unit's military branch and the unit's current
	 * 	position.</li> 
	 * </ul>
	 */
	private void checkForFlightPathToApply() {
		if (isDamaged()) {
			// damaged units don't follow move paths
			return;
		}

		// A move path is only taken up when there is no order or the current order allows
		// replacing; the new order is a go-to to the path's end position.
		if (null == order || order.template.canBeOverriddenToFollowPath()) {
			final MovePath path = gameState.getMovePaths().findMovePath(key.getPlayerId(), field.getPosition(), getUnitTemplate().militaryBranch);
			if (null != path) {
				order = new OrderGoTo(gameState, this, path.getEndPos());
			}
		}
	}

	/**
	 * Feasible for healing?
	 * 
	 * Only in an own city and without having moved this turn, and only for sea units or damaged units.
	 */
	boolean isReadyForHealing() {
		final boolean result;

		// Undamaged sea units in an own city also qualify; for them receiveHits(-1) is clamped at
		// full health. skipMove uses this test to report a healing result.
		if (
				(field.isCity()) 
				&& (field.getPlayerId() == getPlayerId())
				&& ! hasMovedThisTurn
				&& 
				(
						(MilitaryBranch.SEA_UNIT == getUnitTemplate().militaryBranch)
						|| isDamaged()
				)
		) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public void finishTurn() {
		hasSeenEnemiesLately = false;
		// Refuels on any city field, or when the parent is a carrier or airbase; in every other
		// case one more round counts against the range.
		if (
				field.isCity() 
				|| 
				(
						(null != getParentKey())
						&& (
								(getParentKey().getTemplateId() == Templates.instance().CARRIER.id)
								|| (getParentKey().getTemplateId() == Templates.instance().AIRBASE.id)
						)
				)
				
		) {
			roundsSinceRefuel = 0;
		} else {
			roundsSinceRefuel++;
		}
		cleanRating();
		resetNext();
	}

	public I18NStringWithFillIns getName() {
		// Built once and cached; fill-ins 0 to 3 are short key, name key, id and nickname, and the
		// resource key depends on whether a nickname is set.
		if (null == i18nName) {
			final Object[] fillIns = new Object[] {
					new I18NStringWithFillIns(getUnitTemplate().getShortKey(), null, null),
					new I18NStringWithFillIns(getUnitTemplate().getNameKey(), null, null),
					Integer.toString(getId()), 
					nickName
			};
			final String name;
			if (CollectionUtil.isNullOrEmpty(nickName)) {
				name = "Game.Unit.Name.Default.Text";
			} else {
				name = "Game.Unit.Name.Named.Text";
			}
			i18nName = new I18NStringWithFillIns(name, "%2. %1", fillIns);
			logger.trace(getKey().toString() + ".getName(): unit has nickname " + nickName);
		}

		return i18nName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String value) {
		this.nickName = value;
		// Clears the cached name so the next getName call uses the new nickname.
		i18nName = null;
		logger.debug(getKey().toString() + ".setNickName(" + nickName + ")");
	}

	@Override
	public boolean needsNickName() {
		// True for a null or empty nickname.
		return CollectionUtil.isNullOrEmpty((nickName));
	}

	@Override
	public String getNickNameSuggestion() {
		return getUnitTemplate().getNameSuggestion();
	}

	GameState getGameState() {
		return gameState;
	}

	public CommandableTemplate getUnitTemplate() {
		// Looked up from the key's template id on every call rather than stored in a field.
		return CommandableTemplate.findTemplateById(key.getTemplateId());
	}

	public char getLogRepresentation() {
		return getUnitTemplate().getLogRepresentation();
	}

	public int getImageKey() {
		// The dynamic bits are recomputed on every call and written back: non-empty when cargo
		// exists, sentried when the order is an OrderSentry, and the owner's colour. The call to
		// findChildren asks the game state each time.
		int imageKey = super.getImageKey();
		imageKey = Bitfield32.setBits(imageKey, ImageKey.BA_NONEMPTY, findChildren().isEmpty() ? 0 : 1); 
		imageKey = Bitfield32.setBits(imageKey, ImageKey.BA_SENTRIED, (null != order && order instanceof OrderSentry) ? 1 : 0); 
		imageKey = Bitfield32.setBits(imageKey, ImageKey.BA_PLAYER_COLOR, getPlayer().getPlayerColorId());
		super.setImageKey(imageKey);
		return imageKey;
	}

	public boolean canMove() {
		// The steps left are already capped by the remaining fuel, so a unit with no fuel left
		// cannot move either.
		return 0 < getStepsLeftThisTurn();
	}

	public void move(final DigitalJoystickDirection dir) {
		// Moves one field, wrapping at the map edges. Ratings are dropped first, then the field
		// changes, and a fulfilled order is removed before cargo handling and re-rating.
		stepRatings = null;
		final GameMap map = gameState.getMap();
		final RulesComplexity rulesComplexity = map.getProperties().getRulesComplexity();
		final PlayfieldPosition pp = map.getProperties().wrap(field.getPosition(), dir);
		final Field newField = map.getAt(pp).getField();
		
		logger.trace(getKey().toString() + ".move(" + dir.key + ") from " + this.field.getPosition().toString() + " to " + newField.getPosition().toString() + " - which sets hasSeenEnemiesLately to false.");

		setField(newField);
		hasSeenEnemiesLately = false;
		hasMovedThisTurn = true;
		if (null != order) {
			if (order.isFulfilled()) {
				order = null;
			}
		}
		// Only for units that can hold an army and are away from a city: cargo is sentried when no
		// land is adjacent, and woken when a city to conquer is adjacent; the wake-up runs after
		// the sentry step.
		if (getUnitTemplate().canHold(rulesComplexity, Templates.instance().ARMY)) {
			if ( ! field.isCity()) {
				if (! map.isLandNearby(field)) {
					for (Unit child : findChildren()) {
						// sentry each cargo unit when ship is in open waters
						child.setOrder(new OrderSentry(getGameState(), child));
					}
				}
				if (map.isCityToConquerNearby(field, getPlayerId())) {
					// next to a city to conquer: wake up the cargo
					unload();
				}
			}
		}

		// Without an order the forward rating is rebuilt for the new field while steps remain;
		// with an order it stays null until something asks for it.
		if (null == order) {
			if (0 < getStepsLeftThisTurn()) {
				calculateRating();
			}
		}
	}

	/**
	 * Keeps the fields' unit lists in sync by removing the unit from its old field before adding
	 * it to the new one. The target must be a Field because of the cast, and a null target only
	 * removes the unit from the old list while keeping the field reference.
	 */
	private void setField(FieldAlike targetField) {
		if (null != field) {
			final boolean result = field.getUnits().remove(this);
			logger.debug("setField(" + field.getPosition().toString() + ") remove result=" + result);
		}
		if (null != targetField) {
			this.field = (Field) targetField;
			field.getUnits().add(this);
		}
	}

	public void setXY(PlayfieldPosition pp) {
		stepRatings = null;
		// Places the unit on the field at pp and also registers it with the map itself.
		setField(gameState.getMap().getAt(pp).getField());
		gameState.getMap().addUnit(this);
		hasSeenEnemiesLately = false;
		logger.trace(getKey().toString() + ".setXY(" + pp.toString() + ") - which sets hasSeenEnemiesLately to false.");
	}

	public void consumeStep() {
		// The cost depends on the template and the current field, so whether this runs before or
		// after a move decides which field's cost is charged.
		stepsDoneThisTurn += gameState.getMap().calcStepsToConsume(key.getTemplateId(), field.getPosition());
	}

	public int getStepsLeftTillDeath() {
		final int dist;
		// find steps left till death
		final RulesComplexity rulesComplexity = gameState.getProperties().getRulesComplexity();
		final int maxRange = getUnitTemplate().getStepsTillDeath(rulesComplexity); 
		if (Integer.MAX_VALUE != maxRange) {
			// Fuel left is the total range, minus a full turn's steps for each round away from
			// refuelling, minus the steps done this turn. Example: range 20, 6 steps per turn, 2
			// rounds since refuel and 3 steps done gives 20 - 12 - 3 = 5.
			dist = maxRange - roundsSinceRefuel * getUnitTemplate().getMaximumStepsPerTurn(rulesComplexity) - stepsDoneThisTurn; 
		} else {
			dist = Integer.MAX_VALUE;
		}
		return dist;
	}

	public int getStepsLeftThisTurn() {
		final RulesComplexity rulesComplexity = gameState.getProperties().getRulesComplexity();
		// The allowance per turn depends on the hits left, so damaged units may move less.
		final int stepsPerTurn = getUnitTemplate().getStepsPerTurn(rulesComplexity, hitsTillDeath);
		final int defaultResult = stepsPerTurn - stepsDoneThisTurn;
		// Capped by the fuel left: 6 steps per turn with 2 done leaves 4, but with only 3 fuel
		// left the result is 3.
		return MathUtil.bound(defaultResult, 0, getStepsLeftTillDeath());
	}

	public void consumeAllStepsThisTurn() {
		// Adds exactly the steps that are left, so canMove is false for the rest of the turn.
		stepsDoneThisTurn += getStepsLeftThisTurn();
	}

	public boolean isAlive() {
		return 0 < getHitsTillDeath();
	}

	public boolean isDamaged() {
		final boolean result;

		// Damaged means fewer hits than the template maximum under the current rules.
		final int hitsToBeTotallyHealthy = getUnitTemplate().getHitsTillDeath(gameState.getProperties().getRulesComplexity());
		if (getHitsTillDeath() < hitsToBeTotallyHealthy) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public boolean isNextable() {
		// Alive and focusable, and either it has steps left, is not skipping and has no waiting
		// order (or one that waits but has a unit to load into), or it has spotted enemies, which
		// overrides steps, skipping and orders.
		return isAlive() 
			&& getUnitTemplate().isFocusable
			&&
			(
					(
							(0 < getStepsLeftThisTurn())
							&& ! isSkippingThisTurn()
							&&
							(
									(null == order)
									|| ! order.template.isWaiting
									|| null != gameState.findUnitToLoadInto(this)
							)
					)
					|| hasSeenEnemiesLately
			);
	}

	public int getSightingRange(final MilitaryBranch target) {
		return getUnitTemplate().getSightingRange(gameState.getProperties().getRulesComplexity(), target);
	}

	public boolean hasSeenEnemiesLately() {
		return hasSeenEnemiesLately;
	}

	public void setSeenEnemiesLately(final boolean value) {
		// Turns on stack display on the shared logger before tracing the change.
		logger.setToShowStack(true);
		logger.trace(getKey().toString() + ".setSeenEnemiesLately(" + value + ")");
		hasSeenEnemiesLately = value;
	}

	/**
	 * Did we have "Next" before.
	 */
	public boolean wasNexted() {
		return wasNexted;
	}

	public void resetNext() {
		wasNexted = false;
	}

	/**
	 * Called when this unit gains the focus by "Next".
	 */
	public void nextFocusGained() {
		wasNexted = true;

		// Ratings are always rebuilt from scratch on focus, since earlier ones were dropped by
		// movement or the turn change.
		cleanRating();
		calculateRating();

		checkForFlightPathToApply();
	}

	/**
	 * Calculate the forward rating and, if there is an order, the backward rating.
	 */
	private void calculateRating() {
		// The backward pass runs only when the order's prepareRating returns true, and it works on
		// the forward map built just before.
		calculateForwardRating(StepRatingPurpose.NORMAL);
		if (null != order) {
			logger.trace(getKey().toString() + ".calculateRating: Calculating backwards rating for " + toString() + " with order " + order.toString());
			if (order.prepareRating()) {
				calculateBackwardRating();
			}
		}
	}

	public void nextFocusLost() {
		// Clearing the enemy flag removes that reason for Next to pick the unit again.
		hasSeenEnemiesLately = false;
		cleanRating();
		logger.trace(getKey().toString() + ".nextFocusLost() - which sets hasSeenEnemiesLately to false.");
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(final Order order) {
		this.order = order;
		// A non-null order triggers a full rating, so the order must already belong to this unit;
		// null clears the order and leaves the current ratings in place.
		if (null != order) {
			calculateRating();
		}
		logger.debug(getKey().toString() + ".setOrder(" + order + ")");
	}

	public MoveResult evaluateOrder(final GameView view, final boolean moveUnit) {
		final MoveResult result;
		if (null != order) {
			// Null when there is no order; the view argument is not used here.
			result = order.evaluate(moveUnit);
		} else {
			result = null;
		}

		return result;
	}

	void cleanRating() {
		stepRatings = null;
	}

	public void calculateForwardRating(final StepRatingPurpose purpose) {
		final long startTime = Calendar.getInstance().getTimeInMillis();
		// Always builds a fresh map for this unit with the given purpose, replacing any previous
		// one; the run time is logged.
		stepRatings = new StepRatingMap(this);
		stepRatings.setStepRatingPurpose(purpose);
		stepRatings.calculateForwardRating();
		final long endTime = Calendar.getInstance().getTimeInMillis();
		logger.debug(getKey().toString() + ".calculateForwardRating(" + purpose + ") took " + (endTime - startTime) + " ms");
	}

	void calculateBackwardRating() {
		// Requires a forward map already in stepRatings; at log level 6 the map is dumped before
		// and after.
		if (logger.isEnabledFor(Logger.TRACE)) {
			logger.log(Logger.TRACE, "calculateBackwardRating(): (before) " + stepRatings.dump());
		}
		final long startTime = Calendar.getInstance().getTimeInMillis();
		stepRatings.calculateBackwardRating();
		final long endTime = Calendar.getInstance().getTimeInMillis();
		logger.debug(getKey().toString() + ".calculateBackwardRating() took " + (endTime - startTime) + " ms");
		if (logger.isEnabledFor(Logger.TRACE)) {
			logger.log(Logger.TRACE, "calculateBackwardRating(): (after) " + stepRatings.dump());
		}
	}

	boolean setTargetSeed(final PlayfieldPosition pp) {
		final boolean result;
		// False when the rating has no entry for pp; getStepRating builds the ratings first if
		// they are missing.
		final StepRatingPosition step = getStepRating(pp);
		if (null != step) {
			step.setTargetSeed(true);
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	void clearAsTarget(final PlayfieldPosition pp) {
		final StepRatingPosition step = getStepRating(pp);
		if (null != step) {
			step.setTargetSeed(false);
		}
	}

	boolean setTargetSeeds(final Collection<FieldAlike> targets) {
		boolean result = false;
		// Returns true if at least one target was seeded; a null or empty collection gives false.
		if (!CollectionUtil.isNullOrEmpty(targets)) {
			for (FieldAlike mapNode : targets) {
				result = setTargetSeed(mapNode.getPosition()) || result;
			}
		}

		return result;
	}

	List<FieldAlike> findNearestOf(final Collection<FieldAlike> nodes) {
		final List<FieldAlike> result = new LinkedList<FieldAlike>();

		// Two passes: first the smallest distanceFromStart among rated nodes, then every node at
		// that distance, so ties return several nodes. Unrated nodes are ignored, and empty input
		// or no rated node gives an empty list.
		if (! CollectionUtil.isNullOrEmpty(nodes)) {
			if (null == getStepRatings()) {
				calculateForwardRating(StepRatingPurpose.NORMAL);
			}

			int minDistance = Integer.MAX_VALUE;
			for (FieldAlike mapNode : nodes) {
				final StepRatingPosition stepRating = getStepRating(mapNode.getPosition());
				if (null != stepRating) {
					if (stepRating.distanceFromStart < minDistance) {
						minDistance = stepRating.distanceFromStart;
					}
				}
			}

			for (FieldAlike mapNode : nodes) {
				final StepRatingPosition stepRating = getStepRating(mapNode.getPosition());
				if (null != stepRating) {
					if (stepRating.distanceFromStart == minDistance) {
						result.add(mapNode);
					}
				}
			}
		}

		return result;
	}

	List<DigitalJoystickDirection> calcMoveOptions() {
		// Needs a computed rating. Only neighbours on a shortest path are kept, inserted so that
		// one comparing greater by compareTo comes before the others.
		Assert.assertNotNull(stepRatings);

		final List<DigitalJoystickDirection> directions;
		directions = new ArrayList<DigitalJoystickDirection>(8);

		final GameMap map = gameState.getMap();
		Assert.assertNotNull(map);
		final PlayfieldPosition mapPosition = field.getPosition();
		for (DigitalJoystickDirection dir : map.getProperties().getNeighborDirections(mapPosition)) {
			StepRatingPosition neighborRating = this.stepRatings.get(map.getProperties().wrap(mapPosition, dir));
			if (null != neighborRating) {
				if (neighborRating.isOnShortestPath()) {
					// insert ordered by rating
					boolean inserted = false;
					for (int i = 0; i < directions.size(); i++) {
						if (i < directions.size()) {
							final DigitalJoystickDirection checkNode = directions.get(i);
							final StepRatingPosition checkStepRatings = stepRatings.get(map.getProperties().wrap(mapPosition, checkNode));
							if (0 < neighborRating.compareTo(checkStepRatings)) {
								directions.add(i, dir);
								inserted = true;
								break;
							}
						}
					}
					if (! inserted) {
						directions.add(dir);
					}
				}
			}
		}

		final List<DigitalJoystickDirection> directionsWithSuppressed;
		directionsWithSuppressed = new ArrayList<DigitalJoystickDirection>(8);
		directionsWithSuppressed.addAll(directions);
		for (int i : new int[] {-1, 1, -2, 2}) {
			for (DigitalJoystickDirection direction : directions) {
				final DigitalJoystickDirection suppressed = direction.turnLeft8(i);
				if (! directionsWithSuppressed.contains(suppressed)) {
					directionsWithSuppressed.add(suppressed);
				}
			}
		}

		return directions;
	}

	MoveResult filterOptions(final GameView view, final List<DigitalJoystickDirection> directions, final StepRatingPurpose purpose) {
		MoveResult result = null;
		// Tries the directions in the given order and returns the first evaluation with a non-zero
		// result mask, or null if none has one; every trial passes false as the third argument.
		for (DigitalJoystickDirection dir : directions) {
			final MoveResult moveResult = view.evaluateMove(this, dir, false, purpose);
			if (moveResult.getResultMask() != 0) {
				result = moveResult;
				break;
			}
		}
		return result;
	}

	public StepRatingMap getStepRatings() {
		return stepRatings;
	}

	StepRatingPosition getStepRating(final PlayfieldPosition pp) {
		// Falls back to a full calculateRating with a logged warning, which may also run the
		// backward pass, so callers always get a map to read.
		if (null == stepRatings) {
			logger.warn(getKey().toString() + ".getStepRating(" + pp.toString() + ") without previous rating calc???", new IllegalStateException(""));
			calculateRating();
		}

		return stepRatings.get(pp);
	}

	public CommandableKey getKey() {
		return key;
	}

	public Unit getUnit() {
		return this;
	}

	public CommandableKey getParentKey() {
		return parentKey;
	}

	public void setParent(CommandableKey parentKey) {
		this.parentKey = parentKey;
	}

	Collection<Unit> findChildren() {
		// Cargo is held by the game state, not in this object, so each call asks it again.
		return gameState.findChildren(this);
	}

	int calcRemainingCapacity() {
		int result;
		final RulesComplexity rulesComplexity = gameState.getProperties().getRulesComplexity();
		// Capacity depends on the hits left, so damage can leave less room; the result goes below
		// zero when the current cargo exceeds the reduced capacity.
		result = getUnitTemplate().getCapacity(rulesComplexity, getHitsTillDeath())
				- calcCargoHoldsUsed();
		return result;
	}

	/**
	 * Calculate the used cargo holds by the children.
	 * 
	 * @return The sum of cargo so far.
	 */
	private int calcCargoHoldsUsed() {
		int result;
		result = 0;

		// for each child, add the cargo holds for its unit type
		final Collection<Unit> children = findChildren();
		final CommandableTemplate template = getUnitTemplate();
		if (null != children) {
			final RulesComplexity rulesComplexity = gameState.getProperties().getRulesComplexity();
			for (Unit child : children) {
				final int holdsUsed = template.getCargoHoldsFor(rulesComplexity, child.getUnitTemplate());
				// Integer.MAX_VALUE means this template has no holds for that child type, so such
				// a child cannot be aboard in a consistent state.
				if (holdsUsed == Integer.MAX_VALUE) {
					throw new IllegalStateException("I have loaded a unit I shouldn't!");
				}
				result += holdsUsed;
			}
		}

		return result;
	}
	
	public boolean canLoad(final UnitAlike child, final boolean compareFreeCapacity) {
		boolean result = false;

		// Only the same owner can load. A type this template cannot carry needs Integer.MAX_VALUE
		// holds and so never fits. With compareFreeCapacity false the check is against the empty
		// maximum, which findHomeBases uses to find any possible airbase.
		if (getPlayerId() == child.getPlayerId()) {
			final int capacity;
			final RulesComplexity rulesComplexity = gameState.getProperties().getRulesComplexity();
			if (compareFreeCapacity) {
				capacity = calcRemainingCapacity();
			} else {
				capacity = getUnitTemplate().getMaximumCapacity(rulesComplexity);
			}
			final int requestedSpace = getUnitTemplate().getCargoHoldsFor(rulesComplexity, child.getUnitTemplate());
			result = requestedSpace <= capacity;
		}

		return result;
	}

	@Override
	public String toString() {
		return getUnitTemplate().toString() + "(" + Integer.toString(getId()) + ")";
	}

	public int getTurnOfSighting() {
		// Always 0 for a unit.
		return 0;
	}


	Collection<FieldAlike> findHomeBases() {
		final List<FieldCity> cities = getGameState().getMap().findCities(getPlayerId());
		Collection<FieldAlike> result;
		result = new LinkedList<FieldAlike>();
		result.addAll(cities);
		// Air units also count every own unit that could carry them when empty, at that unit's map
		// position; other branches get only their own cities.
		if (getUnitTemplate().militaryBranch == MilitaryBranch.AIR_UNIT) {
			for (Commandable commandable : getGameState().findCommandables(getPlayerId())) {
				if (commandable instanceof Unit) {
					final Unit potentialAirbase = (Unit) commandable;
					if (potentialAirbase.canLoad(this, false)) {
						result.add(getGameState().getMap().getAt(potentialAirbase.getPosition()));
					}
				}
			}
		}
		return result;
	}

	public Commandable.AttackMode getAttackModeAgainst(Commandable tile) {
		final RulesComplexity rulesComplexity = getGameState().getProperties().getRulesComplexity();
		final CommandableTemplate attackedUnitTemplate;
		// A city is rated as CMDL_CITY; a sea unit cannot attack a unit standing in a city, and
		// every other case is decided by the template.
		if (tile instanceof FieldCity) {
			attackedUnitTemplate = Templates.instance().CMDL_CITY;
		} else if (tile instanceof Unit) {
			final Unit other = (Unit) tile;
			if (
					(getUnitTemplate().militaryBranch == MilitaryBranch.SEA_UNIT)
					&&
					getGameState().getMap().getAt(other.getPosition()).isCity()
			) {
				attackedUnitTemplate = null;
			} else {
				attackedUnitTemplate = other.getUnitTemplate();
			}
		} else {
			throw new IllegalArgumentException("Unknown opponent type " + tile.getClass().getName());
		}

		final Commandable.AttackMode result;
		if (null == attackedUnitTemplate) {
			result = Commandable.AttackMode.IMPOSSIBLE;
		} else {
			result = getUnitTemplate().getAttackModeAgainst(rulesComplexity, attackedUnitTemplate);
		}

		return result;
	}

	MoveResult skipMove() {
		MoveResult result = null;

		// Skipping is always marked. Only a unit that can heal gets a result, tied to its city
		// field through the owner's map, with mask 64; otherwise the result is null.
		setSkippingThisTurn(true);
		if (isReadyForHealing()) {
			result = new MoveResult(getGameView(), this, null);
			result.setAffectedCommandable((FieldCity) getGameView().getPlayerMap().getAt(getPosition()).getField());
			result.setResultMask(MoveResult.MOVE_MASK_DOCKING);
		}

		return result;
	}

	void unload() {
		// Moves no cargo; it only clears OrderSentry orders on children so they become nextable
		// again, and other orders stay.
		final Collection<Unit> children = findChildren();
		if (null != children) {
			for (Unit child : children) {
				// wake up each sentried cargo unit
				final Order childOrder = child.getOrder();
				if (null != childOrder) {
					if (childOrder instanceof OrderSentry) {
						child.setOrder(null);
					}
				}
			}
		}
	}

	public boolean isVisibleFor(PlayfieldPosition point, Commandable tile, MoveResult possibleResult) {
		final CommandableTemplate template = getUnitTemplate();
		final int visibilityBitmask = template.visibilityBitmask;
		final boolean result;
		// Checks whether the tile at its position can see this unit at point. The same position is
		// always visible; otherwise the tile's template must be in this unit's visibility bits and
		// within the tile's sighting range for this unit's branch.
		if (PlayfieldPosition.equals(point, tile.getPosition())) {
			result = true;
		} else if ( ! Bitfield32.isBit(visibilityBitmask, tile.getKey().getTemplateId())) {
			result = false;
		} else if (gameState.getProperties().calcAirDistance(point, tile.getPosition()) > tile.getSightingRange(template.militaryBranch)) {
			result = false;
		} else {
			// The tile is within sighting range and may see this unit type
			if (null != possibleResult && 0 != (possibleResult.getResultMask() | 2)) {
				// any move result makes the unit visible
				result = true;
			} else if (null != getParentKey()) {
				// a loaded unit is invisible
				result = false;
			} else if (gameState.getMap().getAt(point).isCity()) {
				// not visible in a city
				result = false;
			} else {
				// reached all tests
				result = true;
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Equality and the hash use only the key, so a Unit equals any UnitAlike with the same
		// key, and setField relies on this to remove the unit from a field's list.
		return (key == null) ? 0 : key.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (null == obj) {
			result = false;
		} else if (!(obj instanceof UnitAlike)) {
			result = false;
		} else {
			final UnitAlike other = (UnitAlike) obj;
			if (key == null) {
				if (other.getKey() != null) {
					result = false;
				} else {
					result = true;
				}
			} else if (!key.equals(other.getKey())) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	public int compareTo(final UnitAlike other) {
		// Ordering follows CommandableKey ordering and needs a non-null key on this unit.
		return key.compareTo(other.getKey());
	}

	public void disband() {
		// Detaches the unit from its parent and takes it out of Next for the turn; it does not
		// remove the unit from its field or from the player.
		setParent(null);
		setSeenEnemiesLately(false);
		setSkippingThisTurn(true);
	}

}
