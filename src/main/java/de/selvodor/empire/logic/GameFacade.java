package de.selvodor.empire.logic;

import de.selvodor.tools.ApplicationEnvironment;
import de.selvodor.tools.Assert;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.log.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * TODO: Split this Facade up so we have one Facade class per interface library.
 */
public class GameFacade {
    public static final String SAVED_GAME_FILE_EXTENSION = "svg";
    public static final TutorialLevel TUTORIAL_LEVEL_NONE = null;
    public static final TutorialLevel TUTORIAL_LEVEL_DEFAULT = TutorialLevel.VISIB_IF_LOADED;

    public static final int TRIES = 10;

    public static final int FAILED = 0;

    private Logger logger = Logger.getLogger(getClass());
    private GameState gameState;
    private ApplicationEnvironment applEnv;

    public static class SoundToPlayData {
        public final String filename;
        public final boolean hasBeenChanged;

        public SoundToPlayData(String filename, boolean hbc) {
            this.filename = filename;
            this.hasBeenChanged = hbc;
        }
    }

    public GameFacade() {
        // TODO: Remove this later on
        logger.setToShowThread(true);
        logger.setLogLevel(Logger.INFO);
    }

    /**
     * Create the game with the given properties.
     *
     * @param gv current view of current player
     * @param localeIndex locale to set in all of the players' game views
     * @param properties
     * @param level
     * @return When succeeded the number of tries executed. Otherwise the number
     * of FAILED.
     */
    public synchronized int createGame(GameObserver gv,
            int localeIndex, GameProperties properties, TutorialLevel level)
    {
        logger.debug("createGame()");

        boolean success = false;
        int tries = 0;
        // Up to TRIES (10) attempts; a GameInitializationException discards the attempt and starts
        // over with a fresh map. Because tries is incremented after the successful pass too, a
        // success on the first pass returns 1, never 0, so it cannot collide with FAILED.
        for(; !success && tries < TRIES; tries++) {
            logger.debug("createGame(): Starting try " + tries);
            try {
                // A null level (TUTORIAL_LEVEL_NONE) selects a random game; any non-null level
                // builds a tutorial map instead.
                if(GameFacade.TUTORIAL_LEVEL_NONE == level) {
                    // Create standard random game
                    GameMap gameMap = new GameMap(properties);
                    gameMap.addAtRandom(properties);
                    gameMap.finish();

                    gameState =  new GameState(gv, gameMap);
                    // Quick start ?
                    if(properties.isQuickstart()) {
                        gameState.initForQuickStart();
                    }
                } else {
                    // Create a tutorial
                    Tutorial tutorial = new Tutorial();
                    GameMap gameMap = tutorial.createMap(level);
                    gameMap.finish();

                    gameState = new GameState(gv, gameMap);
                    tutorial.createTutorial(gameState, level);
                }
                // Set last, so an exception anywhere above leaves success false and triggers
                // another try.
                success = true;
            } catch(GameInitializationException e) {
                logger.debug("createGame(): Unable to create game in try " + tries + ", retrying.");
            }
        }

        // Set locale in all of the players GameState-views
        if(success) {
            // The locale is set only after a successful try, and before startGame() and init(), so
            // views are localized when the game starts. Views that are null for a player are
            // skipped.
            Player[] players = gameState.getProperties().getPlayers();
            for(int i = 0; i < players.length; i++) {
                GameView pgv = gameState.getGameView(i);
                if(null != pgv) {
                    GameViewProperties gvp = pgv.getGameViewProperties();
                    gvp.setLocaleIndex(localeIndex);
                }
            }
            gameState.startGame();
            gameState.init();
        } else {
            // Here tries equals TRIES, since the loop only ends without success when the limit is
            // reached.
            logger.warn("createGame(): Unable to create game after " + tries + " tries.");
        }

        // Example: failures on the first two tries and success on the third returns 3.
        return success ? tries : FAILED;
    }

    public synchronized void exitGame(GameObserver gv) {
        logger.debug("exitGame()");
        // TODO: Test whether correct GameView
        gameState = null;
    }

    public synchronized GameStateBasics getGameStateBasics() {
        logger.debug("getGameStateBasics()");

        GameStateBasics basics = null;
        if(null != gameState) {
            // A clone is returned so callers cannot change the live basics through the result.
            basics = gameState.getGameStateBasics().clone();
        }

        return basics;
    }

    public synchronized boolean loadGame(GameObserver gv, File file) {
        logger.debug("loadGame(" + file + ")");

        boolean success = false;

        try {
            // Replaces any current game only when loading succeeds; on IOException the previous
            // gameState stays in place.
            gameState = new GameState(gv, Marshaller.loadFromFile(file));
            success = true;
        } catch (IOException e) {
            logger.error("Error loading file " + file.getName() + ": " + e);
        }

        return success;
    }

    public synchronized boolean saveGame(GameObserver gv, File file) {
        logger.debug("saveGame(" + file + ")");

        boolean success = false;

        if(null == gameState) {
            logger.info("Unable to save null game :-)");
        } else {
            try {
                logger.info("You chose to write to this file: " + file.getName());
                // Only the length of the written data is used, for the log.
                byte[] byteData = Marshaller.writeToFile(gameState, file);
                success = true;
                logger.info("Bytes written: " + byteData.length);
            } catch (IOException e) {
                logger.error("Error exporting file " + file.getName() + ": " + e);
            }
        }

        return success;
    }

    /**
     * TODO: Take an object representing one line of data as parameter instead of 5 separate paremeters!
     *
     * @return Object[][] data with <number of log book entrys>
     *          tuples of (turn, current player, position, commandable, entry)
     */
    public synchronized Object[][] getLogbookData(int playerId) {
        logger.debug("getLogbookData(" + playerId + ")");


        Object[][] data = null;
        if(null == gameState) {
            // TODO: Remove after test
            data = null;
        } else {
            // TODO: Check playerId
            GameView gv = gameState.getGameView(playerId);
            List es = gv.getLogbook();
            // One row per logbook entry, in logbook order; each row holds turn, player name,
            // position text, commandable name and entry.
            data = new Object[es.size()][];
            int i = 0;
            for (Iterator ii = es.iterator(); ii.hasNext(); i++) {
                LogbookEntry e = (LogbookEntry) ii.next();

                Object[] dataLine = new Object[5];
                data[i] = dataLine;

                dataLine[0] = new Integer(e.turn);

                Player player = gameState.getPlayer(e.currentPlayerId);
                dataLine[1] = player.getName();

               String posText;
                if(null == e.pos) {
                    // Entries without a position or commandable show "--" so every row has five
                    // non-null display values.
                    posText = "--";
                } else {
                    posText = e.pos.getX() + ", " + e.pos.getY();
                }
                dataLine[2] = posText;

                I18NStringWithFillIns cmdbl;
                if(null == e.commandable) {
                    cmdbl = new I18NStringWithFillIns(null, "--", null);
                } else {
                    // TODO: Should this be z.B. "Tank"
                    // Or: "Player k; Tank number in turn l: XXX"
                    cmdbl = e.commandable.getName();
                }
                dataLine[3] = cmdbl;

                dataLine[4] = e.getEntry();
            }
        }

        return data;
    }

    /**
     * @return A collection of MovePaths for the given player.
     * @param playerId
     */
    public synchronized Collection<MovePath> getMovePaths(int playerId) {
        logger.debug("getMovePaths(" + playerId + ")");

        Collection<MovePath> paths;
        if(null == gameState) {
            // TODO: Remove after test
            paths = null;
        } else {
            MovePaths mvs = gameState.getMovePaths();

            paths = mvs.findMovePaths(playerId);
        }

        return paths;
    }

    public static class UserMapTileContextOptions {
        public final List<Order> orders;
        public final List<Commandable> commandables;

        public UserMapTileContextOptions(List<Order> orders, List<Commandable> commandables) {
            this.orders = orders;
            this.commandables = commandables;
        }
    }

    /**
     * @param commandable
     * @return Object[][] data with all the data ready for the UI, one move path per
     *          object[][] row.
     * col 0: PlayfieldPosition:           the target of the move path; commandable position for commandable in focus
     * col 1: String                       description of the move path
     * col 2: String                       description of the target: City name, tank whatever or terrain description
     * col 3: Boolean                      isArmy, ..., col 5: isAir
     * col 6: Boolean                      makesSenseArmy, ..., col 8: makesSenseAir
     */
    public synchronized Object[][] getMovePaths(Commandable commandable) {
        logger.debug("getMovePaths(" + commandable + ")");

        Object[][] endPositions = null;
        if(null == gameState) {
            // TODO: Remove after test
            endPositions = null;
        } else {
            // PlayfieldPosition: The startPos of all the targets in the result vector
            PlayfieldPosition startPos = commandable.getPosition();

            // TODO: I no longer like the side effects of clone() ... experimental code
            MovePaths mvs = gameState.getMovePaths().clone();
            List<MovePath> targets = mvs.findMovePaths(commandable.getPlayerId(),
                    commandable.getPosition());

            GameView gv = gameState.getGameView(commandable.getPlayerId());

            endPositions = new Object[targets.size()][];
            int i = 0;
            for (MovePath mp : targets) {
                Object[] endPosition = new Object[9];
                endPositions[i] = endPosition;
                PlayfieldPosition endPos = mp.getEndPos();

                // Set target
                endPosition[0] = endPos;

                // Set description
                I18NStringWithFillIns description = OrderGoTo.createRelativeMovePathDescription(gv.getMap(), startPos, endPos);
                endPosition[1] = description;

                // Set location info (city name or terrain description for map tile with endPos)
                FieldAlike fieldAlike = gv.getMap().getAt(endPos);
                Commandable relatedCommandable = gv.findCityOrAirbase(fieldAlike);

                // The map tile contains something :
                if(null != relatedCommandable && relatedCommandable != fieldAlike) {
                    endPosition[2] = relatedCommandable.getName();
                } else {
                    endPosition[2] = fieldAlike.getToolTip(gv);
                }

                for (MilitaryBranch mb : MilitaryBranch.REAL_BRANCHES) {
                    // Copy currently active move paths
                    endPosition[3 + mb.ordinal()] = mp.isForMilitaryBranch(mb);

                    // Does this move path make sense
                    endPosition[6 + mb.ordinal()] = gv.makesSense(mp, mb);
                }

                i++;
            }
        }

        return endPositions;
    }

    /**
     * Replaces the move paths starting at the commandable's position by the given rows.
     *
     * @paths : see return value of getMovePaths(Commandable)
     * @param clean whether to clean up the move paths afterwards
     * @return true if the setting resulted in an endless circular loop.
     */
    public synchronized boolean setMovePaths(Commandable commandable, Object[][] paths, boolean clean) {
        logger.debug("setMovePaths(" + commandable + "," + clean + ")");

        boolean error = false;

        if(null != gameState) {
            int playerId = commandable.getPlayerId();
            PlayfieldPosition startPos = commandable.getPosition();

            MovePaths mvs = gameState.getMovePaths();
            // All existing paths from this start position are dropped before the new rows are
            // added, so the rows passed in fully replace that set; an empty array leaves none.
            mvs.removeAll(playerId, startPos, false);

            try {
                for (Object[] endPosition : paths) {
                    // The end position is wrapped in a new PlayfieldPosition so the stored path
                    // does not share the position object held in the caller's row.
                    MovePath mp = new MovePath(playerId, startPos, 0,
                            new PlayfieldPosition((PlayfieldPosition) endPosition[0]));

                    for (MilitaryBranch mb : MilitaryBranch.REAL_BRANCHES) {
                        // The Boolean flags in columns 3 to 5 are unboxed here, so every row must
                        // carry a non-null Boolean for each real branch.
                        if((Boolean) endPosition[3 + mb.ordinal()]) {
                            mp.setForMilitaryBranch(mb, true);
                        }

                        // Runs once per real branch, so the same MovePath instance is added to mvs
                        // several times within one row's loop; each add may throw
                        // CircularReferenceException.
                        mvs.add(mp);
                    }
                }
            } catch(CircularReferenceException e) {
                // Did we insert something before running into trouble? If so, then
                // better not to leave these changes.
                mvs.removeAll(playerId, startPos, false);
                logger.info(e.getMessage());
                error = true;
            }
            // Cleaning runs even after a rollback, on whatever set remains.
            if(clean) {
                mvs.clean(playerId, startPos);
            }

            for (MovePath mp : gameState.getMovePaths().findMovePaths(playerId, startPos)) {
                logger.debug("Move path " + mp);
            }
        }

        return error;
    }

    /**
     * @return Game properties.
     */
    public synchronized GameProperties getGameProperties() {
        logger.debug("getGameProperties()");

        GameProperties properties = null;
        if(null != gameState) {
            properties = gameState.getProperties();
        }

        return properties;
    }

    /**
     * Returns the GameViewProperties of the player belonging to the GameView with
     * the given id.
     *
     * @param gvId
     */
    public synchronized GameViewProperties getGameViewProperties(int gvId) {
        logger.debug("getGameViewProperties(" + gvId + ")");

        GameViewProperties properties = null;
        if(null != gameState) {
            // Id 15 is treated throughout as having no GameView of its own: calls with it return
            // the default (null, false or 0) or do nothing.
            if (Player.ID_NONE != gvId) {
                properties = gameState.getGameView(gvId).getGameViewProperties();
            }
        }

        return properties;
    }

    /**
     * If the game is still running, set the game properties of the
     * player belonging to the GameView with the given id.
     *
     * @param gvId
     * @param properties
     */
    public synchronized void setGameViewProperties(int gvId, GameViewProperties properties) {
        logger.debug("setGameViewProperties(" + gvId + ")");

        if(null != gameState) {
            if (Player.ID_NONE != gvId) {
                gameState.getGameView(gvId).setGameViewProperties(properties);
            }
        }
    }

    /**
     * Should be replaced by an Interface class for the restart case.
     * Valid reason to return the current GameState: When the Visualization replaces
     * the state, ie when usIng restart.
     */
    public synchronized GameState getGameState() {
        logger.debug("getGameState()");

        return gameState;
    }

    public synchronized boolean isPlayerAlive(int playerId) {
        logger.debug("isPlayerAlive(" + playerId + ")");

        boolean success = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                Player player = gameState.getPlayer(playerId);

                success = gameState.isAlive(player);
            }
        }

        return success;
    }

    public synchronized boolean isPlayerWinner(int playerId) {
        logger.debug("isPlayerWinner(" + playerId + ")");

        boolean success = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                Player player = gameState.getPlayer(playerId);

                success = gameState.isWinner(player);
            }
        }

        return success;
    }

    public synchronized boolean isInMoveOver() {
        logger.debug("isInMoveOver()");

        boolean success = false;

        if(null != gameState) {
            success = gameState.isInMoveOver();
        }

        return success;
    }

    /**
     * @param playerId
     * @param creation true to report on the units cities can produce
     */
    public synchronized StatusReportPlayerData getStatusReportPlayerData(int playerId, boolean creation) {
        logger.debug("getStatusReportPlayerData(" + playerId + "," + creation + ")");

        StatusReportPlayerData data = null;

        if(null != gameState) {
            RulesComplexity rc = gameState.getProperties().getRulesComplexity();

            List<CommandableTemplate> allUnits;

            // Either the units cities can produce or all units to show stats for
            if(creation) {
                allUnits = CommandableTemplate.allUnitsCitiesCanProduce(rc);
            } else {
                allUnits = CommandableTemplate.allUnitsToShowStatsFor(rc);
            }

            GameView gv = gameState.getGameView(playerId);
            // Checked after getGameView(playerId) has already been called, so id 15 reaches the
            // view lookup before the assertion.
            Assert.assertNotEquals(Player.ID_NONE, playerId);
            data = new StatusReportPlayerData(gv, playerId, allUnits);
        }

        return data;
    }

    public synchronized PlayerGetReadyMessage getPlayerReadyMessage(int playerId) {
        logger.debug("getPlayerReadyMessage(" + playerId + ")");


        PlayerGetReadyMessage message = null;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);
                message = gv.getPlayerReadyMessage();
            }
        }

        return message;
    }

    /**
     * @param playerId
     * @param cityKey
     * @param template
     * @param accepted whether to actually set the production
     */
    public synchronized void setCityProduction(int playerId, CommandableKey cityKey,
            CommandableTemplate template, boolean accepted)
    {
        logger.debug("getPlayerReadyMessage(" + playerId + "," + template + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                // Production changes only when the key and the city found both belong to the
                // calling player.
                if(cityKey.getPlayerId() == playerId) {
                    FieldCity city = (FieldCity) gameState.findCommandable(cityKey);
                    if(cityKey.getPlayerId() == city.getPlayerId()) {
                        GameView gv = gameState.getGameView(city.getPlayerId());
                        if(accepted) {
                            // Set production
                            gv.setCityProduction(city, template);

                            I18NStringWithFillIns statusMessage = city.getToolTip(gv);
                            gv.setStatusMessage(statusMessage);
                        }

                        // Clear Order - TODO: hide logic in GameView - problem: acessor
                        Order order = city.getOrder();
                        // An order whose template id is 14 is removed once production has been
                        // handled, and focus always moves on to the next commandable afterwards.
                        if(null != order && order.template.id == OrderTemplate.TYPE_CHANGE_PRODUCTION) {
                            city.setOrder(null);
                        }

                        gv.nextCommandable();
                    }
                }
            }
        }
    }

    /**
     * @param playerId
     * @return The position on the map the given player is currently looking at.
     */
    public synchronized PlayfieldPosition getPositionInFocus(int playerId) {
        logger.debug("getPositionInFocus(" + playerId + ")");

        PlayfieldPosition position = null;

        // TODO: Replace all null checks in this (and every other) class by a
        // null object or something like this and throw exception when null.
        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                position = gv.getPositionInFocus();
            }
        }

        return position;
    }

    /**
     * @param playerId
     * @param position
     */
    public synchronized void setPositionInFocus(int playerId, PlayfieldPosition position) {
        logger.debug("setPositionInFocus(" + playerId + "," + position + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                gv.setPositionInFocus(position);
            }
        }
    }

    /**
     * @param playerId
     * @param direction
     */
    public synchronized void setPositionInFocus(int playerId, DigitalJoystickDirection direction) {
        logger.debug("setPositionInFocus(" + playerId + "," + direction + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                // The new focus is wrapped by the game properties, so moving past the map edge
                // continues on the other side.
                PlayfieldPosition newPos = gameState.getProperties().wrap(gv.getPositionInFocus(), direction);
                gv.setPositionInFocus(newPos);
            }
        }
    }

    /**
     * @param playerId
     * @return the commandable currently in focus, null when not recognized
     */
    public synchronized Commandable getVisibleCommandableInFocus(int playerId) {
        logger.debug("getVisibleCommandableInFocus(" + playerId + ")");

        Commandable commandable = null;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                commandable = gv.getVisibleCommandableInFocus();
            }
        }

        return commandable;
    }

    /**
     * @param playerId
     * @param commandable: Is actually expected to be a city.
     * @return The unit produced by this city, or null if none.
     */
    public synchronized Commandable getUnitProduced(int playerId, Commandable commandable) {
        logger.debug("getUnitProduced(" + playerId + "," + commandable + ")");

        Commandable producedCommandable = null;

        // Works even without a running game, since the city itself holds the produced key; the
        // lookup through findCommandable then returns null when no game exists.
        if(null != commandable) {
            if (commandable instanceof FieldCity) {
                FieldCity city = (FieldCity) commandable;
                CommandableKey producedKey = city.getUnitProduced();
                if (null != producedKey) {
                    producedCommandable = findCommandable(playerId, producedKey);
                }
            }
        }

        return producedCommandable;
    }

    /**
     * @param playerId
     * @param commandable Only cities are affected.
     */
    public synchronized void clearUnitProduced(int playerId, Commandable commandable) {
        logger.debug("clearUnitProduced(" + playerId + "," + commandable + ")");

        if(null != commandable) {
            if (commandable instanceof FieldCity) {
                FieldCity city = (FieldCity) commandable;
                city.clearUnitProduced();
            }
        }
    }

    /**
     * @param playerId
     * @return The commandable with the given key as seen by the given player, or null.
     */
    public synchronized Commandable findCommandable(int playerId, CommandableKey key) {
        logger.debug("findCommandable(" + playerId + "," + key + ")");

        Commandable commandable = null;

        // A null key fails the assertion even when no game is running.
        Assert.assertNotNull(key);
        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                commandable = gv.findCommandable(key);
            }
        }

        logger.trace("findCommandable(" + playerId + "," + key + ") -> " + commandable);

        return commandable;
    }

    /**
     * @return The object at the given position the order options refer to.
     * @param playerId
     */
    public synchronized Tileable getOrderOptionsObject(int playerId, PlayfieldPosition position) {
        logger.debug("getOrderOptionsObject(" + playerId + "," + position + ")");

        Tileable tileable = null;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);
                tileable = gv.getOrderOptionsObject(position);
            }
        }

        return tileable;
    }

    /**
     * Just for the comfort of the client. Instead he calls nextCommandable of a
     * GameView he can call this proxy. But he should keep in mind that this
     * method is not save for multi-human play and cheat attempts.
     * @param playerId
     */
    public synchronized void nextCommandable(int playerId) {
        logger.debug("nextCommandable()");

        // When the game has not yet been started or if it has finished ...
        if(null == gameState) {
            return;
        }

        // Cheat attempt ?
        if(gameState.getCurrentPlayerId() != playerId) {
            return;
        }

        GameView gv = gameState.getGameView(playerId);
        gv.nextCommandable();
    }

    /**
     * Just for the comfort of the client. Instead of accessing a GameView he can
     * call this proxy. But he should keep in mind that this method is not save for
     * multi-human play and cheat attempts.
     *
     * @param playerId
     * @param commandableCandidate
     */
    public synchronized void nextCommandable(int playerId, Commandable commandableCandidate) {
        logger.debug("nextCommandable(" + playerId + "," + commandableCandidate + ")");

        // When the game has not yet been started or if it has finished ...
        if(null == gameState) {
            return;
        }

        // Cheat attempt ?
        if(gameState.getCurrentPlayerId() != playerId) {
            return;
        }

        GameView gv = gameState.getGameView(playerId);
        gv.nextCommandable(commandableCandidate);
    }

    /**
     * If a sound should be played after a focus change, this method returns where to
     * find it.
     * @param playerId
     * @return
     *          filename:     filename of sound, or null if it is not to be played
     *          hasBeenChanged: always true when data is returned
     */
    public synchronized SoundToPlayData getSoundToPlay(int playerId) {
        logger.debug("getSoundToPlay(" + playerId + ")");

        SoundToPlayData soundToPlayData = null;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                // Sound data is returned only when the view takes input, is in NORMAL map mode and
                // the focused unit's template has a prompt sound. If prompt sounds are switched
                // off, data is still returned with a null filename, so the caller learns of the
                // change without playing anything.
                if(gv.isAcceptingUserInput() && MapViewMode.NORMAL == gv.getMapViewMode()) {
                    Commandable commandable = gv.getVisibleCommandableInFocus();
                    if(null != commandable) {
                        CommandableTemplate template = CommandableTemplate.findTemplateById(commandable.getKey().getTemplateId());
                        String newSoundFilename = template.promptSoundFileName;
                        if(null != newSoundFilename) {
                            String filename = null;
                            // Play if prompt enabled
                            if(gv.getGameViewProperties().isPlayingSounds(SoundTypes.PROMPT.ordinal())) {
                                filename = newSoundFilename;
                            }
                            soundToPlayData = new SoundToPlayData(filename, true);
                        }
                    }
                }
            }
        }

        return soundToPlayData;
    }

    public synchronized String getStatusMessage(int playerId) {
        logger.debug("getStatusMessage(" + playerId + ")");

        String message = null;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                message = gv.getStatusMessage();
            }
        }

        return message;
    }

    public synchronized void popStatusMessage(int playerId) {
        logger.debug("popStatusMessage(" + playerId + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                gv.popStatusMessage();
            }
        }
    }

    public synchronized void pushStatusMessage(int playerId, I18NStringWithFillIns message) {
        logger.debug("pushStatusMessage(" + playerId + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                gv.pushStatusMessage(message);
            }
        }
    }

    public synchronized I18NStringWithFillIns getToolTip(int playerId, Tileable tileable) {
        logger.debug("getToolTip(" + playerId + ")");

        I18NStringWithFillIns message = null;

        if(null != gameState) {
            GameView gv = gameState.getGameView(playerId);

            message = tileable.getToolTip(gv);
        }

        return message;
    }

    /**
     * Sets the status message to the tool tip of the given tileable.
     *
     * @param playerId
     * @param tileable
     */
    public synchronized void setStatusMessageToToolTip(int playerId, Tileable tileable) {
        logger.debug("setStatusMessageToToolTip(" + playerId + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                I18NStringWithFillIns message = tileable.getToolTip(gv);
                gv.setStatusMessage(message);
            }
        }
    }
    /**
     * Sets the status message to the one for the field at the given position.
     *
     * @param playerId
     * @param position
     */
    public synchronized void setStatusMessageToField(int playerId, PlayfieldPosition position) {
        logger.debug("setStatusMessageToField(" + playerId + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                I18NStringWithFillIns message = gv.getStatusMessageForField(position);
                gv.setStatusMessage(message);
            }
        }
    }

    public synchronized MapViewMode getMapViewMode(int playerId) {
        logger.debug("getMapViewMode(" + playerId + ")");

        MapViewMode viewMode = null;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                viewMode = gv.getMapViewMode();
            }
        }

        return viewMode;
    }

    public synchronized boolean isMapViewModeEnabled(int playerId, MapViewMode mvm) {
        logger.debug("isMapViewModeEnabled(" + playerId + "," + mvm + ")");

        boolean ok = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                ok = gv.isMapViewModeEnabled(mvm);
            }
        }

        return ok;
    }

    public synchronized void setMapViewMode(int playerId, MapViewMode mvm) {
        logger.debug("setMapViewMode(" + playerId + "," + mvm + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                gv.setMapViewMode(mvm);
            }
        }
    }

    public synchronized int getPerspective(int playerId) {
        logger.debug("getPerspective(" + playerId + ")");

        int perspective = 0;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                perspective = gv.getPerspective();
            }
        }

        return perspective;
    }

    public synchronized boolean isDefaultPerspective(int playerId) {
        logger.debug("isOwnPerspective(" + playerId + ")");

        boolean isOwnPerspective = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                isOwnPerspective =  gv.isDefaultPerspective();
            }
        }

        return isOwnPerspective;
    }

    /**
     * @param playerId
     * @param perspective
     *
     * @return true if the player may choose this perspective
     */
    public synchronized boolean isPerspectiveEnabled(int playerId, int perspective) {
        logger.debug("isPerspectiveEnabled(" + playerId + "," + perspective + ")");

        boolean enabled = false;

        if(null != gameState) {
            GameView gv = gameState.getGameView(playerId);
            if(null != gv) {
                Player player = gameState.getPlayer(playerId);

                // Winners and dead players may choose any perspective; only a living player who
                // has not won is restricted to their own unless debug mode is on.
                if(gameState.isWinner(player)) {
                    enabled = true;
                } else {
                    if(!gameState.isAlive(player)) {
                        enabled = true;
                    } else {
                        // Player owns the perspective
                        if(gv.getPlayer().getId() == (perspective - 1)) {
                            enabled = true;
                        } else {
                            if (null == applEnv) {
                                // No environment set
                                enabled = false;
                            } else {
                                // Debug mode is detected only by a non-null value of the "debug"
                                // parameter, so any value, even "false", enables foreign
                                // perspectives; the lookup result is dereferenced without a null
                                // check.
                                if (null != applEnv.findParameter("debug").getValue()) {
                                    // Debug mode
                                    enabled = true;
                                } else {
                                    // Standard mode : no foreign perspective
                                    enabled = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return enabled;
    }

    public synchronized void setPerspective(int playerId, int perspective) {
        logger.debug("setPerspective(" + playerId + "," + perspective + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                gv.setPerspective(perspective);
            }
        }
    }

    /**
     * @param gvId
     * @param zoomLevel
     */
    public synchronized void setZoomLevel(int gvId, int zoomLevel) {
        logger.debug("setZoomLevel(" + gvId + "," + zoomLevel + ")");

        if(null != gameState) {
            if (Player.ID_NONE != gvId) {
                GameView gv = gameState.getGameView(gvId);

                GameViewProperties gameViewProperties = gv.getGameViewProperties();
                gameViewProperties.setZoomLevel(zoomLevel);
            }
        }
    }

    /**
     * @param gvId
     * @param localeIndex
     */
    public synchronized void setLocaleIndex(int gvId, int localeIndex) {
        logger.debug("setLocaleIndex(" + gvId + "," + localeIndex + ")");

        if(null != gameState) {
            if (Player.ID_NONE != gvId) {
                GameView gv = gameState.getGameView(gvId);

                GameViewProperties gameViewProperties = gv.getGameViewProperties();
                gameViewProperties.setLocaleIndex(localeIndex);
            }
        }
    }

    public synchronized GameMapInfo createGameMapInfo(int playerId) {
        logger.debug("createGameMapInfo(" + playerId + ")");

        GameMapInfo gmi = null;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                gmi = new GameMapInfo(gv);
            }
        }

        return gmi;
    }

    public synchronized boolean isFinishTurnEnabled(int playerId) {
        logger.debug("isFinishTurnEnabled(" + playerId + ")");

        boolean allowed = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                allowed = gv.isFinishTurnAllowed();
            }
        }

        return allowed;
    }

    /**
     * This message has been clicked and consumed by the user.
     *
     * @param playerId
     */
    public synchronized void clearGetReady(int playerId) {
        logger.debug("clearGetReady(" + playerId + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                gv.clearGetReady();
            }
        }
    }

    /**
     * The player hit 'finish turn'.
     *
     * @param playerId
     * @return true: Turn finished. false: There's more to see so he doesn't finish
     * just yet :-)
     */
    public synchronized boolean finishTurn(int playerId) {

        boolean finished = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                finished = gv.finishTurn();
            }
        }

        return finished;
    }

    public synchronized void autoSaveGame() {
        // Throws NullPointerException when no game is running, because gameState is read before
        // any null check.
        long timestamp = gameState.getProperties().getTimestamp();
        String name = gameState.getProperties().getName();
        // Example: timestamp at 2:05:09 pm, name "Duel", turn 42 and current player 1 gives
        // "<date>-140509-Duel-00042-1.svg"; with a null name the name part and its dash are left
        // out. The file is relative to the working directory.
        String filenameBase = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date(timestamp)) +
            "-" + (null == name ? "" : name + "-") +
            String.format("%05d", gameState.getTurn()) + "-" +
            gameState.getCurrentPlayerId();
        File f = new File(filenameBase + "." + GameFacade.SAVED_GAME_FILE_EXTENSION);
        saveGame(null, f);

        // Logged whether or not saveGame succeeded, since its result is not checked.
        logger.info("Auto-saving " + f.getName() + " was successfull.");
    }

    /**
     * Let the player resign
     *
     * @param playerId
     */
    public synchronized void resign(int playerId) {
        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                gv.resign();
            }
        }
    }

    /**
     * Returns the options for a right click on the map at this position.
     *
     * @param positionInView
     * @return The options to be offered in a popup menu to the user.
     * @param playerId
     */
    public synchronized UserMapTileContextOptions collectMapTileContextOptions(int playerId,
            PlayfieldPosition positionInView)
    {
        List<Order> orderOptions = null;
        List<Commandable> units = null;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                PlayfieldPosition target;
                // A null position means the position currently in focus.
                if(null == positionInView) {
                    // When no map position has been delivered then the
                    // position considered for the options is the one
                    // currently in focus
                    target = gv.getPositionInFocus();
                } else {
                    target = positionInView;
                }

                orderOptions = gv.collectOrderOptions(target);
                units = gv.collectCommandableOptions(target);
            }
        }

        // Always returns an object; both lists are null when no game is running or the id is 15.
        return new UserMapTileContextOptions(orderOptions, units);
    }

    /**
     * Invokes actionTargetSelectionAtPosition() on the player's GameView.
     *
     * @param playerId
     * @param template
     * @return the resulting order
     */
    public synchronized Order actionTargetSelectionAtPosition(int playerId, OrderTemplate template,
            PlayfieldPosition viewPos) throws CircularReferenceException
    {
        Order order = null;

        if (null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                order = gv.actionTargetSelectionAtPosition(gv, template, viewPos);
            }
        }

        return order;
    }

    /**
     * In production mode, moves the focus to the city in focus first, then
     * asks the order.
     *
     * @return true if this Order makes sense for the Commandable in focus
     * @param playerId
     * @param order
     */
    public synchronized boolean onActionSelectOrderMakesSense(int playerId, Order order) {
        boolean ok = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                // This actually is not clean at all: Making a UI decision - ufff!
                if(gv.getMapViewMode() == MapViewMode.PRODUCTION) {
                    FieldAlike fa = gv.getAt(gv.getPositionInFocus());
                    if(fa.isCity()) {
                        gv.nextCommandable((Commandable) fa.getField());
                    }
                }

                Commandable commandable = gv.getVisibleCommandableInFocus();

                // Logs the tooltip before the null check, so getToolTip must cope with a null
                // commandable.
                logger.trace("onActionSelectOrderMakesSense: " + order.getToolTip(commandable));
                if(null != commandable) {
                    ok = order.makesSense(commandable);
                }
            }
        }

        return ok;
    }

    /**
     *
     * @param playerId
     * @param order
     */
    public synchronized boolean isOrderActionEnabled(int playerId, Order order) {
        boolean ok = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                ok = gv.isOrderActionEnabled(order);
            }
        }

        return ok;
    }

    public synchronized Order getMoveOrAttackOrder(Unit unit, PlayfieldPosition targetPosition) {
        Order order = null;

        int playerId = unit.getPlayerId();

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                order = gv.getMoveOrAttackOrder(unit, targetPosition);
            }
        }

        return order;
    }

    /**
     * This Order makes sense. Set it to the Commandable in focus.
     *
     * @param playerId
     * @param order
     */
    public synchronized void setOrder(int playerId, Order order) {
        logger.trace("setOrder(playerId=" + playerId + "," + order + ")");

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                gv.setOrder(order);
            }
        }
    }

    /**
     * For MapTile context menus ie. That is: No 'view to scroll to'
     *
     * @param commandable
     * @param order
     */
    public synchronized void setOrder(Commandable commandable, Order order) {
        logger.trace("setOrder(commandable=" + commandable + "," + order + ")");

        if(null != gameState) {
            commandable.setOrder(order);
        }
    }

    /**
     * Does this template make sense for the Unit in focus?
     *
     * @param playerId
     * @param template
     */
    public synchronized boolean isOrderActionTargetModeEnabled(int playerId, OrderTemplate template) {
        boolean ok = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                if(gv.isAcceptingUserInput() && gv.getMapViewMode() == MapViewMode.NORMAL) {
                    Commandable commandable = gv.getVisibleCommandableInFocus();
                    if(null != commandable && commandable instanceof Unit) {
                        ok = template.makesSense(gv, (Unit) commandable);
                    }
                }
            }
        }

        return ok;
    }

    public synchronized boolean isAcceptingUserInput(int playerId) {
        boolean accepts = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                accepts = gv.isAcceptingUserInput();
            }
        }

        return accepts;
    }

    /**
     * This method is only interesting for observers of the whole game to
     * move along.
     *
     * @param viewerId
     * @param pst : Speed of processing
     */
    public synchronized void stepIfNot(int viewerId, ProcessorSpeedType pst) {
        if(null != gameState) {
            if (!gameState.hasGameEnded()) {

                // When it's the viewer's turn it is not his (the viewer's)
                // responsibility to step here; the current player's view steps.
                if (gameState.getCurrentPlayerId() != viewerId) {
                    GameView gv = gameState.getCurrentGameView();

                    gv.step(pst);
                }
            }
        }
    }

    /**
     * Steps the given player's view and moves on to the next move when the
     * step says so.
     *
     * @param playerId
     * @param pst : Speed of processing
     * @return true if the turn changed and the next player is the current one
     */
    public synchronized boolean step(int playerId, ProcessorSpeedType pst) {

        boolean turnChangedAndNextIsCurrent = false;

        if(null != gameState) {
            if (Player.ID_NONE != playerId) {
                GameView gv = gameState.getGameView(playerId);

                // After a step that ends the turn, nextMove() is called, and true is returned only
                // if the turn has come back to this player.
                turnChangedAndNextIsCurrent = gv.step(pst);
                if(turnChangedAndNextIsCurrent) {
                    gv.nextMove();

                    turnChangedAndNextIsCurrent = gv.isMyTurn();
                }
            }
        }

        return turnChangedAndNextIsCurrent;
    }

    /**
     * Some methods in this service layer need to be aware of their
     * runtime environment, so here it is:
     */
    public synchronized void setEnvironment(ApplicationEnvironment ae) {
        this.applEnv = ae;
    }

    /**
     * messageType and imageFolder feed the ready dialog; the two entries without a folder show no
     * image.
     */
    public static enum PlayerGetReadyMessage {
        NoReports("Game.PlayerReadyDialog.NoReports", 1, null),
        FirstTurn("Game.PlayerReadyDialog.FirstTurn", 1, null),
        SightReports("Game.PlayerReadyDialog.SightReports", 2, ResourceFinder.Folder.APP),
        FightReports("Game.PlayerReadyDialog.FightReports", 2, ResourceFinder.Folder.APP),
        GameLost("Game.PlayerReadyDialog.GameLost", 2, ResourceFinder.Folder.APP),
        GameWon("Game.PlayerReadyDialog.GameWon", 1, ResourceFinder.Folder.APP);

        public final String key;
        public final int messageType;
        public final ResourceFinder.Folder imageFolder;

        private PlayerGetReadyMessage(String key, int messageType, ResourceFinder.Folder imageFolder) {
            this.key = key;
            this.messageType = messageType;
            this.imageFolder = imageFolder;
        }
    }
}
