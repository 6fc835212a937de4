/*
 * Holds the whole state of one game (full map, unit list, move paths, turn bookkeeping and one
 * GameView per player) and applies the rules to it. A game starts either from an initialized
 * GameMap or from a Marshaller stream, which the second constructor reads in the same order
 * marshal writes it. Moves arrive as MoveResult objects through executeMove, which notifies every
 * view first and then changes units, cities and ownership, possibly adding game-lost or game-won
 * bits to the result mask. Turns run as startGame, then finishTurn and switchPlayer in turn, with
 * startTurn resetting the new current player's commandables.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.CollectionUtil;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.log.Logger;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class GameState implements Marshallable {
  private static final long serialVersionUID = 1;
  /**
   * Units kept independently of the map's own unit collection: findUnit and marshal use this list,
   * while garrisoning and conquering take a unit off the map without touching this list.
   */
  private List<Unit> allUnits = new LinkedList<Unit>();
  private GameStateBasics gameStateBasics = new GameStateBasics();
  /**
   * Set by a non-fighting move whose result has MOVE_MASK_MOVE_OVER and cleared by any other
   * non-fighting move; fights leave it as it was.
   */
  private boolean isInMoveOver;

  private final GameProperties props;
  // map contains the complete game, while views are limited to what the client player is allowed to see:
  private GameMap map;
  /**
   * Indexed by player id, so getGameView and getCurrentGameView read it directly with the id.
   */
  private final GameView[] gameViews;

  Logger logger = Logger.getLogger(getClass());
  private MovePaths paths;
  
  /**
   * Writes only the commandable's key. When mayBeNull is set, a null flag is written first; the
   * reading side must pass the same mayBeNull so the stream stays aligned.
   */
  static void marshalCommandableKey(Marshaller out, Commandable commandable, boolean mayBeNull) {
    boolean isNull = (null == commandable);
    if(mayBeNull) {
      out.writeBoolean(isNull);
    } else if(isNull) {
      throw new IllegalStateException("Commandable is null but shouldn't!");
    }
    if(!isNull) {
      out.writeMarshallable(commandable.getKey());
    }
  }
  
  /**
   * Reads a key written by marshalCommandableKey and resolves it through findCommandable, so the
   * units and cities it points to must already be loaded. Returns null when the null flag was read
   * as true.
   */
  Commandable demarshalCommandableKey(Marshaller in, boolean mayBeNull) {
    Commandable commandable = null;
    boolean isNull = false;
    if(mayBeNull) {
      isNull = in.readBoolean();
    }
    if(!isNull) {
      commandable = findCommandable((CommandableKey)in.readMarshallable(CommandableKey.factory));
    }
    return commandable;
  }
  
  /**
   * Builds a fresh game from a prepared map. The map gets a back reference before the properties
   * are initialized for a new game (the true flag); afterwards each player receives a view.
   */
  public GameState(GameObserver main, GameMap initializedMap) throws GameInitializationException {
    logger.setLogLevel(Logger.INFO);
    props = initializedMap.getProperties();
    map = initializedMap;
    paths = new MovePaths();
    map.setGameState(this);
    props.initForGame(this, true);
    // Per-game city setup runs only when findCities(Player.ID_NONE), the id getPlayer treats as
    // no player, returns every city. So it runs only if no city is owned yet.
    if(initializedMap.getAllCities().size() == initializedMap.findCities(Player.ID_NONE).size())
      initializedMap.initFor(this);
    // A new game never starts inside a move-over.
    isInMoveOver = false;
    Player[] players = getProperties().getPlayers();
    gameViews = new GameView[players.length];
    // Human players share the caller's observer, while computer players get their own strategy
    // (see createObserver).
    for(int i = 0; i < gameViews.length; i++) {
      Player player = players[i];
      gameViews[i] = new GameView(this, player, createObserver(player, main));
    }
  }
  
  /**
   * Restores a saved game. Each read must match marshal in order: properties, basics, move-over
   * flag, map, unit count with units, paths, then living units and one view per player.
   */
  public GameState(GameObserver main, Marshaller unmarshaller) {
    logger.setLogLevel(Logger.INFO);
    props = new GameProperties();
    unmarshaller.readMarshallable(props);
    unmarshaller.readMarshallable(gameStateBasics);
    isInMoveOver = unmarshaller.readBoolean();
    map = new GameMap(unmarshaller, props, null);
    int cnt = unmarshaller.readInt();
    for(int i = 0; i < cnt; i++) {
      // Units are read before paths and before demarshalLivingUnits, which comes after
      // setGameState and initForGame, so later reads can resolve unit keys.
      allUnits.add(Unit.create(this, unmarshaller));
    }
    paths = new MovePaths();
    unmarshaller.readMarshallable(paths);
    map.setGameState(this);
    // False here, unlike the first constructor, because the properties come from a saved game.
    props.initForGame(this, false);
    map.demarshalLivingUnits(unmarshaller, this);
    Player[] players = getProperties().getPlayers();
    gameViews = new GameView[players.length];
    for(int i = 0; i < gameViews.length; i++) {
      Player player = players[i];
      gameViews[i] = new GameView(this, player, createObserver(player, main), unmarshaller);
    }
  }
    
  /**
   * The write order here is the contract the stream constructor depends on; adding or reordering a
   * field needs the same change there.
   */
  public void marshal(Marshaller out) {
    out.writeMarshallable(props);
    out.writeMarshallable(gameStateBasics);
    out.writeBoolean(isInMoveOver);
    out.writeMarshallable(map);
    out.writeInt(allUnits.size());
    for(Unit unit : allUnits) {
      out.writeMarshallable(unit);
    }
    out.writeMarshallable(paths);
    map.marshalLivingUnits(out);
    for(int i = 0; i < gameViews.length; i++) {
      out.writeMarshallable(gameViews[i]);
    }
  }

  /**
   * A GameState is never demarshalled into an existing instance; loading goes through the
   * Marshaller constructor.
   */
  public Marshallable demarshal(Marshaller in) {
    throw Marshaller.createConstantMarshallableDemarshallingException();
  }
    
  /**
   * Returns the shared main observer for human players and a new ComputerStrategySimple, reusing
   * main's messages, for computer players.
   */
  private GameObserver createObserver(Player player, GameObserver main) {
    GameObserver observer = main;
    if(player.isComputerPlayer()) {
      observer = new ComputerStrategySimple(this, main.getMessages());
      logger.debug("Player " + player.getId() + " is a computer player.");
    }
    return observer;
  }
  
  /**
   * Gives every player that owns a city a starting force in the first city findCities returns.
   * Players without cities are skipped.
   */
  public void initForQuickStart() {
    for(Player player : getProperties().getPlayers()) {
      if(player.isPlayer()) {
        List list = getMap().findCities(player.getId());
        if(!CollectionUtil.isNullOrEmpty(list)) {
          // Makes this player current at turn 0 while its units are added.
          gameStateBasics.setPlayerAndTurn(player.getId(), 0);
          logger.trace("initForQuickStart() for player " + player.getId());
          FieldCity city = (FieldCity)list.get(0);
          // The cases fall through on purpose, so higher complexities get the lower tiers too:
          // BEGINNER adds 9 units (transporter, destroyer, 7 armies), STANDARD 12 and ADVANCED 14.
          switch(getProperties().getRulesComplexity()) {
            case ADVANCED:
              addUnit(city, new Unit(this, Templates.instance().BOMBER, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().TANK, city.getPlayerId(), city));
            case STANDARD:
              addUnit(city, new Unit(this, Templates.instance().FIGHTER, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().SUBMARINE, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().CARRIER, city.getPlayerId(), city));
            case BEGINNER:
              addUnit(city, new Unit(this, Templates.instance().TRANSPORTER, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().DESTROYER, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().ARMY, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().ARMY, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().ARMY, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().ARMY, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().ARMY, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().ARMY, city.getPlayerId(), city));
              addUnit(city, new Unit(this, Templates.instance().ARMY, city.getPlayerId(), city));
          }
        }
      }
    }
  }
  
  /**
   * Picks the target a move into possibleDestination would attack. When no collection is given,
   * everything at that position is looked up, enemies included. Each commandable not owned by the
   * current player that active can attack is passed to the template's getPreferredAttackTarget
   * with the choice so far (null on the first call), so the template decides ranking and ties.
   * Returns null if none qualify.
   */
  Commandable findPreferredEnemy(Unit active, PlayfieldPosition possibleDestination, Collection<Commandable> commandables) {
    Collection<Commandable> enemies;
    if(null == commandables) {
      enemies = findCommandablesAtPosition(possibleDestination, true);
    } else {
      enemies = commandables;
    }
    Commandable enemyToAttack = null;
    if(null != enemies) { // Find out, whether there is some enemy in the way (at the destination position):
      for(Commandable enemy : enemies) {
        if(  enemy.getPlayerId() != getCurrentPlayerId()
          && (Commandable.AttackMode.IMPOSSIBLE != active.getAttackModeAgainst(enemy))
        ) {
          enemyToAttack = active.getUnitTemplate().getPreferredAttackTarget(enemyToAttack, enemy);
        }
      }
    }
    return enemyToAttack;
  }
   
  /**
   * Decides whether destinationAlike can take unit. A finite, positive capacity is reduced by the
   * number of units among the given commandables, unless that unit can move over and has a free
   * neighbor to continue to. If nothing remains, a commandable of the current player at the
   * destination that can load the unit still makes the answer true.
   */
  boolean canHold(Unit unit, FieldAlike destinationAlike, Collection<Commandable> enemies, boolean checkLoad) {
    boolean canHold = false;
    int capacity = destinationAlike.getCapacity(unit);
    // Capacity 0 or Integer.MAX_VALUE skips the occupancy count: 0 cannot hold anything anyway,
    // and MAX_VALUE stands for unlimited room.
    if(checkLoad && 0 < capacity && capacity < Integer.MAX_VALUE) {
      int cnt = 0;
      if(null != enemies) {
        for(Commandable enemy : enemies) {
          if(enemy instanceof Unit) {
            ++cnt;
          }
        }
      }
      // Move-over needs at least one occupant to pass, the template's canMoveOver, and at least
      // two steps: one onto the field and one off it.
      boolean isMoveOverPossible = false;
      if(  0 < cnt
        && unit.getUnitTemplate().canMoveOver
        && unit.getStepsLeftThisTurn() > 1
      ) {
        Collection<FieldAlike> capacityNeighbors = getMap().getNeighborsOf(destinationAlike);
        for(FieldAlike neighborAlike : capacityNeighbors) {
          if(  0 < neighborAlike.getCapacity(unit)
            && !hasUnitsAtPosition(neighborAlike.getPosition())
          ) {
            isMoveOverPossible = true;
            break;
          }
        }
      }
      // Example: capacity 2 with 2 units already there and no move-over gives 0, so only a loader
      // of the current player can still hold the unit.
      if(!isMoveOverPossible) {
        capacity -= cnt;
      }
    }
    if(0 < capacity) {
      canHold = true;
    } else { // check enemies:
      for(Commandable commandable : enemies) {
        if(  commandable.getPlayerId() == gameStateBasics.getPlayerId()
          && commandable != destinationAlike
          && commandable.canLoad(unit, checkLoad)
        ) {
          canHold = true;
          break;
        }
      }
    }
    return canHold;
  }

  /**
   * Registers the unit in the list and on the map and starts its turn. The view told about it
   * belongs to the starting city's owner, or to the unit's owner when no city is given.
   */
  public void addUnit(FieldCity startingPointOrNull, Unit unit) {
    allUnits.add(unit);
    map.addUnit(unit);
    unit.startTurn();
    int discoverPlayerId = (null != startingPointOrNull)? startingPointOrNull.getPlayerId() : unit.getPlayerId();
    getGameView(discoverPlayerId).onUnitAdded(startingPointOrNull, unit);
  }

  /**
   * If a friendly loader with a LOAD order is adjacent, the commandable gets a go-to order aimed
   * at that loader's key. A circular reference is only logged and the order stays unchanged.
   */
  void setLoadingCommandIfLoadingUnitNearby(Commandable commandable) {
    Unit unitToLoadInto = this.findUnitToLoadInto(commandable);
    if(null != unitToLoadInto) {
      try {
        commandable.setOrder(new OrderGoTo(this, commandable, unitToLoadInto.getKey()));
      } catch(CircularReferenceException ex) {
        logger.error("Loading lead to circular exception?!?", ex);
      }
    }
  }
  
  /**
   * Returns only direct children, meaning units on the map whose parent key equals this unit's
   * key; nested cargo needs recursion, as killUnit does.
   */
  List<Unit> findChildren(Unit unit) {
    List<Unit> result = new LinkedList<Unit>();
    for(UnitAlike unitAlike : map.getUnits()) {
      if(unit.getKey().equals(unitAlike.getUnit().getParentKey())) {
        result.add(unitAlike.getUnit());
      }
    }
    return result;
  }

  /**
   * Finds a unit of the same player, exactly one air-distance step away, with a LOAD order, whose
   * template can hold this unit's template and which can load it now. If several match, the last
   * one in iteration order wins, because result is overwritten.
   */
  Unit findUnitToLoadInto(Commandable commandable) {
    Unit result = null;
    if(!(commandable instanceof Unit)) {
      // Early Exit!
    } else {
      RulesComplexity rulesComplexity = getProperties().getRulesComplexity();
      Unit unitToLoad = (Unit)commandable;
      Order order = unitToLoad.getOrder();
      // A unit that already has an order is only redirected when that order's template allows
      // being overridden for loading.
      if(  (null == order)
        || (order.template.canBeOverriddenToBeLoaded())
      ) {
        Collection<UnitAlike> units = getUnits();
        for(UnitAlike otherUnitAlike : units) {
          Order orderOfOther = otherUnitAlike.getOrder();
          if(  otherUnitAlike.getPlayerId() == unitToLoad.getPlayerId()
            && otherUnitAlike.getUnitTemplate().canHold(rulesComplexity, unitToLoad.getUnitTemplate())
            && (null!=orderOfOther) && (OrderTemplate.LOAD==orderOfOther.template)
          ) {
            PlayfieldPosition position = otherUnitAlike.getPosition();
            if(  (1==props.calcAirDistance(unitToLoad.getPosition(), position))
              && otherUnitAlike.canLoad(unitToLoad, true)
            ) {
              result = otherUnitAlike.getUnit();
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Collects the field itself, if it is a commandable such as a city, followed by the units at
   * target. Without enemiesToo only the current player's entries are kept. Positions outside the
   * map give an empty list, not null.
   */
  List<Commandable> findCommandablesAtPosition(PlayfieldPosition target, boolean enemiesToo) {
    List<Commandable> res = new LinkedList<Commandable>();
    GameMap gameMap = getMap();
    if(gameMap.getProperties().isWithin(target)) {
      FieldAlike fieldAlike = gameMap.getAt(target);
      if(fieldAlike instanceof Commandable) {
        Commandable commandable = (Commandable)fieldAlike;
        if(enemiesToo || (commandable.getPlayerId() == getCurrentPlayerId())) {
          res.add(commandable);
        }
      }
      Collection<UnitAlike> enemies = findUnitsAtPosition(target);
      if(null!=enemies) {
        for(UnitAlike enemy : enemies) {
          if(enemiesToo || (enemy.getPlayerId() == getCurrentPlayerId())) {
            res.add(enemy);
          }
        }
      }
    }
    return res;
  }

  /**
   * Cities come first, then units; both are filtered by owner id.
   */
  List<Commandable> findCommandables(int playerId) {
    List<FieldCity> cities = getMap().findCities(playerId); 
    List<Commandable> resultList = new LinkedList<Commandable>();
    resultList.addAll(cities);
    for(UnitAlike unitAlike : getUnits()) {
      if(unitAlike.getPlayerId() == playerId) {
        resultList.add(unitAlike);
      }
    }
    return resultList;
  }

  private List<Commandable> findAllCommandables() {
    return map.findAllCommandables();
  }

  /**
   * The template id of the key decides where to look: the city id goes to the map's city lookup,
   * every other id to findUnit. A null key gives null.
   */
  Commandable findCommandable(CommandableKey key) {
    Commandable commandable = null;
    if(null != key) {
      if(Templates.instance().CMDL_CITY.id == key.getTemplateId()) {
        commandable = getMap().findCity(key.getId());
      } else {
        commandable = findUnit(key);
      }
    }
    return commandable;
  }
  
  Collection<UnitAlike> findUnitsAtPosition(PlayfieldPosition target) {
    return map.findUnitsAtPosition(target);
  }

  boolean hasUnitsAtPosition(PlayfieldPosition target) {
    return map.hasUnitsAtPosition(target);
  }

  Unit findUnit(CommandableKey key) {
    return GameMap.findUnit(key, getAllUnits());
  }

  Collection<UnitAlike> getUnits() {
    return map.getUnits();
  }
  
  public List<Unit> getAllUnits() {
    return allUnits;
  }

  /**
   * Moves the turn to the next player who is part of the game and ends the game in three cases: no
   * such player (dead planet), no living human player left, or the next player is the current one
   * (sole survivor wins).
   */
  synchronized void switchPlayer() {
    logger.info("switchPlayer()");
    int newPlayerId = findNextPlayer();
    if(Player.ID_NONE == newPlayerId) {
      gameStateBasics.setGameEnding(true, newPlayerId);
      logger.info("switchPlayer(): End result is a dead planet");
    } else if(gameStateBasics.getPlayerId() != newPlayerId) {
      boolean onlyComputerPlayersLeft = true;
      // The game is also stopped once all remaining living players are computer players; in that
      // case no winner id is recorded.
      for(int i = 0; i<Player.MAX_NUMBER_OF_PLAYERS; i++) {
        Player player = getPlayer(i);
        if(player.isHumanPlayer() && isAlive(player)) {
          onlyComputerPlayersLeft = false;
          break;
        }
      }
      if(onlyComputerPlayersLeft) {
        gameStateBasics.setGameEnding(true, Player.ID_NONE);
        logger.info("switchPlayer(): Only computer players left");
        return;
      }
      
      int turn = gameStateBasics.getTurn();
      // The turn counter grows when the id wraps around. Example: with players 0 to 3, going from
      // 3 to 0 moves turn 5 to turn 6, while going from 1 to 2 keeps turn 5.
      if(newPlayerId <= gameStateBasics.getPlayerId()) {
        ++turn;
      }
      gameStateBasics.setPlayerAndTurn(newPlayerId, turn);
      Player currentPlayer = getPlayer(gameStateBasics.getPlayerId());
      // A player who became current without any non-airbase commandables is taken out of the game,
      // but startTurn still runs for them.
      if(!isAlive(currentPlayer)) {
        removePlayerFromGame(currentPlayer, false);
      }
      startTurn();
    } else {
      gameStateBasics.setGameEnding(true, newPlayerId);
      logger.info("switchPlayer(): Only one player left");
    }
  }
  
  boolean hasGameEnded() {
    return gameStateBasics.hasGameEnded();
  }
  
  void removePlayerFromGame(Player player, boolean resigns) {
    player.removeFromGame();
  }
  
  /**
   * Checks the players after the current one in cyclic order, ending with the current one itself.
   * Example: 3 players with current 1 checks 2, 0, then 1. Returns Player.ID_NONE if nobody is
   * part of the game.
   */
  private int findNextPlayer() {
    int nextPlayerId = gameStateBasics.getPlayerId();
    Player[] players = getProperties().getPlayers();
    for(int i = 0; i < players.length; i++) {
      ++nextPlayerId;
      if(nextPlayerId >= players.length) {
        nextPlayerId = 0;
      }
      Player nextPlayer = getPlayer(nextPlayerId);
      if(nextPlayer.isPartOfTheGame()) {
        return nextPlayerId;
      }
    }
    return Player.ID_NONE;
  }

  /**
   * A recorded winning player decides alone. Without one, a living player wins only when no other
   * player who is still part of the game is alive. Player.ID_NONE never wins.
   */
  public boolean isWinner(Player player) {
    boolean isWinner = false;
    if(Player.ID_NONE != player.getId()) {
      int potentialWinningPlayer = gameStateBasics.getWinningPlayerId();
      if(Player.ID_NONE == potentialWinningPlayer) {
        if(isAlive(player)) {
          isWinner = true;
          for(Player otherPlayer : getProperties().getPlayers()) {
            if( (otherPlayer.getId() != player.getId())
              && otherPlayer.isPartOfTheGame()
              && isAlive(otherPlayer)
            ) {
              isWinner = false;
              break;
            }
          }
        }
      } else if(player.getId() == potentialWinningPlayer) {
        isWinner = true;
      }
    }
    return isWinner;
  }

  /**
   * Alive means owning at least one city or unit whose template is not an airbase; a player owning
   * only airbases counts as dead.
   */
  public boolean isAlive(Player player) {
    boolean isAlive = false;
    if(player.isPlayer()) {
      List<Commandable> commandables = findCommandables(player.getId());
      for(Commandable commandable : commandables) {
        if(commandable.getKey().getTemplateId() != Templates.instance().AIRBASE.id) {
          isAlive = true;
          break;
        }
      }
    }
    return isAlive;
  }
  
  /**
   * Player 0 always opens, at turn 1.
   */
  public void startGame() {
    gameStateBasics.setPlayerAndTurn(0, 1);
    startTurn();
  }
  
  /**
   * Starts every commandable of the current player, tells all views that the current player
   * changed, and then starts the turn in that player's own view.
   */
  private void startTurn() {
    List<Commandable> allCommandablesOfPlayer = findCommandables(gameStateBasics.getPlayerId()) ;
    for(Commandable commandable : allCommandablesOfPlayer) {
      commandable.startTurn();
    }
    for(GameView gameView : gameViews) {
      gameView.onCurrentPlayerChanged();
    }
    getCurrentGameView().onStartTurn();
  }
  
  public int getCurrentPlayerId() {
    return gameStateBasics.getPlayerId();
  }

  /**
   * Player.ID_NONE maps to the PLAYER_NONE constant; any other id indexes the players array
   * directly.
   */
  Player getPlayer(int playerId) {
    Player result;
    if(playerId == Player.ID_NONE)
      result = Player.PLAYER_NONE;
    else
      result = getProperties().getPlayers()[playerId];
    return result;
  }

  public int getTurn() {
    return gameStateBasics.getTurn();
  }

  public GameStateBasics getGameStateBasics() {
    return gameStateBasics;
  }

  public boolean isInMoveOver() {
    return isInMoveOver;
  }

  public GameMap getMap() {
    return map;
  }

  public GameView getGameView(int playerId) {
    return gameViews[playerId];
  }

  public GameView getCurrentGameView() {
    return gameViews[getCurrentPlayerId()];
  }
  
  /**
   * Ends every commandable of the current player, then checks whether the player has lost or won.
   * A loss also removes the player from the game, and either outcome is sent as a logbook entry to
   * every player's view.
   */
  synchronized void finishTurn() {
    for(Commandable commandable : findAllCommandables()) {
      if(commandable.getPlayerId() == getCurrentPlayerId()) {
        commandable.finishTurn();
      }
    }
    Player player = getPlayer(getCurrentPlayerId());
    String key;
    if(!isAlive(player)) {
      removePlayerFromGame(player, false);
      key = "Game.Logbook.Entry.GameLost.Text";
    } else if(isWinner(player)) {
      key = "Game.Logbook.Entry.GameWon.Text";
    } else {
      key = null;
    }
    if(null != key) {
      I18NStringWithFillIns text = new I18NStringWithFillIns(key, null, new String[] {
        getProperties().getPlayers()[player.getId()].getName()
      });
      for(Player p : getProperties().getPlayers()) {
        getGameView(p.getId()).onLogbookEntryWorthyEvent(new LogbookEntry(getTurn(), player.getId(), text));
      }
    }
  }
  
  /**
   * Views see the result before it is applied, then the state changes, and finally the moving
   * unit's rating is cleaned.
   */
  void executeMove(MoveResult result) {
    logger.trace("executeMove(" + result + ")");
    if(null!=result) {
      for(GameView gameView : gameViews) {
        gameView.onMoveResult(result);
      }
      executeMoveInternally(result);
      result.getUnit().cleanRating();
    }
  }

  /**
   * Applies a move result. The fight branch handles hits, kills and city capture; the other branch
   * applies each flag in the mask independently. Both paths then drop fulfilled orders and add
   * game-ending flags to the result mask.
   */
  private void executeMoveInternally(MoveResult result) {
    int resultMask = result.getResultMask();
    logger.debug("Executing unit move result: 0x" + Integer.toHexString(result.getResultMask()));
    int killedUnitsFromAttacker = 0;
    int killedUnitsFromAttacked = 0;
    Unit unit = result.getUnit();
    // A fight always clears the attacker's order and costs one step, whatever the outcome.
    if(0!=(resultMask & MoveResult.MOVE_MASK_FIGHTING)) { // fight
      unit.setOrder(null);
      // Hits from the Active role go to the active commandable, and kills caused by overload are
      // credited to the affected side's player; the next line does the reverse.
      killedUnitsFromAttacker = unitReceiveHits(result.getCommandable(MoveResult.Role.Active), result.getHits(MoveResult.Role.Active), getPlayer(result.getCommandable(MoveResult.Role.Affected).getPlayerId()));
      killedUnitsFromAttacked = unitReceiveHits(result.getCommandable(MoveResult.Role.Affected), result.getHits(MoveResult.Role.Affected), unit.getPlayer());
      if(0!=(resultMask & MoveResult.MOVE_MASK_WINNING_FIGHT)) {
        Commandable killedEnemy = result.getCommandable(MoveResult.Role.Affected);
        if(null!=killedEnemy) {
          if(killedEnemy instanceof Unit) {
            killUnit((Unit)killedEnemy, unit.getPlayer());
          } else {
            // A won fight against a city conquers it only when the move also enters the field;
            // otherwise the city's production is damaged.
            if(0!=(resultMask & MoveResult.MOVE_MASK_MOVING)) {
              conquerCity(result, (FieldCity)killedEnemy);
            } else {
              attackCityProduction(result, (FieldCity)killedEnemy);
            }
          }
        }
        if(0!=(resultMask & MoveResult.MOVE_MASK_MOVING)) {
          moveUnit(result);
        }
      } else {
        // A lost fight kills the attacker and credits the affected side's player.
        killUnit(unit, getPlayer(result.getCommandable(MoveResult.Role.Affected).getPlayerId()));
      }
      unit.consumeStep();
    } else { // no fight
      if(0 != (resultMask & MoveResult.MOVE_MASK_MOVING)) {
        moveUnit(result);
        unit.consumeStep();
      }
      if(0!=(resultMask & MoveResult.MOVE_MASK_LOSING_FIGHT)) {
        killUnit(unit, null);
      }
      if(0!=(resultMask & MoveResult.MOVE_MASK_DOCKING)) {
        unit.consumeAllStepsThisTurn();
      }
      if(0!=(resultMask & MoveResult.MOVE_MASK_LOADING)) {
        unit.setSkippingThisTurn(true);
      }
      // A garrisoned unit uses all its steps and leaves the map, while it stays in the unit list.
      if(0!=(resultMask & MoveResult.MOVE_MASK_GARRISON)) {
        unit.consumeAllStepsThisTurn();
        map.removeUnit(unit);
      }
      if(0!=(resultMask & MoveResult.MOVE_MASK_ALERT_IMPEDIMENT)) {
        unit.setOrder(null);
      }
      if(0!=(resultMask & MoveResult.MOVE_MASK_ALERT_SIGHTING)) {
        unit.setSeenEnemiesLately(false);
      }
      if(0!=(resultMask & MoveResult.MOVE_MASK_MOVE_OVER)) {
        isInMoveOver = true;
        logger.debug("IsToMoveOver=true");
      } else {
        isInMoveOver = false;
        logger.debug("IsToMoveOver=false");
      }
      // Running out of fuel kills the unit, with its own player passed as the credit target, so
      // killUnit records no kill for anyone.
      if(0!=(resultMask & MoveResult.MOVE_MASK_FUEL_EMPTY)) {
        killUnit(unit, unit.getPlayer());
      }
      if(0!=(resultMask & MoveResult.MOVE_MASK_SLOWED_DOWN)) {
        unit.setSkippingThisTurn(true);
      }
    }
    result.setKilledUnits(killedUnitsFromAttacker, killedUnitsFromAttacked);
    // The move may have reached the order's goal, so fulfilled orders are dropped here for every
    // kind of result.
    Order order = unit.getOrder();
    if(null != order && order.isFulfilled()) {
      unit.setOrder(null);
    }
    // After a won fight the side that may have lost the game is the affected one; in all other
    // cases it is the mover.
    MoveResult.Role roleInteresting;
    MoveResult.Role roleUninteresting;
    if(  (0!=(resultMask & MoveResult.MOVE_MASK_FIGHTING))
      && (0!=(resultMask & MoveResult.MOVE_MASK_WINNING_FIGHT))
    ) {
      roleInteresting = MoveResult.Role.Affected;
      roleUninteresting = MoveResult.Role.Active;
    } else {
      roleInteresting = MoveResult.Role.Active;
      roleUninteresting = MoveResult.Role.Affected;
    }
    
    // If that side has no living commandable left, the result gains MOVE_MASK_LOSING_GAME, and
    // also MOVE_MASK_WINNING_GAME when the other side now meets isWinner.
    int loserPlayerId = result.getCommandableInfo(roleInteresting).getPlayerId();
    if(Player.ID_NONE != loserPlayerId && !isAlive(getPlayer(loserPlayerId))) {
      int rm = result.getResultMask();
      rm |= MoveResult.MOVE_MASK_LOSING_GAME; // losing game
      Player winner = getPlayer(result.getCommandableInfo(roleUninteresting).getPlayerId());
      if(isWinner(winner)) {
        rm |= MoveResult.MOVE_MASK_WINNING_GAME; // winning game
        logger.debug("Setting MOVE_MASK_WINNING_GAME");
      }
      result.setResultMask(rm);
      
      logger.debug("Setting MOVE_MASK_LOSING_GAME");
    }
  }

  /**
   * Each side's strength is computed against the other, with the flag set for the attacker only.
   */
  boolean calcFightDoesAttackerWin(Unit unit, Commandable target) {
    float strengthOfAttacker = unit.getFightStrength(target, true);
    float strengthOfAttacked = target.getFightStrength(unit, false);
    return calcFightDoesAttackerWin(strengthOfAttacker, strengthOfAttacked);
  }
  
  /**
   * The attacker wins with probability a/(a+b); for example, strengths 3 and 1 give 3/(3+1) =
   * 0.75.
   */
  private boolean calcFightDoesAttackerWin(float strengthOfAttacker, float strengthOfAttacked) {
    return Math.random() < (strengthOfAttacker/(strengthOfAttacker + strengthOfAttacked));
  }

  /**
   * Moves the unit one step in the result's direction and carries its direct children along by
   * setting their position. It then handles loading and refuel waiting, and finally marks opposing
   * commandables that can now see the unit.
   */
  private void moveUnit(MoveResult result) {
    RulesComplexity rulesComplexity = map.getProperties().getRulesComplexity();
    Unit unit = result.getUnit();
    // Leaving a field always releases the unit from any carrier it was in.
    if(null != unit.getParentKey()) {
      unit.setParent(null);
    }
    unit.move(result.direction);
    List<Unit> children = findChildren(unit);
    for(Unit child : children) {
      child.setXY(unit.getPosition());
    }
    // When loading, the unit becomes a child of the affected loader and goes on sentry. The
    // loader's order is dropped if loading fulfilled it.
    if(0!=(result.getResultMask() & MoveResult.MOVE_MASK_LOADING)) {
      Unit loader = findUnit( ((Unit)result.getCommandable(MoveResult.Role.Affected)).getKey());
      unit.setParent(loader.getKey());
      unit.setOrder(new OrderSentry(this, unit));
      Order orderOfLoader = loader.getOrder();
      if(null != orderOfLoader && orderOfLoader.isFulfilled()) {
        loader.setOrder(null);
      }
    }
    // Units with limited steps until death (fuel) get a skip-move order when they end on a city of
    // their own player or inside a carrier, so they wait there.
    if(Integer.MAX_VALUE != unit.getUnitTemplate().getStepsTillDeath(rulesComplexity)) {
      FieldAlike alike = map.getAt(unit.getPosition());
      if(  (  alike.isCity()
           && (alike.getPlayerId() == unit.getPlayerId())
           )
        || (null != unit.getParentKey())
      ) {
        unit.setOrder(new OrderSkipMove(this, unit));
      }
    }

    // Only commandables of other real players that have not yet been alerted are checked, so each
    // one is flagged at most once until its flag is reset.
    List<Commandable> newDiscoveredUnits = findAllCommandables();
    for(Commandable commandable : newDiscoveredUnits) {
      if(  commandable.getPlayerId() != gameStateBasics.getPlayerId()
        && commandable.getPlayerId() != Player.ID_NONE
        && !commandable.hasSeenEnemiesLately()
        && unit.isVisibleFor(unit.getPosition(), commandable, result)
      ) {
        commandable.setSeenEnemiesLately(true);
      }
    }
  }
  
  /**
   * Applies hits and, for a unit whose capacity shrank below its load, kills randomly chosen
   * children one by one until the load fits again. Returns the number of units killed, cargo of
   * killed children included.
   */
  private int unitReceiveHits(Commandable commandable, int hits, Player playerToGetErrorPointsOrNull) {
    int killedUnitsOfAttacker = 0;
    commandable.receiveHits(hits);
    if(commandable instanceof Unit) {
      Unit unit = (Unit)commandable;
      while(unit.calcRemainingCapacity() < 0) { // If overloaded (after capacity has decreased), we have to kill units:
        List<Unit> l = findChildren(unit);
        killedUnitsOfAttacker += killUnit(l.get(MathUtil.random(l.size())), playerToGetErrorPointsOrNull);
      }
    }
    return killedUnitsOfAttacker;
  }
  
  /**
   * Kills the unit and all of its cargo recursively and returns the total count. Example: a
   * transporter holding 3 armies returns 4. Losses are counted for the owner, and kills for the
   * given player only when that player is real and different from the owner.
   */
  int killUnit(Unit unit, Player playerToGetErrorPointsOrNull) {
    int cnt = 1;
    unit.consumeAllStepsThisTurn();
    unit.setOrder(null);
    List<Unit> children = findChildren(unit);
    for(Unit child : children) {
      cnt += killUnit(child, playerToGetErrorPointsOrNull);
    }
    int unitType = unit.getUnitTemplate().id;
    // Losing a commandable of city or airbase type also removes its owner's move paths that
    // involve that position.
    if((unitType==Templates.instance().CMDL_CITY.id) || (unitType==Templates.instance().AIRBASE.id)) {
      getMovePaths().removeAll(unit.getPlayerId(), unit.getPosition(), true);
    }
    unit.disband();
    getUnits().remove(unit);
    CommandableTemplate template = unit.getUnitTemplate();
    unit.getPlayer().incCntUnitsLost(template);
    if(null != playerToGetErrorPointsOrNull && playerToGetErrorPointsOrNull.isPlayer() &&
        !playerToGetErrorPointsOrNull.equals(unit.getPlayer())) {
      playerToGetErrorPointsOrNull.incCntUnitsKilled(template);
    }
    return cnt;
  } 

  /**
   * Takes a city for the current player. The old owner's paths through the city are dropped, every
   * unit standing there is killed, and the conquering unit uses up its turn and is taken off the
   * map. It returns the number of units killed.
   */
  private int conquerCity(MoveResult result, FieldCity city) {
    int cnt = 0;
    Unit unit = result.getUnit();
    getMovePaths().removeAll(city.getPlayerId(), city.getPosition(), true);
    
    // Runs while the attacker is still on its old field, since executeMoveInternally calls
    // moveUnit only after this returns, so only the defenders are found.
    List<Commandable> units = findCommandablesAtPosition(city.getPosition(), true);
    for(Commandable commandable : units) {
      if(commandable instanceof Unit) {
        cnt += killUnit((Unit)commandable, unit.getPlayer());
      }
    }
    
    int oldPlayer = city.getPlayerId(); // for updating
    city.setPlayerId(gameStateBasics.getPlayerId());
    unit.consumeAllStepsThisTurn();
    map.removeUnit(unit);
    if(unit.getKey().getTemplateId() == Templates.instance().TANK.id) { // This type of unit is replaced by a regular army in the conquered city
      Unit realArmy = new Unit(this, Templates.instance().ARMY, city.getPlayerId(), city);
      addUnit(null, realArmy);
      realArmy.consumeAllStepsThisTurn();
    }
    // Neutral cities have no view to update; otherwise the previous owner's view is refreshed for
    // the lost city.
    if(Player.ID_NONE != oldPlayer) {
      GameView gameView = getGameView(oldPlayer);
      if(null != gameView) {
        gameView.updateViewMap(city, result);
      }
    }
    return cnt;
  } 
  
  /**
   * A coin flip chooses between lowering the city's productivity and destroying the unit it is
   * building.
   */
  private void attackCityProduction(MoveResult result, FieldCity city) {
    logger.debug("GameState.attackCityProduction called.");
    if(0==MathUtil.random(2)) {
      city.decreaseProductivity();
    } else {
      city.destroyUnitInProduction();
    }
  }
  
  public String toString() {
    return super.toString();
  }

  /**
   * Acts only when it is the resigning player's turn. Cities become neutral and units are killed;
   * the resigning player is passed as credit, so no kill is counted for anyone.
   */
  public void resign(Player player) {
    if(gameStateBasics.getPlayerId() == player.getId()) {
      List<Commandable> commandables = findCommandables(player.getId());
      for(Commandable commandable : commandables) {
        if(commandable instanceof FieldCity) {
          ((FieldCity)commandable).setPlayerId(Player.ID_NONE);
        } else {
          killUnit((Unit)commandable, player);
        }
      }
    }
  }
  
  public MovePaths getMovePaths() {
    return paths;
  }
  
  GameMap createViewMap(GameView gameView) {
    return map.createViewMap(gameView);
  }

  public GameProperties getProperties() {
    return props;
  }
  
  /**
   * Refreshes the view map of every existing view; null entries are skipped.
   */
  public void init() {
    for(GameView gameView : gameViews) {
      if(null != gameView) {
        gameView.updateViewMap();
      }
    }
  }
  
  /**
   * Returns 1.0 unless the rules use troop support. With it, each commandable beyond the cities
   * plus their summed support costs 10% divided by that sum. Example: 3 cities with support 5 and
   * 10 commandables give overflow 2 and 1 - 0.1*2/5 = 0.96. The result never falls below 0.
   */
  public float getTroopsSupportFactor(int playerId) {
    float f = 1.0f;
    if(props.getRulesComplexity().isWithTroopSupportFactor) {
      List<FieldCity> cities = map.findCities(playerId);
      int troopSupportFactor = 0;
      for(FieldCity city : cities) {
        troopSupportFactor+=city.getTroopSupportFactor();
      }
      // The count includes the cities themselves, which is why the cities are subtracted again in
      // the next lines.
      int cntCommandables = findCommandables(playerId).size();
      int cntCities = cities.size();
      int overflow = cntCommandables - cntCities - troopSupportFactor;
      if(0 < overflow) {
        // The division is in float, so a support sum of 0 with positive overflow gives infinity,
        // and the result is clamped to 0.
        f = Math.max(0.0f, 1.0f - 0.1f*overflow/troopSupportFactor);
      }
    }
    return f;
  }
  
}
