/*
 * Defines the fixed set of commands a player can give to a unit or city, each a shared
 * OrderTemplate constant with an id, behaviour flags, a message key and a default key code.
 * Callers look a template up by id with findTemplateById or walk INSTANCES, then ask makesSense
 * whether the command applies to a given Commandable in the current GameView. makesSense switches
 * on the id, checking the unit's or city's owner, attack value, current order, position and load
 * state against the map. The two canBeOverridden checks pick out the few templates that another
 * action may replace.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.CollectionUtil;

import java.awt.event.KeyEvent;
import java.util.Iterator;

public class OrderTemplate {

    /**
     * Type ids held in the id field and matched by both findTemplateById and the switch in
     * makesSense; they run from 0 to 16 with no gaps.
     */
    public static final byte TYPE_CLEAR_ALERTS = 0;
    public static final byte TYPE_SKIP_MOVE = 1;
    public static final byte TYPE_CLEAR_ORDERS = 2;
    public static final byte TYPE_DISBAND = 3;
    public static final byte TYPE_RENAME = 4;
    public static final byte TYPE_SENTRY = 5;
    public static final byte TYPE_LOAD = 6;
    public static final byte TYPE_UNLOAD = 7;
    public static final byte TYPE_HOME = 8;
    public static final byte TYPE_GOTO = 9;
    public static final byte TYPE_ATTACK = 10;
    public static final byte TYPE_ESCORT = 11;
    public static final byte TYPE_PATROL = 12;
    public static final byte TYPE_EXPLORE = 13;
    public static final byte TYPE_CHANGE_PRODUCTION = 14;
    public static final byte TYPE_CHANGE_MOVE_PATHS = 15;
    public static final byte TYPE_BUILD_AIRBASE = 16;

    /**
     * Constructor arguments are, in order: id, isOrder, isTargeted, isWaiting, isStartingDialog,
     * message key, default key code. Only CLEAR_ALERTS and SKIP_MOVE pass isOrder as false.
     */
    public static final OrderTemplate CLEAR_ALERTS = new OrderTemplate(TYPE_CLEAR_ALERTS, false, false, false, false, "Action.ClearAlerts", KeyEvent.VK_PERIOD);
    public static final OrderTemplate SKIP_MOVE = new OrderTemplate(TYPE_SKIP_MOVE, false, false, false, false, "Action.SkipTurn", KeyEvent.VK_SPACE);
    public static final OrderTemplate CLEAR_ORDERS = new OrderTemplate(TYPE_CLEAR_ORDERS, true, false, false, false, "Action.ClearOrders", KeyEvent.VK_MINUS);
    public static final OrderTemplate DISBAND = new OrderTemplate(TYPE_DISBAND, true, false, false, true, "Action.Disband", KeyEvent.VK_DELETE);
    public static final OrderTemplate RENAME = new OrderTemplate(TYPE_RENAME, true, false, false, true, "Action.Rename", KeyEvent.VK_R);
    public static final OrderTemplate SENTRY = new OrderTemplate(TYPE_SENTRY, true, false, true, false, "Action.Sentry", KeyEvent.VK_S);
    public static final OrderTemplate LOAD = new OrderTemplate(TYPE_LOAD, true, false, true, false, "Action.LoadUnit", KeyEvent.VK_L);
    public static final OrderTemplate UNLOAD = new OrderTemplate(TYPE_UNLOAD, true, false, false, false, "Action.UnloadUnit", KeyEvent.VK_U);
    public static final OrderTemplate HOME = new OrderTemplate(TYPE_HOME, true, false, false, false, "Action.Home", KeyEvent.VK_H);
    public static final OrderTemplate GOTO = new OrderTemplate(TYPE_GOTO, true, true, false, false, "Action.GoTo", KeyEvent.VK_G);
    public static final OrderTemplate ATTACK = new OrderTemplate(TYPE_ATTACK, true, true, false, false, "Action.Attack", KeyEvent.VK_A);
    public static final OrderTemplate ESCORT = new OrderTemplate(TYPE_ESCORT, true, true, false, false, "Action.Escort", KeyEvent.VK_E);
    public static final OrderTemplate PATROL = new OrderTemplate(TYPE_PATROL, true, true, false, false, "Action.Patrol", KeyEvent.VK_P);
    public static final OrderTemplate EXPLORE = new OrderTemplate(TYPE_EXPLORE, true, true, false, false, "Action.Explore", KeyEvent.VK_X);
    public static final OrderTemplate CHANGE_PRODUCTION = new OrderTemplate(TYPE_CHANGE_PRODUCTION, true, false, false, true, "Action.ChangeProduction", KeyEvent.VK_P);
    /**
     * A default key of 0 is KeyEvent.VK_UNDEFINED, so this command gets no default key.
     */
    public static final OrderTemplate CHANGE_MOVE_PATHS = new OrderTemplate(TYPE_CHANGE_MOVE_PATHS, true, false, false, true, "Action.ChangeMovePaths", 0);
    public static final OrderTemplate BUILD_AIRBASE = new OrderTemplate(TYPE_BUILD_AIRBASE, true, false, false, true, "Action.BuildAirbase", KeyEvent.VK_B);

    /**
     * The array order differs from id order (INSTANCES[0] is CLEAR_ORDERS with id 2), so look
     * templates up by id with findTemplateById, never by array index.
     */
    public static final OrderTemplate[] INSTANCES = {
            CLEAR_ORDERS,
            CLEAR_ALERTS,
            DISBAND,
            SKIP_MOVE,
            SENTRY,
            LOAD,
            UNLOAD,
            BUILD_AIRBASE,
            HOME,
            RENAME,
            GOTO,
            ATTACK,
            ESCORT,
            PATROL,
            EXPLORE,
            CHANGE_PRODUCTION,
            CHANGE_MOVE_PATHS,
            };

    /**
     * Linear search over INSTANCES that returns the first template whose byte id equals
     * templateId, or null when none matches. For example, 16 finds BUILD_AIRBASE at position 7,
     * while 17 or -1 returns null.
     */
    public static OrderTemplate findTemplateById(final int templateId) {
        OrderTemplate result = null;
        for (OrderTemplate template : INSTANCES) {
            if (template.id == templateId) {
                result = template;
                break;
            }
        }
        return result;
    }

    /**
     * The constructor is private, so the constants above are the only instances; this is what
     * makes the identity comparisons in canBeOverriddenToBeLoaded valid.
     */
    private OrderTemplate(final byte id, final boolean isOrder, final boolean isTargeted, final boolean isWaiting, final boolean isStartingDialog, final String messageKeyPrefix, final int defaultKeyEvent) {
        this.id = id;
        this.messageKeyPrefix = messageKeyPrefix;
        this.isOrder = isOrder;
        this.isTargeted = isTargeted;
        this.isWaiting = isWaiting;
        this.isStartingDialog = isStartingDialog;
        this.defaultKeyEvent = defaultKeyEvent;
    }

    public final byte id;

    /**
     * This message key can be used to retrieve the default display name
     */
    public final String messageKeyPrefix;
    /**
     * Flag values as set above: isTargeted is true for GOTO, ATTACK, ESCORT, PATROL and EXPLORE;
     * isWaiting only for SENTRY and LOAD; isStartingDialog for DISBAND, RENAME, CHANGE_PRODUCTION,
     * CHANGE_MOVE_PATHS and BUILD_AIRBASE.
     */
    public final boolean isOrder;
    public final boolean isTargeted;
    public final boolean isWaiting;
    public final boolean isStartingDialog;

    /**
     * Default key event for this template command
     */
    public final int defaultKeyEvent;

    public boolean canBeOverriddenToBeLoaded() {
        // Uses reference equality against the constants, so the result is true for exactly SENTRY
        // and SKIP_MOVE.
        return SENTRY == this || SKIP_MOVE == this;
    }

    public boolean canBeOverriddenToFollowPath() {
        // Applies the same rule as canBeOverriddenToBeLoaded, so the same two templates qualify.
        return canBeOverriddenToBeLoaded();
    }

    /**
     * Checks whether this order makes sense (e.g. a "load unit" order makes only sense,
     * if this unit is not located in a city).
     * @return true if order makes sense, otherwise false
     */
    public boolean makesSense(final GameView view, final Commandable commandable) {
        // Starts at false, so a case that sets nothing, an unknown id, or any view outside the
        // default perspective yields false.
        boolean result = false;
        if (view.isDefaultPerspective()) {
            // At most one of unit and city is non-null; both are null when commandable is null or
            // neither type, and the unit-only cases then return false.
            final Unit unit = commandable instanceof Unit ? (Unit) commandable : null;
            final FieldCity city = commandable instanceof FieldCity ? (FieldCity) commandable : null;

            switch (this.id) {
                case TYPE_CHANGE_PRODUCTION:
                    // The city must belong to the game state's current player, so a foreign or
                    // neutral city gives false.
                    if (null != city && city.getPlayerId() == view.getGameState().getCurrentPlayerId()) {
                        result = true;
                    }
                    break;

                case TYPE_CHANGE_MOVE_PATHS:
                    if (null != city && city.getPlayerId() == view.getGameState().getCurrentPlayerId()) {
                        result = true;
                    } else if (null != unit && Bitfield32.isBit(MapViewMode.PATH.bitmaskUnitsToShow, unit.getUnitTemplate().id)) {
                        result = true;
                    }
                    break;

                case TYPE_BUILD_AIRBASE:
                    // First stage: the unit exists, has a non-zero attack and is not being
                    // unloaded. The second stage only runs when this holds, which guards it from a
                    // null unit.
                    result = 
                            (null != unit)
                            && (0 != unit.getAttack())
                            // only if not unloading
                            && !(unit.getOrder() instanceof OrderUnload);
                    if (result) {
                        final RulesComplexity rulesComplexity = unit.getGameState().getProperties().getRulesComplexity();
                        result = 
                                // only if airbase is a real unit
                                0 < Templates.instance().AIRBASE.getStepsTillDeath(rulesComplexity)
                                // and only if a land unit
                                && MilitaryBranch.LAND_UNIT == unit.getUnitTemplate().militaryBranch
                                // and only if not loaded
                                && null == unit.getParentKey()
                                // and only if not in a city
                                && !unit.getGameState().getMap().getAt(unit.getPosition()).isCity();
                    }
                    break;

                case TYPE_CLEAR_ORDERS:
                    if (null != unit) {
                        result = null != unit.getOrder();
                    }
                    break;

                case TYPE_CLEAR_ALERTS:
                    // Unlike most cases, this works for any Commandable, cities included, that has
                    // seen enemies lately.
                    result = null != commandable && commandable.hasSeenEnemiesLately();
                    break;

                case TYPE_DISBAND:
                    if (null != unit) {
                        result = true;
                    }
                    break;

                case TYPE_RENAME:
                    if (null != commandable) {
                        result = true;
                    }
                    break;

                case TYPE_SKIP_MOVE:
                    if (null != unit) {
                        // Skipping is refused while the game state reports a move-over phase and
                        // for units with zero attack.
                        result = !view.getGameState().isInMoveOver() && 0 != unit.getAttack();
                    }
                    break;

                case TYPE_HOME:
                    if (null != unit) {
                        result = 
                            0 != unit.getAttack()
                            // only if home is not already our destination
                            && !OrderHome.isOrderAlreadyFulfilled(view, commandable);
                    }
                    break;

                case TYPE_LOAD:
                    if (null != unit) {
                        final CommandableTemplate unitTemplate = unit.getUnitTemplate();
                        // Loading needs a non-zero attack and a template that can carry units;
                        // only then are the position checks below made.
                        result = 
                                        0 != unit.getAttack()
                                        && unitTemplate.canLoad(view);
                        if (result) {
                            // only if in a place where transports can be loaded
                            final GameMap playerMap = view.getPlayerMap();
                            // Uses the player's own map, so the checks below see what this player
                            // knows of the terrain.
                            final FieldAlike at = playerMap.getAt(unit.getPosition());
                            result = 
                                    !at.isCity()
                                    // only if not already loading
                                    && !(unit.getOrder() instanceof OrderLoad)
                                    // only if there is remaining capacity
                                    && 0 < unit.calcRemainingCapacity();
                            if (result) {
                                // The result is reset to false and set true only by the first land
                                // neighbour, where the loop stops. A field with no neighbours
                                // therefore gives false.
                                result = false;
                                final Iterator<FieldAlike> iterateNeighbors = playerMap.getNeighborsOf(at).iterator();
                                while (
                                        iterateNeighbors.hasNext() 
                                        && !result) {
                                    result = iterateNeighbors.next().isLand();
                                }
                            }
                        }
                    }
                    break;

                case TYPE_UNLOAD: 
                    if (null != unit) {
                        result = 
                                        0 != unit.getAttack()
                                        // only if not already unloading
                                        && !(unit.getOrder() instanceof OrderUnload)
                                        // only if this unit can carry other units
                                        && unit.getUnitTemplate().canLoad(view)
                                        // only if there is sth to unload
                                        && !CollectionUtil.isNullOrEmpty(unit.findChildren());
                    }
                    break;

                case TYPE_SENTRY:
                    if (null != unit) {
                        // Starts true, and each check below can only clear it, so the order of the
                        // three checks does not change the outcome.
                        result = true;
                        if (
                                // do not sentry in a city
                                view.getPlayerMap().getAt(unit.getPosition()).isCity()
                                // do not sentry an already sentried unit
                                || unit.getOrder() instanceof OrderSentry) {

                            result = false;
                        }
                        if (
                                // don't sentry units with limited lifetime that are not loaded
                                unit.getStepsLeftTillDeath() < Integer.MAX_VALUE && null == unit.getParentKey()) {
                            result = false;
                        }
                        if (
                                0 == unit.getAttack()) {
                            result = false;
                        }
                    }
                    break;

                case TYPE_PATROL:
                    if (null != unit && 0 != unit.getAttack()) {
                        // patrolling is not offered for now
                        result = false;
                    }
                    break;

                case TYPE_GOTO:
                    if (null != unit) {
                        result = 0 != unit.getAttack();
                    }
                    break;

                case TYPE_ATTACK:
                    if (null != unit) {
                        result = 0 != unit.getAttack();
                    }
                    break;

                case TYPE_EXPLORE:
                    if (null != unit) {
                        result = 
                                        view.getProperties().getRulesComplexity().isWithFogOfUncertainty
                                        && 0 != unit.getAttack();
                    }
                    break;

                case TYPE_ESCORT:
                    if (null != unit) {
                        // Only sea units may escort; unlike most unit orders, the attack value is
                        // not checked.
                        result = MilitaryBranch.SEA_UNIT == unit.getUnitTemplate().militaryBranch;
                    }
                    break;

                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Returns the message key prefix, for example "Action.GoTo" for GOTO, not a translated
        // name.
        return this.messageKeyPrefix;
    }
}
