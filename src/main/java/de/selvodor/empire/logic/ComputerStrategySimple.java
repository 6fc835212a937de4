/*
 * Drives a computer player by choosing one order at a time for whatever unit or city the player's
 * view has in focus. Each step call goes through setOrderToCommandableInFocus, which either hands
 * the commandable to chooseOrder or ends the turn. chooseOrder tries the CommandableRule constants
 * in declaration order and takes the first order that is not null. The unitSteps set is shared
 * between calls within one turn: it detects a commandable coming back into focus unchanged, which
 * ends the turn, and it is emptied when the turn finishes. Cities also get production orders
 * through notifyUnitProduced after each unit they produce.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Assert;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.log.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives callbacks as a GameObserver. step, notifyUnitProduced and notifyGameNotification are
 * synchronized, so calls from different threads do not interleave over unitSteps and reasons.
 */
public class ComputerStrategySimple implements GameObserver {

    /**
     * FIGHT uses this limit twice, for the straight-line distance and for the path distance from
     * the step rating. An enemy 6 fields away by air but 9 by path is therefore not attacked.
     */
    private static final int MAX_DISTANCE_FOR_ATTACK = 6;

    private final GameState gameState;
    private final Logger logger = Logger.getLogger(this.getClass());

    private Messages messages;

    /**
     * Commandables already handled this turn, compared by key and steps left. Cleared whenever
     * setOrderToCommandableInFocus finishes the turn.
     */
    private HashSet<UnitStep> unitSteps = new HashSet<>();
    /**
     * Last rule that produced an order for each commandable, written by chooseOrder. An entry is
     * replaced on the next successful rule and is not cleared at turn end.
     */
    private HashMap<Commandable,CommandableRule> reasons = new HashMap<>();

    /**
     * Result of checking a focused commandable against unitSteps. VISIT means it is seen with its
     * current steps for the first time. REVISIT means it is seen again unchanged while its order
     * is OrderExplore. FINISH means it is seen again unchanged with any other order.
     */
    private enum RevisitState {
        FINISH,
        VISIT,
        REVISIT
    }

    /**
     * Snapshot of a commandable in focus; two snapshots are equal only when key and steps left
     * both match. A unit that moved since its last visit has fewer steps left and counts as a new
     * visit, while one that did not move is a repeat. Cities always record 0 steps, so a city
     * focused twice in one turn is a repeat.
     */
    private static class UnitStep {
        private final CommandableKey commandableKey;
        private final int stepsLeftThisTurn;

        public UnitStep(Commandable commandable) {
            this.commandableKey = commandable.getKey();
            // Only units carry a step budget; any other commandable records 0.
            if (commandable instanceof Unit) {
                this.stepsLeftThisTurn = ((Unit) commandable).getStepsLeftThisTurn();
            } else {
                this.stepsLeftThisTurn = 0;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ( commandableKey == null ? 0 : commandableKey.hashCode() );
            result = prime * result + stepsLeftThisTurn;
            return result;
        }

        @Override
        public boolean equals( Object obj ) {
            if ( this == obj ) {
                return true;
            }
            if ( obj == null ) {
                return false;
            }
            if ( getClass() != obj.getClass() ) {
                return false;
            }
            UnitStep other = (UnitStep) obj;
            if ( commandableKey == null ) {
                if ( other.commandableKey != null ) {
                    return false;
                }
            } else if ( !commandableKey.equals( other.commandableKey ) ) {
                return false;
            }
            if ( stepsLeftThisTurn != other.stepsLeftThisTurn ) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "("+commandableKey.toString()+",step="+stepsLeftThisTurn+")";
        }
    }

    ComputerStrategySimple(GameState gameState, Messages messages) {
        this.gameState = gameState;
        this.messages = messages;
        // This strategy's logger shows the thread name and writes debug output.
        logger.setToShowThread(true);
        logger.setLogLevel(Logger.DEBUG);
    }

    /**
     * Returns an enemy city that an army placed in refCity can reach according to its CONQUER step
     * rating, or null if there is none.
     */
    protected FieldAlike existsEnemyCityOnSameIsland(GameView gameView, FieldCity refCity) {
        FieldAlike found = null;

        // The dummy army exists only to compute reachability. calculateForwardRating is called
        // first so that getStepRating below has ratings to read.
        Unit exploringDummy = new Unit(gameView.getGameState(), Templates.instance().ARMY, gameView.getPlayer().getId(), refCity);
        exploringDummy.calculateForwardRating(StepRatingPurpose.CONQUER);

        GameMap map = gameView.getMap();
        GameProperties properties = map.getProperties();

        final int width = map.getSize().getWidth();
        PlayfieldPosition currentPosition = new PlayfieldPosition();
        // Scans columns from left to right and, in each column, the y range the properties allow,
        // stopping at the first match. Among several reachable enemy cities, the one with the
        // smallest x, then the smallest y, is returned, not the nearest.
        for (int x=0; x<width && null == found; ++x) {
            final int yMax = properties.getYMax(x);
            for (int y=properties.getYMin(x);y<yMax && null == found;++y) {
                currentPosition.setLocation(x, y);
                FieldAlike field = map.getAt(currentPosition);
                // A field matches when the dummy has a step rating for it, it is a city, and its
                // owner id differs from the viewing player's.
                if (null != exploringDummy.getStepRating( currentPosition )
                        && field.getTemplate().equals( Templates.instance().FIELD_CITY )
                        && field.getPlayerId() != gameView.getPlayer().getId()) {
                    found = field;
                }
            }
        }

        return found;
    }

    /**
     * True when an exploring order for an army placed in refCity both makes sense and evaluates to
     * something that is not null, so an army built there would have somewhere to explore.
     */
    protected boolean existsUnexploredOnSameIsland(GameView gameView, FieldCity refCity) {
        boolean anyOnSameIsland = false;

        Unit exploringDummy = new Unit(gameView.getGameState(), Templates.instance().ARMY, gameView.getPlayer().getId(), refCity);
        Order exploringOrder = new OrderExplore( gameView.getGameState(), exploringDummy);
        if (exploringOrder.makesSense() && null != exploringOrder.evaluate(true)) {
            anyOnSameIsland = true;
        }

        return anyOnSameIsland;
    }

    /**
     * @return one more than the air distance of the nearest unexplored field, or 0 if none is within maxDistance.
     */
    protected int calcAirDistanceToNearestOf(GameView gameView, Commandable startingPoint, FieldTemplate searchSpaceType, int maxDistance) {
        int airDistance;
        boolean found = false;

        // The increment runs once more after found is set, which gives the documented plus one.
        // For example, an unexplored field at distance 2 ends the loop with airDistance 3. A
        // maxDistance of 0 or less skips the loop and returns 0.
        for (airDistance=1; airDistance<=maxDistance && !found; ++airDistance) {
            // startingPoint is cast to FieldCity, so callers pass a city. The first unexplored
            // field in the list for the current distance stops the search.
            final List<FieldAlike> fields = gameView.getMap().getAllFieldsInAirDistance((FieldCity)startingPoint, airDistance, false, 0);
            for (FieldAlike fieldAlike : fields) {
                if (fieldAlike.isUnexplored()) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            airDistance = 0;
        }

        return airDistance;
    }

    /* (non-Javadoc)
     * @see de.selvodor.empire.logic.GameObserver#getMessages()
     */
    @Override
    public Messages getMessages() {
        return messages;
    }

    @Override
    public synchronized void notifyGameNotification(int playerIndex, GameNotification gameNotification) {
        if (null != gameNotification && !gameNotification.isEmpty()) {
            GameView gameView = gameState.getGameView(playerIndex);
            logger.debug("notifyGameNotification "+gameNotification);
            // An ongoing move animation is only reported as an error; nothing waits for it.
            if (null != gameNotification.getAnimationMoveResult()) {
                logger.error("TODO: Animation going on, clear it first");
            }
            if (gameNotification.isEvent(GameNotification.MASK_PLAYER_IN_FOCUS)) {
                logger.trace("MASK_PLAYER_IN_FOCUS: "+gameState.getCurrentPlayerId());
            }
            if (gameNotification.isEvent(GameNotification.MASK_MAP_MODE)) {
                logger.error("MASK_MAP_MODE: This event should never happen for computers?!?");
            }
            if (gameNotification.isEvent(GameNotification.MASK_POSITION_IN_FOCUS)) {
                logger.trace("MASK_POSITION_IN_FOCUS: "+gameView.getPositionInFocus().toString());
            }
            if (gameNotification.isEvent(GameNotification.MASK_STATUS_MESSAGE)) {
                logger.trace("MASK_STATUS_MESSAGE: "+gameView.getStatusMessage());
            }
            if (gameNotification.isEvent(GameNotification.MASK_COMMANDABLE_IN_FOCUS)) {
                logger.trace("MASK_COMMANDABLE_IN_FOCUS: "+gameView.getCommandableInFocus());
            }
        }
    }

    @Override
    public synchronized void step(int playerIndex) {
        logger.debug("step");

        GameView gameView = gameState.getGameView(playerIndex);
        setOrderToCommandableInFocus( gameView);
    }

    /**
     * Set an order for the current commandable in focus.
     *
     * @return <code>true</code> if the turn was finished, else <code>false</code>.
     */
    private boolean setOrderToCommandableInFocus(GameView gameView) {
        boolean finishTurn = false;
        logger.trace("setOrderToCommandableInFocus(" + gameView + ")");

        if (gameView.isGetReady()) {
            gameView.clearGetReady();
        }

        Commandable commandable = gameView.getVisibleCommandableInFocus();

        // Orders are chosen only for a nextable commandable in focus. With none, the turn ends
        // only if the view allows finishing it; otherwise nextMove is called.
        if (null != commandable && commandable.isNextable()) {
                // A commandable that has spotted enemies gets no new order in this step. Its flag
                // is reset, a unit's current order is cleared, and focus moves on, so a later
                // visit chooses afresh.
                if (commandable.hasSeenEnemiesLately()) {
                    commandable.setSeenEnemiesLately( false );
                    // TODO: Fuer einen Notify? Sobald ein Commandable gesehen wurde sofort einen Notify melden
                    if (commandable instanceof Unit) {
                        commandable.setOrder( null );
                    }
                    gameView.nextCommandable();
                } else {
                    RevisitState outcome;
                    UnitStep unitStep = new UnitStep( commandable );
                    // A repeat with the same steps left means the last order did not move the
                    // commandable. An explorer gets one more try without the EXPLORE rule
                    // (REVISIT); anything else ends the whole turn (FINISH), so a unit that cannot
                    // move does not keep the computer in this turn.
                    if (this.unitSteps.contains( unitStep )) {
                        Order currentOrder = commandable.getOrder();
                        if (null != currentOrder && currentOrder instanceof OrderExplore) {
                            outcome = RevisitState.REVISIT;
                        } else {
                            outcome = RevisitState.FINISH;
                        }
                    } else {
                        // The first sighting is recorded before any rule runs, so it counts even
                        // when no rule yields an order.
                        this.unitSteps.add( unitStep );
                        outcome = RevisitState.VISIT;
                    }
                    logger.trace("setOrderToCommandableInFocus: "+commandable.getKey().toString()+" outcome "+outcome.name());
                    switch (outcome) {
                        case FINISH:
                            finishTurn = true;
                            break;
                        case REVISIT:
                        case VISIT:
                            Order order = chooseOrder(gameView, commandable, outcome);
                            logger.debug("setOrderToCommandableInFocus: Order chosen for "+commandable.getKey().toString()+" was "+order);
                            // When no rule yields an order, nothing is set. The next step then
                            // finds the same UnitStep again, so the turn ends unless the
                            // commandable is exploring.
                            if (null != order) {
                                // A production change is applied to the city at once and focus
                                // moves to the next commandable. Every other order goes to the
                                // view through setOrder.
                                if (order instanceof OrderChangeProduction) {
                                    applyOrderChangeProduction(gameView, (FieldCity)commandable, order);
                                    gameView.nextCommandable();
                                } else {
                                    gameView.setOrder( order);
                                }
                            }
                            break;
                        default:
                            // do nothing;
                    }
                }
        } else if (gameView.isFinishTurnAllowed()) {
            finishTurn = true;
        }
        // At turn end the visit record is logged and emptied, so the next turn starts with no
        // repeats. Resignation is checked before finishTurn, so a player left without land forces
        // gives up in the same step.
        if (finishTurn) {
            logger.debug("setOrderToCommandableInFocus: nextPlayer");
            logger.debug("Visited units are: ");
            for (UnitStep us : this.unitSteps) {
                logger.debug("- "+us.toString());
            }
            this.unitSteps.clear();
            if (shouldResign( gameView)) {
                gameView.resign();
                logger.info("I'm resigning!");
            }
            gameView.finishTurn();
        } else {
            gameView.nextMove();
        }

        return finishTurn;
    }

    /**
     * Resign when the player owns no city and no land unit; an empty list of commandables
     * therefore also leads to resigning.
     */
    private boolean shouldResign(GameView gameView) {
        boolean resign = false;
        boolean hasLandUnit = false;

        for (Commandable commandable : gameView.getGameState().findCommandables(gameView.getPlayer().getId())) {
            // Cities are recognised by their key's template id. The loop stops at the first city
            // or land unit found.
            if (Templates.instance().CMDL_CITY.id == commandable.getKey().getTemplateId()) {
                hasLandUnit = true;
            }
            else if (((Unit)commandable).getUnitTemplate().militaryBranch == MilitaryBranch.LAND_UNIT) {
                hasLandUnit = true;
            }
            if (hasLandUnit) {
                break;
            }
        }
        if (!hasLandUnit) {
            resign = true;
        }

        return resign;
    }

    @Override
    public synchronized void notifyUnitProduced(int playerIndex, FieldCity fieldCity, Unit unit) {
        logger.debug("notifyUnitProduced");

        GameView gameView = gameState.getGameView(playerIndex);
        // After each produced unit the city's production is chosen again from the rules; when they give no
        // production order (the city is not in focus now), the city goes on with its production.
        Order order = chooseOrder(gameView, fieldCity, RevisitState.VISIT);
        if (order instanceof OrderChangeProduction) {
            applyOrderChangeProduction( gameView, fieldCity, order);
        }
    }

    private void applyOrderChangeProduction(GameView gameView, FieldCity fieldCity, Order order) {
        // The unit chosen by the rule is kept; when the order chose none (undefined or nothing), it is
        // picked at random among units that are not undefined or nothing. If the list holds only such
        // entries the loop never ends; an empty list fails in random or get.
        List<CommandableTemplate> units = fieldCity.getUnitsToProduce();
        CommandableTemplate ct = ((OrderChangeProduction)order).getUnitToProduce();
        while (ct.isUndefinedOrNothing()) {
            ct = units.get( MathUtil.random(units.size()));
        }
        gameView.setCityProduction( fieldCity, ct);
    }

    /**
     * Tries every rule in the order the CommandableRule constants are declared, so earlier rules
     * win. Healing and refuelling come before conquering, fighting and exploring, and RANDOM comes
     * last. The first order that is not null is recorded in reasons and returned. A dead
     * commandable, or a case where no rule matches, gives null.
     */
    private Order chooseOrder(GameView gameView, Commandable commandable, RevisitState outcome) {
        Order order = null;

        if (commandable.isAlive())     // else do nothing
        {
            // The commandable must belong to the viewing player; this is asserted before any rule
            // runs.
            Assert.assertEquals( gameView.getPlayer().getId(), commandable.getPlayerId());
            for (CommandableRule rule : CommandableRule.values()) {
                boolean ignoreThisRun = false;
                // On REVISIT the unit's explore order already failed to move it, so EXPLORE is
                // left out and a later rule such as RANDOM gets a chance.
                if (CommandableRule.EXPLORE == rule && RevisitState.REVISIT == outcome) {
                    ignoreThisRun = true;
                }
                if (!ignoreThisRun ) {
                    order = rule.apply(this, gameView, commandable);
                    if (null != order) {
                        this.reasons.put( commandable, rule);
                        logger.debug("Applied rule to "+rule.name()+" for "+commandable.getKey());
                        return order;
                    }
                }
            }
        }

        return order;
    }

    /**
     * Find nearest enemy city.
     *
     * @param gameView The view of the player owning the unit.
     * @param unit The unit moving from somewhere to the enemy city.
     * @return the position of one of the nearest enemy cities, or <code>null</code> if there is none.
     */
    private PlayfieldPosition findNearestEnemyCity(GameView gameView, Unit unit) {
        // Every city on the game state's map whose owner id is not the viewing player's counts as
        // an enemy; the view's player map is not used here.
        List<FieldAlike> enemyCities = new LinkedList<FieldAlike>();
        List<FieldCity> allCities = unit.getGameState().getMap().getAllCities();
        for (FieldCity fieldCity : allCities) {
            if (fieldCity.getPlayerId() != gameView.getPlayer().getId()) {
                enemyCities.add( fieldCity);
            }
        }
        return findNearestOf(unit, enemyCities);
    }

    /**
     * Find nearest of supplied fields.
     *
     * @param unit The unit for which we want to reach one of the neighbour fields.
     * @param fieldAlikes Find the nearest of them.
     * @return the position of a randomly chosen one of the nearest fields, or <code>null</code> if there is none.
     */
    private PlayfieldPosition findNearestOf(Unit unit, Collection<FieldAlike> fieldAlikes) {
        PlayfieldPosition position = null;

        // unit.findNearestOf supplies the equally near candidates and one is picked at random, so
        // repeated calls may lead the same unit toward different targets. An empty input gives
        // null.
        List<FieldAlike> fields = unit.findNearestOf(fieldAlikes);
        if (0 < fields.size()) {
            // TODO: Prueffen welches Landfeld es ist fuer den Transporter.
            // TODO: Wenn gleich weit dann nach sensitivem Kriterium.
            int idx = MathUtil.random( fields.size());
            position = fields.get( idx).getPosition();
        }

        return position;
    }


    /**
     * Contract for every rule: given the strategy, the owner's view and one commandable, return an
     * order, or null so that chooseOrder tries the next rule.
     */
    private interface Applyable {
        /**
         * Apply to given commandable and return corresponding order.
         *
         * @param computerStrategySimple The strategy applying the rule.
         * @param gameView View to ask.
         * @param commandable The commandable and it's current position.
         * @return an order if it was possible, otherwise <code>null</code>.
         */
        Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable);

    }

    /**
     * Rules in priority order. chooseOrder reads them through values(), so reordering the
     * constants changes which order wins. Most rules check whether the commandable is a Unit or a
     * FieldCity and return null for anything else.
     */
    private enum CommandableRule implements Applyable {

        /**
         * If damaged, skip the move when on an own field,
         * else return home.
         */
        HEAL() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;
                // Only isDamaged is checked, so this applies to cities as well as units. On a
                // field of its own owner the commandable skips its move; on any other field it
                // heads home.
                if (commandable.isDamaged()) {
                    FieldAlike f = gameView.getAt(commandable.getPosition());
                    if (f.getPlayerId() == commandable.getPlayerId()) {
                        order = new OrderSkipMove(gameView.getGameState(), commandable);
                    } else {
                        order = new OrderHome(gameView.getGameState(), commandable);
                    }
                }
                return order;
            }
        },
        /**
         * If low on fuel, return home.
         */
        REFUEL() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;
                if (commandable instanceof Unit) {
                    // Comes after HEAL, so a damaged unit that is low on fuel gets HEAL's order
                    // first.
                    if (((Unit)commandable).isLowOnFuel()) {
                        order = new OrderHome(gameView.getGameState(), commandable);
                    }
                }
                return order;
            }
        },
        /**
         * If land unit, move to the nearest enemy city and try to capture it.
         */
        CONQUER_CITY_BY_LAND() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;
                if (commandable instanceof Unit) {
                    Unit unit = (Unit)commandable;
                    // Every land unit gets an order here when an enemy city exists and the view
                    // returns a move or attack order. GET_LOADED below is therefore reached for a
                    // land unit only when this rule gives null.
                    if (MilitaryBranch.LAND_UNIT == unit.getUnitTemplate().militaryBranch) {
                        PlayfieldPosition nearestEnemyCityPosition = computerStrategySimple.findNearestEnemyCity(gameView, unit);
                        if (null != nearestEnemyCityPosition) {
                            order = gameView.getMoveOrAttackOrder(unit, nearestEnemyCityPosition);
                        }
                    }
                }
                return order;
            }
        },
        /**
         * If transporter, by chance depending on its remaining capacity, move to the nearest enemy city.
         */
        TRANSPORT_CONQUER_CITY_BY_SEA() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;
                if (commandable instanceof Unit) {
                    Unit unit = (Unit)commandable;
                    if (Templates.instance().TRANSPORTER == unit.getUnitTemplate()) {
                        int remainingCapacity = unit.calcRemainingCapacity();
                        // With maximum capacity 4 and 3 places left, random(4) reaches 3 in one
                        // draw of four, so fuller transporters head for enemy cities more often and
                        // empty ones never.
                        if (MathUtil.random( Templates.instance().TRANSPORTER.getMaximumCapacity( gameView.getGameState().getProperties().getRulesComplexity())) >= remainingCapacity) {
                            PlayfieldPosition nearestEnemyCityPosition = computerStrategySimple.findNearestEnemyCity(gameView, unit);
                            // TODO: Zunaechst ok - aber irgendwann brÃ¤uchte man hier bestimmt was wie airdistance
                            if (null != nearestEnemyCityPosition) {
                                order = gameView.getMoveOrAttackOrder( unit, nearestEnemyCityPosition);
                            }
                        }
                    }
                }
                return order;
            }
        },
        /**
         * If transporter, move to the nearest own unit it can load.
         */
        TRANSPORT_LOAD() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;
                if (commandable instanceof Unit) {
                    Unit unit = (Unit)commandable;
                    if (Templates.instance().TRANSPORTER == unit.getUnitTemplate()) {
                        // Collects the fields of the player's own units that this transporter can
                        // load. A field appears once for each loadable unit standing on it.
                        List<FieldAlike> fieldsWhereICanBeLoaded = new LinkedList<>();
                        for (UnitAlike myUnitAlike : gameView.getUnits()) {
                            if (myUnitAlike.getKey().getPlayerId() == unit.getKey().getPlayerId()) {
                                if (unit.canLoad( myUnitAlike, true)) {
                                    fieldsWhereICanBeLoaded.add( gameView.getAt(myUnitAlike.getPosition()));
                                }
                            }
                        }
                        PlayfieldPosition fieldToGo = computerStrategySimple.findNearestOf(unit, fieldsWhereICanBeLoaded);
                        if (null != fieldToGo ) {
                            order = gameView.getMoveOrAttackOrder(unit, fieldToGo);
                        }
                    }
                }
                return order;
            }
        },
        /**
         * If land unit, move to the nearest own unit that can load it.
         */
        GET_LOADED() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;
                if (commandable instanceof Unit) {
                    Unit unit = (Unit)commandable;
                    if (MilitaryBranch.LAND_UNIT == unit.getUnitTemplate().militaryBranch) {
                        List<FieldAlike> transportersWithSpace = new LinkedList<>();
                        for (UnitAlike myUnitAlike : gameView.getUnits()) {
                            if (myUnitAlike.getKey().getPlayerId() == unit.getKey().getPlayerId()) {
                                // Mirror of TRANSPORT_LOAD: here each of the player's own units is
                                // asked whether it can load this land unit.
                                if (myUnitAlike.canLoad( unit, true)) {
                                    transportersWithSpace.add( gameView.getAt(myUnitAlike.getPosition()));
                                }
                            }
                        }
                        PlayfieldPosition fieldToGo = computerStrategySimple.findNearestOf(unit, transportersWithSpace);
                        if (null != fieldToGo ) {
                            order = gameView.getMoveOrAttackOrder(unit, fieldToGo);
                        }
                    }
                }
                return order;
            }
        },
        /**
         * Attack the nearby enemy with the best win probability, by chance according to that probability.
         */
        FIGHT() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;
                if (commandable instanceof Unit) {
                    final Unit unit = (Unit)commandable;
                    UnitAlike bestEnemy = null;
                    float highestWinPropability = 0f;

                    // The NORMAL forward rating is computed first, so getStepRating below returns
                    // path distances from the unit's position.
                    unit.calculateForwardRating( StepRatingPurpose.NORMAL);

                    for (UnitAlike otherUnitAlike : gameView.getUnits()) {
                        if (otherUnitAlike.getPlayerId() != unit.getPlayerId()) {
                            final GameMap playerMap = gameView.getPlayerMap();
                            // Enemies are filtered first by air distance and then by the rated
                            // path; a null srp means there is no rated path to that enemy.
                            int airDistance = playerMap.getProperties().calcAirDistance( unit.getPosition(), otherUnitAlike.getPosition() );
                            if (airDistance <= MAX_DISTANCE_FOR_ATTACK) {
                                StepRatingPosition srp = unit.getStepRating(otherUnitAlike.getPosition());
                                computerStrategySimple.logger.debug("ruleForFighting found air dist "+airDistance+" between "+unit.getPosition().toString()+" and "+otherUnitAlike.getPosition().toString()+"; steprating="+srp);
                                if (null != srp && srp.distanceFromStart <= MAX_DISTANCE_FOR_ATTACK) {
                                    final float myFightStrength = unit.getFightStrength( otherUnitAlike, true);
                                    // For example, own strength 3 against enemy strength 1 gives
                                    // 3/(3+1) = 0.75. Only a strictly higher value replaces the
                                    // best, so when chances are equal the first enemy found is
                                    // kept, and a chance of 0 is never chosen.
                                    float winProba = myFightStrength / (myFightStrength + otherUnitAlike.getFightStrength( unit, false));
                                    if (winProba>highestWinPropability) {
                                        highestWinPropability = winProba;
                                        bestEnemy = otherUnitAlike;
                                    }
                                }
                            }
                        }
                    }
                    // The attack happens when a random draw up to 1.0 is at or below the best win
                    // chance, such as 0.75. Otherwise the rule gives null and later rules apply.
                    if (null != bestEnemy && MathUtil.random( 1.0f) <= highestWinPropability) {
                        order = gameView.getMoveOrAttackOrder(unit, bestEnemy.getPosition());
                    }
                }
                return order;
            }
        },
        /**
         * If unit is able to explore, do it.
         */
        EXPLORE() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;
                // Exploring is tried only when the rules complexity enables fog of uncertainty.
                // The order is kept only if it makes sense and evaluate(true) returns something
                // that is not null.
                if (commandable instanceof Unit && gameView.getProperties().getRulesComplexity().isWithFogOfUncertainty  ) {
                    Unit unit = (Unit)commandable;
                    order = new OrderExplore(gameView.getGameState(), unit);
                    if (order.makesSense() && null != order.evaluate(true)) {
                        // keep the exploring order
                    } else {
                        order = null;
                    }
                }
                return order;
            }
        },
        /**
         * If an enemy city can be reached by land from this city, build army.
         */
         CITY_BUILD_ARMIES() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;
                if (commandable instanceof FieldCity) {
                    FieldCity fieldCity = (FieldCity)commandable;
                    // A city that can reach an enemy city by army switches to building armies.
                    // This rule is checked before CITY_BUILD_EXPLORING_UNITS.
                    if (null != computerStrategySimple.existsEnemyCityOnSameIsland( gameView, fieldCity)) {
                        OrderChangeProduction ocp = new OrderChangeProduction(gameView.getGameState(), commandable);
                        ocp.setUnitToProduce( Templates.instance().ARMY);
                        order = ocp;
                    }
                }
                return order;
            }
        },
        /**
         * If unit is able to explore, and there are unexplored places build explorer.
         */
        CITY_BUILD_EXPLORING_UNITS() {
            @Override
            public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                Order order = null;

                CommandableTemplate template = Templates.instance().NOTHING;
                // Without fog of war in the view, template stays NOTHING and no order is made.
                if (gameView.isUsingFogOfWar()) {
                    if (commandable instanceof FieldCity) {
                        FieldCity fieldCity = (FieldCity)commandable;
                        List<CommandableTemplate> units = fieldCity.getUnitsToProduce();

                        RulesComplexity rulesCompexity = gameView.getProperties().getRulesComplexity();
                        int maximumSteps = 0;
                        // Picks the producible air unit with the most steps until death. For
                        // example, candidates with 10 and 16 steps give maximumSteps 16 and a
                        // search radius of 16/2 = 8.
                        for (CommandableTemplate commandableTemplate : units) {
                            if (commandableTemplate.militaryBranch.equals( MilitaryBranch.AIR_UNIT )) {
                                int stepsTillDeath = commandableTemplate.getStepsTillDeath(rulesCompexity);
                                if (maximumSteps < stepsTillDeath) {
                                    maximumSteps = stepsTillDeath;
                                    template = commandableTemplate;
                                }
                            }
                        }

                        boolean anyHangsAround = false;
                        for (Commandable c: gameView.getGameState().findCommandables( gameView.getPlayer().getId())) {
                            if (c instanceof Unit)
                            {
                                Unit u = (Unit)c;
                                if (u.getUnitTemplate().militaryBranch.equals( MilitaryBranch.AIR_UNIT )) {
                                    // Any own air unit at least half that range away from the city
                                    // counts, and then no new air unit is built. With a radius of
                                    // 8, a plane 9 fields away blocks building; integer halving
                                    // turns 15 steps into a radius of 7.
                                    if (maximumSteps/2 <= gameView.getProperties().calcAirDistance(commandable.getPosition(), u.getPosition())) {
                                        anyHangsAround = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (Templates.instance().NOTHING.equals(template)) {
                            // do nothing
                        } else if (anyHangsAround) {
                            template = Templates.instance().NOTHING;
                        } else {
                            // The air unit is kept only if an unexplored field lies within half
                            // its range. Only whether the returned value is above 0 matters here,
                            // not the distance itself.
                            int distanceToNearestUnexplored = computerStrategySimple.calcAirDistanceToNearestOf(gameView, commandable, Templates.instance().UNEXPLORED, maximumSteps/2);
                            if (0<distanceToNearestUnexplored) {
                                // keep the chosen air unit
                            } else {
                                template = Templates.instance().NOTHING;
                            }
                        }

                        // When no air unit fits, an army is built if an army from this city could
                        // still explore.
                        if (Templates.instance().NOTHING.equals(template)) {
                            if (computerStrategySimple.existsUnexploredOnSameIsland( gameView, fieldCity)) {
                                template = Templates.instance().ARMY;
                            }
                        }

                        if (!Templates.instance().NOTHING.equals(template)) {
                            OrderChangeProduction ocp = new OrderChangeProduction( gameView.getGameState(), commandable);
                            ocp.setUnitToProduce( template);
                            order = ocp;
                        }
                    }
                }
                if (null != order) {
                    // Logged here together with the chosen template, in addition to chooseOrder's
                    // own log line.
                    computerStrategySimple.logger.debug("Applied rule to " + this.name() + "(" + template + ") for " + commandable.getKey());
                }
                return order;
            }
        },
         /**
          * Do some random action.
          */
          RANDOM() {
             @Override
             public Order apply(ComputerStrategySimple computerStrategySimple, GameView gameView, Commandable commandable) {
                 Order order = null;

                 List<Order> possibleOrders = new LinkedList<>();

                 // Units may move up to their steps left this turn. Cities use 0, so only their
                 // own field is searched for options.
                 int maxDistanceToMove = 0;
                 if (commandable instanceof Unit) {
                     Unit unit = (Unit)commandable;
                     maxDistanceToMove = unit.getStepsLeftThisTurn();
                 }
                 GameMap playerMap = gameView.getPlayerMap();
                 FieldAlike startField = gameView.getMap().getAt(commandable.getPosition());
                 final List<FieldAlike> fieldsInRange = playerMap.getAllFieldsInAirDistance( startField, maxDistanceToMove, true, 0 );
                 for (FieldAlike fieldInRange : fieldsInRange) {
                     List<Order> orderOpts = gameView.collectOrderOptions(fieldInRange.getPosition());
                     // On the commandable's own field, sentry orders are left out, so the random
                     // pick is never a sentry on the spot. On other fields, every option from
                     // collectOrderOptions is a candidate.
                     if (PlayfieldPosition.equals(fieldInRange.getPosition(), commandable.getPosition())) {
                         for (Order optOrder : orderOpts) {
                             if (optOrder instanceof OrderSentry) {
                                 // do not add
                             } else {
                                 possibleOrders.add(optOrder);
                             }
                         }
                     } else {
                         possibleOrders.addAll(orderOpts);
                     }
                 }

                 // One candidate is chosen at random. With none, RANDOM gives null, and because it
                 // is the last rule chooseOrder returns null too.
                 if (!possibleOrders.isEmpty()) {
                     order = possibleOrders.get( MathUtil.random( possibleOrders.size()));
                     computerStrategySimple.logger.debug("Applied random rule out of "+possibleOrders.size()+" possible for "+commandable.getKey());
                 }

                 return order;
             }
         };
    }

}
