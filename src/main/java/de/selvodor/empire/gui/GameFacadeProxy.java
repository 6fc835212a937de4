/*
 * Wraps one GameFacade, created with the proxy and never replaced, so GUI code talks to the game
 * through a single object. Nearly every method passes its arguments straight to the facade method
 * of the same name and returns its result unchanged, so any checks and side effects happen there.
 * Only three methods add logic of their own: isGameRunning, getCurrentPlayerId and getTurn derive
 * their answers from whether a game state is present. Methods taking a player id act for, or as
 * seen by, that player, and several, such as setOrder, nextCommandable and setPositionInFocus,
 * come as overloads that differ in how the target is given.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.CircularReferenceException;
import de.selvodor.empire.logic.Commandable;
import de.selvodor.empire.logic.CommandableKey;
import de.selvodor.empire.logic.CommandableTemplate;
import de.selvodor.empire.logic.GameFacade;
import de.selvodor.empire.logic.GameMapInfo;
import de.selvodor.empire.logic.GameObserver;
import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.GameState;
import de.selvodor.empire.logic.GameViewProperties;
import de.selvodor.empire.logic.MapViewMode;
import de.selvodor.empire.logic.MovePath;
import de.selvodor.empire.logic.Order;
import de.selvodor.empire.logic.OrderTemplate;
import de.selvodor.empire.logic.ProcessorSpeedType;
import de.selvodor.empire.logic.Tileable;
import de.selvodor.empire.logic.TutorialLevel;
import de.selvodor.empire.logic.Unit;
import de.selvodor.tools.ApplicationEnvironment;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.PlayfieldPosition;

import java.io.File;
import java.util.Collection;

public class GameFacadeProxy {

   /**
    * Made eagerly with the proxy, so the facade exists before setEnvironment or createGame is
    * called; the proxy holds no other state.
    */
   private GameFacade gameFacade = new GameFacade();

   // ------------------------------------------------------------------------
   public void setEnvironment(ApplicationEnvironment environment) {
      // The environment is handed on as given; the proxy keeps no reference of its own to it.
      gameFacade.setEnvironment(environment);
   }

   /**
    * Package-private, so only classes in this gui package can reach the facade itself and bypass
    * the proxy's methods.
    */
   GameFacade getGameFacade() {
      return gameFacade;
   }

   public PlayfieldPosition getPositionInFocus(int playerId) {
      return gameFacade.getPositionInFocus(playerId);
   }

   public GameFacade.UserMapTileContextOptions collectMapTileContextOptions(int playerId, PlayfieldPosition position) {
      return gameFacade.collectMapTileContextOptions(playerId, position);
   }

   public GameProperties getGameProperties() {
      return gameFacade.getGameProperties();
   }

   public boolean isPerspectiveEnabled(int playerId, int perspective) {
      return gameFacade.isPerspectiveEnabled(playerId, perspective);
   }

   public Commandable getVisibleCommandableInFocus(int playerId) {
      return gameFacade.getVisibleCommandableInFocus(playerId);
   }

   public boolean isOrderActionEnabled(int playerId, Order order) {
      return gameFacade.isOrderActionEnabled(playerId, order);
   }

   public boolean isOrderActionTargetModeEnabled(int playerId, OrderTemplate ot) {
      return gameFacade.isOrderActionTargetModeEnabled(playerId, ot);
   }

   public GameState getGameState() {
      return gameFacade.getGameState();
   }

   /**
    * The int from the facade is returned unchanged; the proxy stores neither it nor the observer.
    */
   public int createGame(GameObserver gameObserver, int localeIndex, GameProperties gp, TutorialLevel tutorialLevel) {
      return gameFacade.createGame(gameObserver, localeIndex, gp, tutorialLevel);
   }

   public GameViewProperties getGameViewProperties(int playerId) {
      return gameFacade.getGameViewProperties(playerId);
   }

   /**
    * Derived from the state alone: false exactly when getGameState returns null, with nothing else
    * checked.
    */
   public boolean isGameRunning() {
      return null != gameFacade.getGameState();
   }

   public Order getMoveOrAttackOrder(Unit unit, PlayfieldPosition target) {
      return gameFacade.getMoveOrAttackOrder(unit, target);
   }

   /**
    * Returns the facade's boolean, while stepIfNot below takes the same arguments and returns
    * nothing.
    */
   public boolean step(int playerId, ProcessorSpeedType pst) {
      return gameFacade.step(playerId, pst);
   }

   public void stepIfNot(int playerId, ProcessorSpeedType pst) {
      gameFacade.stepIfNot(playerId, pst);
   }

   /**
    * @return -1, if there is no game.
    */
   public int getCurrentPlayerId() {
      // Any NullPointerException along the chain, whether from a missing state, missing basics or
      // one raised inside those getters, is turned into -1.
      try {
         return gameFacade.getGameState().getGameStateBasics().getPlayerId();
      }
      catch (NullPointerException e) {
         return -1;
      }
   }

   public int getTurn() {
      try {
         // Uses the same chain and catch as getCurrentPlayerId, so -1 here also means that no
         // state or basics were available.
         return gameFacade.getGameState().getGameStateBasics().getTurn();
      }
      catch (NullPointerException e) {
         return -1;
      }
   }

   public GameFacade.SoundToPlayData getSoundToPlay(int forPlayerId) {
      return gameFacade.getSoundToPlay(forPlayerId);
   }

   public boolean isPlayerAlive(int playerId) {
      return gameFacade.isPlayerAlive(playerId);
   }

   public boolean isPlayerWinner(int playerId) {
      return gameFacade.isPlayerWinner(playerId);
   }

   public boolean finishTurn(int playerId) {
      return gameFacade.finishTurn(playerId);
   }

   public void autoSaveGame() {
      gameFacade.autoSaveGame();
   }

   public void nextCommandable(int playerId) {
      gameFacade.nextCommandable(playerId);
   }

   public void nextCommandable(int playerId, Commandable commandable) {
      // This overload also passes a commandable, while the one above passes only the player id.
      gameFacade.nextCommandable(playerId, commandable);
   }

   public boolean onActionSelectOrderMakesSense(int playerId, Order order) {
      return gameFacade.onActionSelectOrderMakesSense(playerId, order);
   }

   /**
    * The two setOrder overloads give the receiver of the order either as the commandable itself or
    * as a player id.
    */
   public void setOrder(Commandable commandable, Order order) {
      gameFacade.setOrder(commandable, order);
   }

   public void setOrder(int playerId, Order order) {
      gameFacade.setOrder(playerId, order);
   }

   public void setPositionInFocus(int playerId, PlayfieldPosition position) {
      gameFacade.setPositionInFocus(playerId, position);
   }

   public void setStatusMessageToField(int playerId, PlayfieldPosition pos) {
      gameFacade.setStatusMessageToField(playerId, pos);
   }

   public Tileable getOrderOptionsObject(int playerId, PlayfieldPosition fieldPos) {
      return gameFacade.getOrderOptionsObject(playerId, fieldPos);
   }

   public void setStatusMessageToToolTip(int playerId, Tileable tileable) {
      gameFacade.setStatusMessageToToolTip(playerId, tileable);
   }

   /**
    * A CircularReferenceException from the facade is declared here and reaches the caller
    * uncaught.
    */
   public Order actionTargetSelectionAtPosition(int playerId, OrderTemplate ot, PlayfieldPosition positionToTarget) throws CircularReferenceException {
      return gameFacade.actionTargetSelectionAtPosition(playerId, ot, positionToTarget);
   }

   public GameMapInfo createGameMapInfo(int playerId) {
      return gameFacade.createGameMapInfo(playerId);
   }

   public MapViewMode getMapViewMode(int playerId) {
      return gameFacade.getMapViewMode(playerId);
   }

   public Collection<MovePath> getMovePaths(int viewingPlayerId) {
      return gameFacade.getMovePaths(viewingPlayerId);
   }

   public String getStatusMessage(int playerId) {
      return gameFacade.getStatusMessage(playerId);
   }

   public boolean isFinishTurnEnabled(int playerId) {
      return gameFacade.isFinishTurnEnabled(playerId);
   }

   public boolean isAcceptingUserInput(int playerId) {
      return gameFacade.isAcceptingUserInput(playerId);
   }

   public Commandable findCommandable(int viewingPlayerId, CommandableKey key) {
      return gameFacade.findCommandable(viewingPlayerId, key);
   }

   public int getPerspective(int playerId) {
      return gameFacade.getPerspective(playerId);
   }

   public Commandable getUnitProduced(int playerId, Commandable owner) {
      return gameFacade.getUnitProduced(playerId, owner);
   }

   // ------------------------------------------------------------------------
   public void exitGame(GameObserver gameObserver) {
      // Like createGame, loadGame and saveGame, this takes the observer rather than a player id.
      gameFacade.exitGame(gameObserver);
   }

   public void resign(int playerId) {
      gameFacade.resign(playerId);
   }

   public void clearUnitProduced(int viewingPlayerId, Commandable commandable) {
      gameFacade.clearUnitProduced(viewingPlayerId, commandable);
   }

   public void setCityProduction(int playerId, CommandableKey commandableKey, CommandableTemplate ct, boolean accepted) {
      gameFacade.setCityProduction(playerId, commandableKey, ct, accepted);
   }

   public void clearGetReady(int viewingPlayerId) {
      gameFacade.clearGetReady(viewingPlayerId);
   }

   public boolean setMovePaths(Commandable commandable, Object[][] movePaths, boolean testOnly) {
      return gameFacade.setMovePaths(commandable, movePaths, testOnly);
   }

   public void popStatusMessage(int playerId) {
      gameFacade.popStatusMessage(playerId);
   }

   /**
    * The text object goes to the facade as is, while popStatusMessage above takes only the player
    * id.
    */
   public void pushStatusMessage(int playerId, I18NStringWithFillIns text) {
      gameFacade.pushStatusMessage(playerId, text);

   }

   public void setGameViewProperties(int playerId, GameViewProperties gameViewProperties) {
      gameFacade.setGameViewProperties(playerId, gameViewProperties);
   }

   public void setPerspective(int playerId, int perspective) {
      gameFacade.setPerspective(playerId, perspective);
   }

   public void setMapViewMode(int playerId, MapViewMode mapViewMode) {
      gameFacade.setMapViewMode(playerId, mapViewMode);
   }

   public boolean isMapViewModeEnabled(int forViewingPlayerId, MapViewMode toBeSet) {
      return gameFacade.isMapViewModeEnabled(forViewingPlayerId, toBeSet);
   }

   public boolean isInMoveOver() {
      return gameFacade.isInMoveOver();
   }

   /**
    * Saving and loading both pass the observer along with the file; with no try block here, any
    * unchecked exception from the facade reaches the caller.
    */
   public void saveGame(GameObserver gameObserver, File saveFile) {
      gameFacade.saveGame(gameObserver, saveFile);
   }

   public void loadGame(GameObserver gameObserver, File loadFile) {
      gameFacade.loadGame(gameObserver, loadFile);
   }

   public void setZoomLevel(int viewingPlayerId, int zoomLevel) {
      gameFacade.setZoomLevel(viewingPlayerId, zoomLevel);
   }

   public void setLocaleIndex(int viewingPlayerId, int localeIndex) {
      gameFacade.setLocaleIndex(viewingPlayerId, localeIndex);
   }

   /**
    * Overload of setPositionInFocus that takes a joystick direction instead of a map position.
    */
   public void setPositionInFocus(int viewingPlayerId, DigitalJoystickDirection digitalJoystickDirection) {
      gameFacade.setPositionInFocus(viewingPlayerId, digitalJoystickDirection);

   }

   // ------------------------------------------------------------------------

   public boolean isDefaultPerspective(int playerId) {
      return gameFacade.isDefaultPerspective(playerId);
   }

}
