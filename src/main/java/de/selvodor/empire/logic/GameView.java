package de.selvodor.empire.logic;

import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayfieldDimension;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.log.Logger;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One player's view of the game: the map as the player knows it, the focus, the status messages, the map view
 * mode and perspective, the animations still to show, the logbook, and the player's part of the turn.
 * <p>
 * Events for the observer are collected in the view's GameNotification and handed to the observer (as a copy)
 * when an outermost call into the view ends; calls from the game state into the view only collect them, so an
 * observer never runs in the middle of a change of the game state.
 */
public class GameView implements Marshallable {

	private static Crosshair crosshair = null;

	private final Logger logger = Logger.getLogger(getClass());

	private final GameState gameState;
	private final Player player;
	private final GameObserver observer;
	private GameViewProperties gameViewProperties;

	/** The map as this player knows it: ViewFields and ViewUnits. */
	private final GameMap viewMap;

	/** The fields the player's commandables see now; null until the first update of the view map. */
	private boolean[][] inSight = null;

	private PlayfieldPosition positionInFocus;
	private Commandable commandableInFocus = null;
	/** The commandable the player put the focus on: it keeps the focus while it needs no orders. */
	private Commandable focusChosen = null;
	private MapViewMode mapViewMode = MapViewMode.NORMAL;

	/** 0 for the whole world, n for the view of player n-1. */
	private int perspective;

	private boolean isGetReady = false;
	private boolean hasFightReports = false;
	private boolean hasReportedGameEnd = false;

	/** The status message stack; the last element is shown. Never empty. */
	private final LinkedList<I18NStringWithFillIns> statusMessages = new LinkedList<I18NStringWithFillIns>();

	private final List<LogbookEntry> logbook = new ArrayList<LogbookEntry>();

	/** Animations to show, the first one is the current one. */
	private final LinkedList<Animation> animations = new LinkedList<Animation>();
	/** The animations of the queue that only show again what has happened (no logging, no first showing). */
	private final Set<Animation> replayAnimations = new HashSet<Animation>();
	private boolean hasCurrentAnimationStarted = false;

	/** Moves of others this player has seen since its last turn. */
	private List<MoveResult> seenSinceLastTurn = new ArrayList<MoveResult>();
	/** The player's own moves of its last turn. */
	private List<MoveResult> ownLastTurn = new ArrayList<MoveResult>();
	/** The player's own moves of its current turn. */
	private List<MoveResult> ownThisTurn = new ArrayList<MoveResult>();

	private final GameNotification gameNotification;
	/** Units produced since the observer was last told, with their cities; handed on with the events. */
	private final Map<Unit, FieldCity> producedUnits = new LinkedHashMap<Unit, FieldCity>();

	/** Nesting depth of calls into this view; the observer is told when the outermost call ends. */
	private int callDepth = 0;

	// ------------------------------------------------------------------------

	/**
	 * A new view for a new game; the game state's map and properties must be ready.
	 */
	public GameView(GameState gameState, Player player, GameObserver observer) {
		this.gameState = gameState;
		this.player = player;
		this.observer = observer;
		this.gameViewProperties = new GameViewProperties();
		this.viewMap = gameState.createViewMap(this);
		this.perspective = player.getId() + 1;
		this.statusMessages.add(I18NStringWithFillIns.EMPTY);
		this.gameNotification = new GameNotification();
		this.positionInFocus = findStartPosition();
	}

	/**
	 * Reads this view's section of a saved game in the order marshal() writes it. The map, the units and the
	 * cities of the game state must already be demarshalled.
	 */
	public GameView(GameState gameState, Player player, GameObserver observer, Marshaller in) {
		this.gameState = gameState;
		this.player = player;
		this.observer = observer;
		this.gameViewProperties = new GameViewProperties();
		in.readMarshallable(gameViewProperties);
		this.viewMap = new GameMap(in, gameState.getProperties(), this);
		viewMap.demarshalLivingUnits(in, gameState);
		this.perspective = in.readInt();
		this.mapViewMode = MapViewMode.values()[in.readInt()];
		this.isGetReady = in.readBoolean();
		this.hasFightReports = in.readBoolean();
		this.hasReportedGameEnd = in.readBoolean();
		this.positionInFocus = PlayfieldPosition.demarshalWithNull(in);
		if (null == positionInFocus) {
			positionInFocus = findStartPosition();
		}
		this.commandableInFocus = gameState.demarshalCommandableKey(in, true);
		int cnt = in.readInt();
		for (int i = 0; i < cnt; i++) {
			statusMessages.add(new I18NStringWithFillIns(in));
		}
		if (statusMessages.isEmpty()) {
			statusMessages.add(I18NStringWithFillIns.EMPTY);
		}
		cnt = in.readInt();
		for (int i = 0; i < cnt; i++) {
			logbook.add(new LogbookEntry(this, in));
		}
		cnt = in.readInt();
		for (int i = 0; i < cnt; i++) {
			// A demarshalled animation only shows again what has happened.
			Animation animation = new Animation(this, in);
			animations.add(animation);
			replayAnimations.add(animation);
		}
		seenSinceLastTurn = demarshalMoveResults(in);
		ownLastTurn = demarshalMoveResults(in);
		ownThisTurn = demarshalMoveResults(in);
		this.gameNotification = new GameNotification(in, this);
		// The observer learns of the loaded game when the current player's view is stepped first.
		if (gameState.getCurrentPlayerId() == player.getId()) {
			gameNotification.addEvent(GameNotification.MASK_NEW_GAME_STARTED, player.getId());
		}
	}

	/**
	 * Writes the view in the order the demarshalling constructor reads it: properties, map, units, modes and
	 * flags, focus, status messages, logbook, animations, the recorded moves and the notification.
	 */
	public synchronized void marshal(Marshaller out) {
		out.writeMarshallable(gameViewProperties);
		out.writeMarshallable(viewMap);
		viewMap.marshalLivingUnits(out);
		out.writeInt(perspective);
		out.writeInt(mapViewMode.ordinal());
		out.writeBoolean(isGetReady);
		out.writeBoolean(hasFightReports);
		out.writeBoolean(hasReportedGameEnd);
		PlayfieldPosition.marshalWithNull(out, positionInFocus);
		GameState.marshalCommandableKey(out, commandableInFocus, true);
		marshalAll(out, statusMessages);
		marshalAll(out, logbook);
		marshalAll(out, animations);
		marshalAll(out, seenSinceLastTurn);
		marshalAll(out, ownLastTurn);
		marshalAll(out, ownThisTurn);
		out.writeMarshallable(gameNotification);
	}

	/**
	 * A view is rebuilt only through its demarshalling constructor.
	 */
	public Marshallable demarshal(Marshaller in) {
		throw Marshaller.createConstantMarshallableDemarshallingException();
	}

	private static void marshalAll(Marshaller out, List<? extends Marshallable> items) {
		out.writeInt(items.size());
		for (Marshallable item : items) {
			out.writeMarshallable(item);
		}
	}

	private List<MoveResult> demarshalMoveResults(Marshaller in) {
		int cnt = in.readInt();
		List<MoveResult> result = new ArrayList<MoveResult>(cnt);
		for (int i = 0; i < cnt; i++) {
			result.add(new MoveResult(this, in));
		}
		return result;
	}

	/**
	 * The first own city, or the corner of the usable map.
	 */
	private PlayfieldPosition findStartPosition() {
		PlayfieldPosition result;
		List<FieldCity> cities = gameState.getMap().findCities(player.getId());
		if (!cities.isEmpty()) {
			result = new PlayfieldPosition(cities.get(0).getPosition());
		} else {
			GameProperties props = getProperties();
			Rectangle area = props.getUsableMapArea(1);
			result = new PlayfieldPosition(area.x, area.y + props.getYMin(area.x));
		}
		return result;
	}

	// ------------------------------------------------------------------------

	private void enter() {
		++callDepth;
	}

	private void leave() {
		--callDepth;
		if (0 == callDepth) {
			notifyObserver();
		}
	}

	/**
	 * Hands the units produced meanwhile and a copy of the collected events to the observer and starts collecting
	 * anew. The animation state is kept, so every step of a running animation reaches the observer.
	 */
	private void notifyObserver() {
		if (!producedUnits.isEmpty()) {
			Map<Unit, FieldCity> produced = new LinkedHashMap<Unit, FieldCity>(producedUnits);
			producedUnits.clear();
			for (Map.Entry<Unit, FieldCity> entry : produced.entrySet()) {
				observer.notifyUnitProduced(player.getId(), entry.getValue(), entry.getKey());
			}
		}
		if (!gameNotification.isEmpty()) {
			GameNotification copy = gameNotification.clone();
			MoveResult animationMoveResult = gameNotification.getAnimationMoveResult();
			gameNotification.reset();
			if (gameNotification.isAnimationRunning() && null != animationMoveResult) {
				// Later notifications of the running animation still tell which move is shown, but not
				// the part again.
				gameNotification.setAnimationPart(animationMoveResult, null, 0);
			}
			if (null != observer && player.isPlayer()) {
				observer.notifyGameNotification(player.getId(), copy);
			}
		}
	}

	private void addEvent(int eventMask) {
		gameNotification.addEvent(eventMask);
	}

	public GameNotification getGameNotification() {
		return gameNotification;
	}

	/**
	 * Raises the events for the given commandable, e.g. the requests to rename it or to change its production.
	 */
	public synchronized void setGameNotificationEvent(int eventMask, CommandableKey key) {
		enter();
		try {
			gameNotification.setCommandablePrompting(key);
			addEvent(eventMask);
		} finally {
			leave();
		}
	}

	// ------------------------------------------------------------------------

	public static synchronized Crosshair getCrosshair() {
		if (null == crosshair) {
			crosshair = new Crosshair();
		}
		return crosshair;
	}

	public GameState getGameState() {
		return gameState;
	}

	public Player getPlayer() {
		return player;
	}

	public Player getPlayer(int playerId) {
		return gameState.getPlayer(playerId);
	}

	public GameProperties getProperties() {
		return gameState.getProperties();
	}

	public PlayfieldDimension getMapSize() {
		return getProperties().getSize();
	}

	public Messages getMessages() {
		return null == observer ? null : observer.getMessages();
	}

	public GameViewProperties getGameViewProperties() {
		return gameViewProperties;
	}

	public synchronized void setGameViewProperties(GameViewProperties properties) {
		if (null != properties) {
			this.gameViewProperties = properties;
		}
	}

	public List<LogbookEntry> getLogbook() {
		return logbook;
	}

	public synchronized void onLogbookEntryWorthyEvent(LogbookEntry entry) {
		if (null != entry) {
			logbook.add(entry);
		}
	}

	/**
	 * The map this player knows.
	 */
	public GameMap getPlayerMap() {
		return viewMap;
	}

	/**
	 * The map of the current perspective: this player's map, another player's map, or the whole world.
	 */
	public synchronized GameMap getMap() {
		GameMap result = viewMap;
		if (0 == perspective) {
			result = gameState.getMap();
		} else if (perspective - 1 != player.getId()) {
			int otherId = perspective - 1;
			if (otherId < getProperties().getPlayers().length) {
				GameView other = gameState.getGameView(otherId);
				if (null != other) {
					result = other.getPlayerMap();
				}
			}
		}
		return result;
	}

	/**
	 * The field at the position as the current perspective shows it.
	 */
	public FieldAlike getAt(PlayfieldPosition position) {
		return getMap().getAt(position);
	}

	/**
	 * The units the current perspective shows.
	 */
	public Collection<UnitAlike> getUnits() {
		return getMap().getUnits();
	}

	/**
	 * The units this player knows at the position, or null if it knows of none.
	 */
	public synchronized Collection<UnitAlike> findUnitsAtPosition(PlayfieldPosition position) {
		return viewMap.findUnitsAtPosition(position);
	}

	/**
	 * Without fog of uncertainty the whole map and every unit is known; with it the player sees only what its
	 * commandables sight.
	 */
	public boolean isUsingFogOfWar() {
		return getProperties().getRulesComplexity().isWithFogOfUncertainty;
	}

	public boolean isMyTurn() {
		return gameState.getCurrentPlayerId() == player.getId();
	}

	public boolean isGetReady() {
		return isGetReady;
	}

	/**
	 * The player has noticed that it is its turn; the turn can go on.
	 */
	public synchronized void clearGetReady() {
		enter();
		try {
			if (isGetReady) {
				isGetReady = false;
				addEvent(GameNotification.MASK_STATUS_MESSAGE | GameNotification.MASK_ORDERS);
			}
		} finally {
			leave();
		}
	}

	public synchronized Animation getCurrentAnimation() {
		return animations.peekFirst();
	}

	@Override
	public String toString() {
		return "GameView(player " + player.getId() + ")";
	}

	// ------------------------------------------------------------------------

	/**
	 * The message on top of the stack, translated by the observer's messages.
	 */
	public synchronized String getStatusMessage() {
		I18NStringWithFillIns top = statusMessages.getLast();
		Messages messages = getMessages();
		String text;
		if (null != messages) {
			text = messages.getString(top);
		} else if (null != top.pattern) {
			text = top.pattern;
		} else {
			text = null == top.key ? "" : top.key;
		}
		return text;
	}

	/**
	 * Replaces the message on top of the stack.
	 */
	public synchronized void setStatusMessage(I18NStringWithFillIns message) {
		enter();
		try {
			setTopStatusMessage(message);
		} finally {
			leave();
		}
	}

	public synchronized void pushStatusMessage(I18NStringWithFillIns message) {
		enter();
		try {
			statusMessages.addLast(null == message ? I18NStringWithFillIns.EMPTY : message);
			addEvent(GameNotification.MASK_STATUS_MESSAGE);
		} finally {
			leave();
		}
	}

	/**
	 * Shows the message below the top one again; the last message left is only emptied.
	 */
	public synchronized void popStatusMessage() {
		enter();
		try {
			if (1 < statusMessages.size()) {
				statusMessages.removeLast();
			} else {
				statusMessages.set(0, I18NStringWithFillIns.EMPTY);
			}
			addEvent(GameNotification.MASK_STATUS_MESSAGE);
		} finally {
			leave();
		}
	}

	private void setTopStatusMessage(I18NStringWithFillIns message) {
		statusMessages.set(statusMessages.size() - 1, null == message ? I18NStringWithFillIns.EMPTY : message);
		addEvent(GameNotification.MASK_STATUS_MESSAGE);
	}

	/**
	 * Shows what the commandable in focus is about, or that the turn can be finished.
	 */
	private void showFocusStatusMessage() {
		Commandable commandable = getVisibleCommandableInFocus();
		if (null != commandable) {
			setTopStatusMessage(commandable.getToolTip(this));
		} else if (isMyTurn()) {
			setTopStatusMessage(new I18NStringWithFillIns("Action.FinishTurn.ToolTip", null, (Object[]) null));
		} else {
			setTopStatusMessage(I18NStringWithFillIns.EMPTY);
		}
	}

	/**
	 * The field as this perspective knows it, followed by the names of the units known there.
	 */
	public synchronized I18NStringWithFillIns getStatusMessageForField(PlayfieldPosition position) {
		I18NStringWithFillIns result = I18NStringWithFillIns.EMPTY;
		if (null != position && getProperties().isWithin(position)) {
			FieldAlike field = getAt(position);
			result = field.getToolTip(this);
			Collection<UnitAlike> units = getMap().findUnitsAtPosition(position);
			if (null != units && !units.isEmpty()) {
				List<Object> fillIns = new ArrayList<Object>();
				fillIns.add(result);
				StringBuilder pattern = new StringBuilder("%0:");
				for (UnitAlike unit : units) {
					// Fill-ins go up to %9.
					if (10 <= fillIns.size()) {
						break;
					}
					pattern.append(1 == fillIns.size() ? " %" : ", %").append(fillIns.size());
					fillIns.add(unit.getName());
				}
				result = new I18NStringWithFillIns(null, pattern.toString(), fillIns.toArray());
			}
		}
		return result;
	}

	// ------------------------------------------------------------------------

	public synchronized MapViewMode getMapViewMode() {
		return mapViewMode;
	}

	/**
	 * The current mode is always enabled. A replay mode cannot be left until it ends, and can be entered only
	 * when there is something to replay and no animation is running.
	 */
	public synchronized boolean isMapViewModeEnabled(MapViewMode mode) {
		boolean result;
		if (null == mode || !mode.isEnabled) {
			result = false;
		} else if (mode == mapViewMode) {
			result = true;
		} else if (!mapViewMode.isLeavable()) {
			result = false;
		} else if (mode.isReplay()) {
			result = animations.isEmpty() && !getMoveResultsToReplay(mode).isEmpty();
		} else {
			result = true;
		}
		return result;
	}

	public synchronized void setMapViewMode(MapViewMode mode) {
		enter();
		try {
			if (mode != mapViewMode && isMapViewModeEnabled(mode)) {
				if (mode.isReplay()) {
					for (MoveResult moveResult : getMoveResultsToReplay(mode)) {
						Animation animation = new Animation(this, moveResult);
						animation.reset();
						animations.add(animation);
						replayAnimations.add(animation);
					}
				}
				changeMapViewMode(mode);
			}
		} finally {
			leave();
		}
	}

	private void changeMapViewMode(MapViewMode mode) {
		mapViewMode = mode;
		if (MapViewMode.NORMAL == mode) {
			Commandable commandable = getVisibleCommandableInFocus();
			if (null != commandable) {
				positionInFocus = new PlayfieldPosition(commandable.getPosition());
			}
		}
		addEvent(GameNotification.MASK_MAP_MODE | GameNotification.MASK_POSITION_IN_FOCUS | GameNotification.MASK_ORDERS);
	}

	private List<MoveResult> getMoveResultsToReplay(MapViewMode mode) {
		List<MoveResult> result;
		if (MapViewMode.REPLAY == mode) {
			result = seenSinceLastTurn;
		} else if (MapViewMode.REPLAY_OWN == mode) {
			result = ownLastTurn;
		} else {
			result = new ArrayList<MoveResult>();
		}
		return result;
	}

	public synchronized int getPerspective() {
		return perspective;
	}

	/**
	 * @param perspective 0 for the whole world, n for the map of player n-1
	 */
	public synchronized void setPerspective(int perspective) {
		enter();
		try {
			if (0 <= perspective && perspective <= getProperties().getPlayers().length && perspective != this.perspective) {
				this.perspective = perspective;
				addEvent(GameNotification.MASK_MAP_MODE | GameNotification.MASK_POSITION_IN_FOCUS | GameNotification.MASK_ORDERS);
			}
		} finally {
			leave();
		}
	}

	/**
	 * True while the player looks at its own map.
	 */
	public synchronized boolean isDefaultPerspective() {
		return perspective == player.getId() + 1;
	}

	// ------------------------------------------------------------------------

	public synchronized PlayfieldPosition getPositionInFocus() {
		return new PlayfieldPosition(positionInFocus);
	}

	public synchronized void setPositionInFocus(PlayfieldPosition position) {
		enter();
		try {
			if (null != position && getProperties().isWithin(position)) {
				positionInFocus = new PlayfieldPosition(position);
				addEvent(GameNotification.MASK_POSITION_IN_FOCUS);
			}
		} finally {
			leave();
		}
	}

	/**
	 * The commandable in focus, whatever became of it.
	 */
	public synchronized Commandable getCommandableInFocus() {
		return commandableInFocus;
	}

	/**
	 * The commandable in focus while it is still one of the player's and alive on the map, else null.
	 */
	public synchronized Commandable getVisibleCommandableInFocus() {
		Commandable result = commandableInFocus;
		if (null != result) {
			if (result.getPlayerId() != player.getId()) {
				result = null;
			} else if (result instanceof Unit) {
				Unit unit = (Unit) result;
				if (!unit.isAlive() || !gameState.getMap().getUnitsMap().containsKey(unit.getKey())) {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Moves the focus on to the next commandable that needs orders, or to none.
	 */
	public synchronized void nextCommandable() {
		enter();
		try {
			Commandable next = findNextCommandable(commandableInFocus);
			if (null != next && next == commandableInFocus) {
				// The only one left gets the focus anew, which takes note of its alerts.
				next.nextFocusLost();
				commandableInFocus = null;
			}
			setCommandableInFocus(next);
		} finally {
			leave();
		}
	}

	/**
	 * Puts the focus on the given commandable of this player.
	 */
	public synchronized void nextCommandable(Commandable commandable) {
		enter();
		try {
			if (null != commandable && commandable.getPlayerId() == player.getId()) {
				setCommandableInFocus(commandable);
				focusChosen = commandable;
			}
		} finally {
			leave();
		}
	}

	private void setCommandableInFocus(Commandable commandable) {
		focusChosen = null;
		Commandable old = commandableInFocus;
		if (old != commandable) {
			if (null != old && old.getPlayerId() == player.getId()) {
				old.nextFocusLost();
			}
			commandableInFocus = commandable;
			if (null != commandable) {
				commandable.nextFocusGained();
			}
		}
		if (null != commandable) {
			positionInFocus = new PlayfieldPosition(commandable.getPosition());
			gameNotification.setCommandablePrompting(commandable.getKey());
		}
		showFocusStatusMessage();
		addEvent(GameNotification.MASK_COMMANDABLE_IN_FOCUS | GameNotification.MASK_ORDERS);
	}

	/**
	 * Searches the player's commandables (cities first, then units) after the given one: first one that needs
	 * orders and has not had the focus this turn, else any that needs orders (the given one last).
	 */
	private Commandable findNextCommandable(Commandable current) {
		List<Commandable> own = gameState.findCommandables(player.getId());
		int cnt = own.size();
		int start = 0;
		if (null != current) {
			for (int i = 0; i < cnt; i++) {
				if (isSame(own.get(i), current)) {
					start = i + 1;
					break;
				}
			}
		}
		Commandable fallback = null;
		for (int i = 0; i < cnt; i++) {
			Commandable commandable = own.get((start + i) % cnt);
			if (commandable.isNextable()) {
				if (!commandable.wasNexted()) {
					return commandable;
				}
				if (null == fallback) {
					fallback = commandable;
				}
			}
		}
		return fallback;
	}

	private static boolean isSame(Commandable c1, Commandable c2) {
		return c1 == c2 || isSameKey(c1.getKey(), c2.getKey());
	}

	/**
	 * Compares keys field by field; CommandableKey.equals takes any two city keys of different owners as equal.
	 */
	private static boolean isSameKey(CommandableKey k1, CommandableKey k2) {
		boolean result;
		if (null == k1 || null == k2) {
			result = k1 == k2;
		} else if (k1.getTemplateId() != k2.getTemplateId() || k1.getId() != k2.getId()) {
			result = false;
		} else {
			// A city keeps its id when it changes hands.
			result = Templates.instance().CMDL_CITY.id == k1.getTemplateId() || k1.getPlayerId() == k2.getPlayerId();
		}
		return result;
	}

	// ------------------------------------------------------------------------

	/**
	 * The player's own commandables and cities are the real ones; a unit of another player is the one this
	 * player knows (falling back to the real one, so that orders aimed at a unit out of sight can still name
	 * it).
	 */
	public synchronized Commandable findCommandable(CommandableKey key) {
		Commandable result = null;
		if (null != key) {
			if (key.getPlayerId() == player.getId() || !isUsingFogOfWar()
					|| Templates.instance().CMDL_CITY.id == key.getTemplateId()) {
				result = gameState.findCommandable(key);
			} else {
				result = viewMap.getUnitsMap().get(key);
				if (null == result) {
					result = gameState.findCommandable(key);
				}
			}
		}
		return result;
	}

	/**
	 * The city of a city field, or an airbase the player knows on the field; null otherwise.
	 */
	public synchronized Commandable findCityOrAirbase(FieldAlike fieldAlike) {
		Commandable result = null;
		if (null != fieldAlike) {
			if (fieldAlike.isCity() && fieldAlike.getField() instanceof Commandable) {
				result = (Commandable) fieldAlike.getField();
			} else {
				Collection<UnitAlike> units = viewMap.findUnitsAtPosition(fieldAlike.getPosition());
				if (null != units) {
					for (UnitAlike unit : units) {
						if (Templates.instance().AIRBASE.id == unit.getKey().getTemplateId()) {
							result = findCommandable(unit.getKey());
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Of the real commandables of other players at the position that this player knows of (a known city and the
	 * units it has seen there), the one the unit would fight first; null if it knows of none.
	 */
	private Commandable findKnownEnemy(Unit unit, PlayfieldPosition position) {
		List<Commandable> knownForeign = new LinkedList<Commandable>();
		if (getProperties().isWithin(position)) {
			FieldAlike known = viewMap.getAt(position);
			for (Commandable commandable : gameState.findCommandablesAtPosition(position, true)) {
				if (commandable.getPlayerId() != player.getId()) {
					boolean isKnown;
					if (commandable instanceof FieldCity) {
						isKnown = known.isCity();
					} else {
						UnitAlike knownUnit = viewMap.getUnitsMap().get(commandable.getKey());
						isKnown = null != knownUnit && PlayfieldPosition.equals(position, knownUnit.getPosition());
					}
					if (isKnown) {
						knownForeign.add(commandable);
					}
				}
			}
		}
		return knownForeign.isEmpty() ? null : gameState.findPreferredEnemy(unit, position, knownForeign);
	}

	// ------------------------------------------------------------------------

	/**
	 * Orders that are carried out at once and are never kept by the commandable.
	 */
	private static boolean isImmediate(Order order) {
		switch (order.template.id) {
			case OrderTemplate.TYPE_CLEAR_ALERTS:
			case OrderTemplate.TYPE_SKIP_MOVE:
			case OrderTemplate.TYPE_CLEAR_ORDERS:
			case OrderTemplate.TYPE_DISBAND:
			case OrderTemplate.TYPE_RENAME:
			case OrderTemplate.TYPE_CHANGE_PRODUCTION:
			case OrderTemplate.TYPE_CHANGE_MOVE_PATHS:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The commandable the order (may be null) goes to: its own one; without one, in the production map the own city
	 * at the position in focus, else the commandable in focus, and such an order is tied to this game.
	 */
	private Commandable getOrderTarget(Order order) {
		Commandable result = null == order ? null : order.getCommandable();
		if (null == result) {
			if (MapViewMode.PRODUCTION == mapViewMode) {
				result = findOwnCityAt(positionInFocus);
			}
			if (null == result) {
				result = getVisibleCommandableInFocus();
			}
			if (null != result && null != order && null == order.getGameState()) {
				order.setGameState(gameState);
			}
		}
		return result;
	}

	private FieldCity findOwnCityAt(PlayfieldPosition position) {
		FieldCity result = null;
		if (null != position && getProperties().isWithin(position)) {
			Field field = gameState.getMap().getAt(position).getField();
			if (field instanceof FieldCity && field.getPlayerId() == player.getId()) {
				result = (FieldCity) field;
			}
		}
		return result;
	}

	/**
	 * Gives the order to its commandable, or an order without one to the commandable in focus. Orders like
	 * skip, disband or rename are carried out at once; the others are kept and carried out move by move.
	 */
	public synchronized void setOrder(Order order) {
		enter();
		try {
			if (null == order) {
				Commandable commandable = getOrderTarget(null);
				if (null != commandable) {
					commandable.setOrder(null);
				}
			} else {
				Commandable target = getOrderTarget(order);
				Order bound = (null == order.getCommandable() && null != target) ? order.cloneIfNeededForCommandable(target) : order;
				if (null != target && target.getPlayerId() == player.getId()) {
					if (!bound.template.isStartingDialog) {
						// The choice of the player is done with the order (a dialog goes on with it).
						focusChosen = null;
					}
					// Whoever gives an order has taken note of an alert.
					if (OrderTemplate.TYPE_CLEAR_ALERTS != bound.template.id) {
						target.setSeenEnemiesLately(false);
					}
					if (isImmediate(bound)) {
						MoveResult moveResult = bound.evaluate(true);
						if (null != moveResult && MoveResult.MOVE_MASK_NOTHING != moveResult.getResultMask()) {
							executeMoveResult(moveResult);
						}
					} else {
						target.setOrder(bound);
						if (target instanceof Unit) {
							// An order given now is carried out now, even by a unit that was waiting.
							target.setSkippingThisTurn(false);
						}
					}
				}
			}
			showFocusStatusMessage();
			addEvent(GameNotification.MASK_ORDERS);
		} finally {
			leave();
		}
	}

	/**
	 * Whether the order can be given now: orders without a commandable of their own to the commandable they
	 * would go to.
	 */
	public synchronized boolean isOrderActionEnabled(Order order) {
		boolean result = false;
		if (null != order && isAcceptingUserInput() && isDefaultPerspective()) {
			Commandable commandable = getOrderTarget(order);
			if (null != commandable && commandable.getPlayerId() == player.getId()) {
				try {
					result = order.makesSense(commandable);
				} catch (RuntimeException e) {
					logger.debug("isOrderActionEnabled(" + order + "): " + e);
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * An attack on the commandable this player knows at the target that the unit would fight first, else a
	 * move to the target.
	 */
	public synchronized Order getMoveOrAttackOrder(Unit unit, PlayfieldPosition target) {
		Order result = null;
		if (null != unit && null != target) {
			Commandable enemy = findKnownEnemy(unit, target);
			if (null != enemy) {
				try {
					result = new OrderGoTo(gameState, unit, enemy.getKey());
				} catch (CircularReferenceException e) {
					logger.debug("getMoveOrAttackOrder: " + e.getMessage());
				}
			}
			if (null == result) {
				result = new OrderGoTo(gameState, unit, new PlayfieldPosition(target));
			}
		}
		return result;
	}

	/**
	 * The orders that make sense for the commandable the options refer to (see getOrderOptionsObject): at its
	 * own position the orders without target (but for those with a dialog of their own, except changing the
	 * production, and clearing alerts), elsewhere moving, attacking or escorting there.
	 */
	public synchronized List<Order> collectOrderOptions(PlayfieldPosition position) {
		List<Order> result = new LinkedList<Order>();
		if (null != position && isMyTurn() && isDefaultPerspective() && getProperties().isWithin(position)) {
			Commandable commandable = getOptionsCommandable(position);
			if (null != commandable) {
				if (PlayfieldPosition.equals(position, commandable.getPosition())) {
					for (OrderTemplate template : OrderTemplate.INSTANCES) {
						switch (template.id) {
							case OrderTemplate.TYPE_GOTO:
							case OrderTemplate.TYPE_ATTACK:
							case OrderTemplate.TYPE_ESCORT:
							case OrderTemplate.TYPE_PATROL:
								// targeted orders, offered for other positions
							case OrderTemplate.TYPE_DISBAND:
							case OrderTemplate.TYPE_RENAME:
							case OrderTemplate.TYPE_CHANGE_MOVE_PATHS:
							case OrderTemplate.TYPE_BUILD_AIRBASE:
								// orders with a dialog of their own (a safety question, a name, the paths) are
								// given through their actions
							case OrderTemplate.TYPE_CLEAR_ALERTS:
								// an alert is taken note of by any order
								break;
							default:
								Order generic = Order.createGenericOrder(template.id);
								if (null != generic) {
									generic.setGameState(gameState);
									Order order = generic.cloneIfNeededForCommandable(commandable);
									if (order.makesSense()) {
										result.add(order);
									}
								}
						}
					}
				} else if (commandable instanceof Unit) {
					Unit unit = (Unit) commandable;
					Order order = getMoveOrAttackOrder(unit, position);
					if (null != order && order.makesSense()) {
						result.add(order);
					}
					Collection<UnitAlike> known = viewMap.findUnitsAtPosition(position);
					if (null != known) {
						for (UnitAlike other : known) {
							if (other.getPlayerId() == player.getId()
									&& OrderEscort.makesSense(gameState, unit, other.getKey())) {
								try {
									Order escort = new OrderEscort(gameState, unit, other.getKey());
									if (escort.makesSense()) {
										result.add(escort);
									}
								} catch (CircularReferenceException e) {
									logger.debug("collectOrderOptions: " + e.getMessage());
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * In the production map the own city at the position, else the commandable in focus, or with nothing in
	 * focus the own city at the position.
	 */
	private Commandable getOptionsCommandable(PlayfieldPosition position) {
		Commandable result = null;
		if (MapViewMode.PRODUCTION == mapViewMode) {
			result = findOwnCityAt(position);
		} else {
			result = getVisibleCommandableInFocus();
			if (null == result) {
				result = findOwnCityAt(position);
			}
		}
		return result;
	}

	/**
	 * The player's own commandables at the position, which the focus can be put on.
	 */
	public synchronized List<Commandable> collectCommandableOptions(PlayfieldPosition position) {
		List<Commandable> result = new LinkedList<Commandable>();
		if (null != position && getProperties().isWithin(position)) {
			for (Commandable commandable : gameState.findCommandablesAtPosition(position, true)) {
				if (commandable.getPlayerId() == player.getId()) {
					result.add(commandable);
				}
			}
		}
		return result;
	}

	/**
	 * What the order options at the position are about: the commandable they refer to when it stands there,
	 * else what this player knows at the position (a unit or the field).
	 */
	public synchronized Tileable getOrderOptionsObject(PlayfieldPosition position) {
		Tileable result = null;
		if (null != position && getProperties().isWithin(position)) {
			Commandable commandable = getOptionsCommandable(position);
			if (null != commandable && PlayfieldPosition.equals(position, commandable.getPosition())) {
				result = commandable;
			} else {
				Collection<UnitAlike> known = getMap().findUnitsAtPosition(position);
				if (null != known && !known.isEmpty()) {
					result = known.iterator().next();
				} else {
					result = getAt(position);
				}
			}
		}
		return result;
	}

	/**
	 * Builds the order for a target chosen on the map for the commandable in focus: go to (a unit there or the
	 * field), attack, escort, explore, or a new move path from it to the position.
	 */
	public synchronized Order actionTargetSelectionAtPosition(GameView view, OrderTemplate template, PlayfieldPosition position) throws CircularReferenceException {
		Order result = null;
		Commandable commandable = getVisibleCommandableInFocus();
		if (null != commandable && null != template && null != position && getProperties().isWithin(position)) {
			Unit unit = (commandable instanceof Unit) ? (Unit) commandable : null;
			switch (template.id) {
				case OrderTemplate.TYPE_GOTO:
					if (null != unit) {
						Unit ownTarget = findOwnUnitToGoTo(unit, position);
						if (null != ownTarget) {
							result = new OrderGoTo(gameState, unit, ownTarget.getKey());
						} else {
							result = getMoveOrAttackOrder(unit, position);
						}
					}
					break;
				case OrderTemplate.TYPE_ATTACK:
					if (null != unit) {
						Commandable enemy = findKnownEnemy(unit, position);
						if (null != enemy) {
							result = new OrderGoTo(gameState, unit, enemy.getKey());
						}
					}
					break;
				case OrderTemplate.TYPE_ESCORT:
					if (null != unit) {
						for (Commandable other : collectCommandableOptions(position)) {
							if (other != unit && other instanceof Unit
									&& OrderEscort.makesSense(gameState, unit, other.getKey())) {
								result = new OrderEscort(gameState, unit, other.getKey());
								break;
							}
						}
					}
					break;
				case OrderTemplate.TYPE_EXPLORE:
					if (null != unit) {
						result = new OrderExplore(gameState, unit);
					}
					break;
				case OrderTemplate.TYPE_CHANGE_MOVE_PATHS:
					if (!PlayfieldPosition.equals(position, commandable.getPosition())) {
						// The new path has no branch yet; the move paths dialog opened by the order sets them.
						gameState.getMovePaths().add(new MovePath(commandable.getPlayerId(),
								new PlayfieldPosition(commandable.getPosition()), 0, new PlayfieldPosition(position)));
					}
					result = new OrderDefineMovePaths(gameState, commandable);
					break;
				default:
					break;
			}
		}
		return result;
	}

	/**
	 * An own unit at the position for the unit to go to, preferring one that can load it.
	 */
	private Unit findOwnUnitToGoTo(Unit unit, PlayfieldPosition position) {
		Unit result = null;
		for (Commandable other : collectCommandableOptions(position)) {
			if (other != unit && other instanceof Unit) {
				if (other.canLoad(unit, true)) {
					result = (Unit) other;
					break;
				}
				if (null == result) {
					result = (Unit) other;
				}
			}
		}
		return result;
	}

	/**
	 * Sets what the city produces from now on.
	 */
	public synchronized void setCityProduction(FieldCity city, CommandableTemplate template) {
		enter();
		try {
			if (null != city && null != template && city.getPlayerId() == player.getId()) {
				city.setProduction(template);
				showFocusStatusMessage();
				addEvent(GameNotification.MASK_ORDERS);
			}
		} finally {
			leave();
		}
	}

	/**
	 * Whether units of the branch can end the move path: they must be able to stand on its end field as this
	 * player knows it (sea units in a city only if it is at the coast); an unexplored end is taken as possible.
	 */
	public synchronized Boolean makesSense(MovePath movePath, MilitaryBranch militaryBranch) {
		boolean result = false;
		if (null != movePath && null != militaryBranch && MilitaryBranch.NO_UNIT != militaryBranch) {
			PlayfieldPosition end = movePath.getEndPos();
			if (null != end && getProperties().isWithin(end)
					&& !PlayfieldPosition.equals(movePath.getStartPos(), end)) {
				FieldAlike field = viewMap.getAt(end);
				if (field.isUnexplored()) {
					result = true;
				} else if (field.isCity()) {
					result = MilitaryBranch.SEA_UNIT != militaryBranch
							|| ((FieldCity) field.getField()).isCoastal(gameState.getMap());
				} else {
					for (CommandableTemplate template : CommandableTemplate.allRealUnitTypes(getProperties().getRulesComplexity())) {
						if (template.militaryBranch == militaryBranch
								&& 0 < field.getTemplate().getCapacity(gameState, template)) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return Boolean.valueOf(result);
	}

	/**
	 * The image key of the unit the city produces, in the colour of the city's owner.
	 */
	public int getCityUnitInProductionImageKey(FieldCity city) {
		ImageKey key = new ImageKey(ImageKey.TType.Unit, city.getUnitInProduction().id);
		key.setBits(ImageKey.BA_PLAYER_COLOR, getPlayer(city.getPlayerId()).getPlayerColorId());
		int value = key.getAll();
		return value & TileTemplate.getTTD(value).normalizationMask;
	}

	// ------------------------------------------------------------------------

	/**
	 * What a move of the unit one field in the direction would do in the game as it is now; nothing is changed.
	 * A foreign commandable at the destination is fought (the fight is decided here) only when fighting is
	 * allowed; otherwise, or if it cannot be attacked, the move is not possible. The result mask is 0 for an
	 * impossible move.
	 */
	public synchronized MoveResult evaluateMove(Unit unit, DigitalJoystickDirection direction, boolean allowFight, StepRatingPurpose purpose) {
		MoveResult result = new MoveResult(this, unit, direction);
		if (null == direction || null == unit.getField() || !unit.canMove()) {
			return result;
		}
		GameProperties props = getProperties();
		GameMap map = gameState.getMap();
		PlayfieldPosition destination = props.wrap(unit.getPosition(), direction);
		if (!props.isWithin(destination)) {
			return result;
		}
		FieldAlike destinationField = map.getAt(destination);
		if (null == destinationField || Templates.instance().BORDER.id == destinationField.getTemplateId()) {
			return result;
		}
		List<Commandable> atDestination = gameState.findCommandablesAtPosition(destination, true);
		List<Commandable> foreign = new LinkedList<Commandable>();
		for (Commandable commandable : atDestination) {
			if (commandable.getPlayerId() != unit.getPlayerId()) {
				foreign.add(commandable);
			}
		}
		int mask = MoveResult.MOVE_MASK_NOTHING;
		if (!foreign.isEmpty()) {
			Commandable enemy = gameState.findPreferredEnemy(unit, destination, foreign);
			if (null != enemy && allowFight) {
				result.setAffectedCommandable(enemy);
				mask = fight(result, unit, enemy, foreign.size(), destinationField);
			}
		} else if (gameState.canHold(unit, destinationField, atDestination, true)) {
			mask = MoveResult.MOVE_MASK_MOVING;
			int capacity = destinationField.getCapacity(unit);
			int unitsThere = 0;
			for (Commandable commandable : atDestination) {
				if (commandable instanceof Unit) {
					++unitsThere;
				}
			}
			boolean hasRoom = Integer.MAX_VALUE == capacity || unitsThere < capacity;
			Commandable loader = null;
			if (!hasRoom) {
				for (Commandable commandable : atDestination) {
					if (commandable instanceof Unit && commandable != unit && commandable.canLoad(unit, true)) {
						loader = commandable;
						break;
					}
				}
				if (null != loader) {
					mask |= MoveResult.MOVE_MASK_LOADING;
					result.setAffectedCommandable(loader);
				} else if (unit.getUnitTemplate().canMoveOver && 0 < capacity && 1 < unit.getStepsLeftThisTurn()) {
					// The unit passes over the own units there and must move on.
					mask |= MoveResult.MOVE_MASK_MOVE_OVER;
				} else {
					mask = MoveResult.MOVE_MASK_NOTHING;
				}
			}
			if (MoveResult.MOVE_MASK_NOTHING != mask) {
				boolean isRefuelling = null != loader;
				if (destinationField.isCity()) {
					isRefuelling = true;
					if (null == loader && unit.getUnitTemplate().canDock(this)) {
						mask |= MoveResult.MOVE_MASK_DOCKING;
						result.setAffectedCommandable((FieldCity) destinationField.getField());
					}
				}
				int stepCost = map.calcStepsToConsume(unit.getKey().getTemplateId(), destination);
				if (1 < stepCost) {
					mask |= MoveResult.MOVE_MASK_SLOWED_DOWN;
				}
				int stepsTillDeath = unit.getStepsLeftTillDeath();
				if (!isRefuelling && Integer.MAX_VALUE != stepsTillDeath && stepsTillDeath - stepCost <= 0) {
					mask |= MoveResult.MOVE_MASK_FUEL_EMPTY;
				}
			}
		}
		result.setResultMask(mask);
		return result;
	}

	/**
	 * Decides a fight round by round until one side has no hits left, records the hits in the result and
	 * returns the result mask. The winner moves into the field only if it attacks including a move and, against
	 * units, nothing else of the enemy is left there and the field takes it.
	 */
	private int fight(MoveResult result, Unit unit, Commandable enemy, int foreignCount, FieldAlike destinationField) {
		int mask = MoveResult.MOVE_MASK_FIGHTING;
		int hitsOwn = unit.getHitsTillDeath();
		int hitsEnemy = enemy.getHitsTillDeath();
		while (0 < hitsOwn && 0 < hitsEnemy) {
			if (gameState.calcFightDoesAttackerWin(unit, enemy)) {
				int damage = Math.min(Math.max(1, unit.getShotDamage()), hitsEnemy);
				result.hit(MoveResult.Role.Affected, damage);
				hitsEnemy -= damage;
			} else {
				int damage = Math.min(Math.max(1, enemy.getShotDamage()), hitsOwn);
				result.hit(MoveResult.Role.Active, damage);
				hitsOwn -= damage;
			}
		}
		if (hitsEnemy <= 0) {
			mask |= MoveResult.MOVE_MASK_WINNING_FIGHT;
			if (Commandable.AttackMode.INCLUDING_MOVE == unit.getAttackModeAgainst(enemy)) {
				if (enemy instanceof FieldCity) {
					mask |= MoveResult.MOVE_MASK_MOVING;
				} else if (1 == foreignCount && 0 < destinationField.getCapacity(unit)) {
					mask |= MoveResult.MOVE_MASK_MOVING;
				}
			}
		} else {
			mask |= MoveResult.MOVE_MASK_LOSING_FIGHT;
		}
		return mask;
	}

	/**
	 * Whether a path for the unit may lead over the position, judged by what this player knows: never over the
	 * border, over unexplored fields if the purpose allows, onto a known enemy only if the unit can attack it,
	 * else if the field takes the unit (or an own unit there can load it). When the purpose needs the field to
	 * be free now and load is checked, own units there count against the room.
	 */
	public synchronized boolean isPossiblePlanAheadMove(Unit unit, PlayfieldPosition position, boolean isCheckingLoad, StepRatingPurpose purpose) {
		boolean result;
		if (null == position || !getProperties().isWithin(position)) {
			result = false;
		} else {
			FieldAlike known = viewMap.getAt(position);
			if (Templates.instance().BORDER.id == known.getTemplateId()) {
				result = false;
			} else if (known.isUnexplored()) {
				result = purpose.isTraversingUnexploredFields;
			} else if (isOwnedByEnemy(position)) {
				result = canAttackKnownEnemyAt(unit, position);
			} else {
				int capacity = known.getCapacity(unit);
				boolean checkFreeNow = isCheckingLoad && purpose.isDestinationFieldToBeFreeNow;
				if (capacity <= 0) {
					result = hasOwnLoaderAt(unit, position, checkFreeNow);
				} else if (checkFreeNow && capacity < Integer.MAX_VALUE) {
					int unitsThere = 0;
					for (UnitAlike other : known.getUnits()) {
						if (!unit.getKey().equals(other.getKey())) {
							++unitsThere;
						}
					}
					result = unitsThere < capacity
							|| unit.getUnitTemplate().canMoveOver
							|| hasOwnLoaderAt(unit, position, true);
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Whether an own unit the view has at the position can load the unit.
	 */
	private boolean hasOwnLoaderAt(Unit unit, PlayfieldPosition position, boolean isCheckingFreeCapacity) {
		boolean result = false;
		for (UnitAlike other : viewMap.getAt(position).getUnits()) {
			if (other.getPlayerId() == unit.getPlayerId() && !unit.getKey().equals(other.getKey())
					&& other.canLoad(unit, isCheckingFreeCapacity)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean canAttackKnownEnemyAt(Unit unit, PlayfieldPosition position) {
		RulesComplexity rulesComplexity = getProperties().getRulesComplexity();
		CommandableTemplate template = unit.getUnitTemplate();
		FieldAlike known = viewMap.getAt(position);
		boolean result = false;
		if (known.isCity() && known.getPlayerId() != unit.getPlayerId()) {
			result = Commandable.AttackMode.IMPOSSIBLE != template.getAttackModeAgainst(rulesComplexity, Templates.instance().CMDL_CITY);
		}
		if (!result) {
			for (UnitAlike other : known.getUnits()) {
				if (other.getPlayerId() != unit.getPlayerId()
						&& Commandable.AttackMode.IMPOSSIBLE != template.getAttackModeAgainst(rulesComplexity, other.getUnitTemplate())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Whether this player knows a city of another owner (or none) or a unit of another player at the position.
	 */
	public synchronized boolean isOwnedByEnemy(PlayfieldPosition position) {
		boolean result = false;
		FieldAlike known = viewMap.getAt(position);
		if (known.isCity() && known.getPlayerId() != player.getId()) {
			result = true;
		} else {
			for (UnitAlike other : known.getUnits()) {
				if (other.getPlayerId() != player.getId()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Whether the unit would end its move at the position to dock: for units that dock, an own city, and for
	 * air units also an own unit that can carry them.
	 */
	public synchronized boolean isHomeBase(Unit unit, PlayfieldPosition position) {
		boolean result = false;
		if (unit.getUnitTemplate().canDock(this)) {
			FieldAlike known = viewMap.getAt(position);
			if (known.isCity() && known.getPlayerId() == unit.getPlayerId()) {
				result = true;
			} else if (MilitaryBranch.AIR_UNIT == unit.getUnitTemplate().militaryBranch) {
				result = hasOwnLoaderAt(unit, position, false);
			}
		}
		return result;
	}

	/**
	 * Applies a move result to the game, then updates the maps of the views concerned.
	 */
	private void executeMoveResult(MoveResult moveResult) {
		gameState.executeMove(moveResult);
		updateViewMapsAfter(moveResult);
		addEvent(GameNotification.MASK_ORDERS);
	}

	/**
	 * Updates this view and every other view that is involved in the move or sees one of its positions; without
	 * fog of war every view.
	 */
	private void updateViewMapsAfter(MoveResult moveResult) {
		List<PlayfieldPosition> positions = moveResult.getPositions();
		int activeId = moveResult.getCommandableInfo(MoveResult.Role.Active).getPlayerId();
		int affectedId = moveResult.getCommandableInfo(MoveResult.Role.Affected).getPlayerId();
		boolean isUpdatingAll = !isUsingFogOfWar();
		for (Player other : getProperties().getPlayers()) {
			GameView view = gameState.getGameView(other.getId());
			if (null != view) {
				boolean isToUpdate = view == this || isUpdatingAll
						|| other.getId() == activeId || other.getId() == affectedId || view.isAnyInSight(positions);
				if (isToUpdate) {
					view.updateViewMap();
				}
			}
		}
	}

	/**
	 * Whether the commandable has an order to carry out now.
	 */
	private static boolean hasExecutableOrder(Commandable commandable) {
		boolean result = false;
		if (commandable instanceof Unit) {
			Unit unit = (Unit) commandable;
			Order order = unit.getOrder();
			result = null != order
					&& !order.template.isWaiting
					&& unit.isAlive()
					&& unit.canMove()
					&& !unit.isSkippingThisTurn()
					&& !unit.hasSeenEnemiesLately();
		}
		return result;
	}

	/**
	 * Carries out one move of the commandable's order. When no move comes of it, the unit skips the rest of its
	 * turn (keeping an order that could not go on for the next turn).
	 */
	private void executeOrder(Commandable commandable) {
		Order order = commandable.getOrder();
		int stepsBefore = (commandable instanceof Unit) ? ((Unit) commandable).getStepsLeftThisTurn() : 0;
		MoveResult moveResult = commandable.evaluateOrder(this, true);
		if (null != moveResult && MoveResult.MOVE_MASK_NOTHING != moveResult.getResultMask()) {
			executeMoveResult(moveResult);
			if (commandable instanceof Unit && commandable.isAlive()
					&& stepsBefore == ((Unit) commandable).getStepsLeftThisTurn()) {
				// Nothing came of the move (e.g. the way is blocked): the unit is done for this turn.
				commandable.setSkippingThisTurn(true);
			}
		} else if (commandable instanceof Unit && (commandable.getOrder() == order || null == commandable.getOrder())) {
			// No move came of the order (it could not go on, or it was done at once): the unit is done for
			// this turn, and an order it keeps is tried again next turn.
			commandable.setSkippingThisTurn(true);
			addEvent(GameNotification.MASK_ORDERS);
		}
		if (null != order && isImmediate(order) && commandable.getOrder() == order) {
			commandable.setOrder(null);
		}
		showFocusStatusMessage();
	}

	/**
	 * Whether the player can act now: its turn, the game goes on, nothing is shown and it is ready.
	 */
	public synchronized boolean isAcceptingUserInput() {
		return isMyTurn()
				&& !gameState.hasGameEnded()
				&& animations.isEmpty()
				&& !isGetReady
				&& !mapViewMode.isReplay();
	}

	/**
	 * Makes the next move of the turn: carries out one move of the order of the commandable in focus, or, if
	 * the commandable in focus needs no attention any more, puts the focus on the next one that does. A
	 * commandable in focus that waits for orders is left to the player.
	 */
	public synchronized void nextMove() {
		enter();
		try {
			if (isAcceptingUserInput()) {
				Commandable focus = getVisibleCommandableInFocus();
				if (null != focus && focus.isNextable()) {
					if (!hasExecutableOrder(focus) && focus instanceof Unit) {
						Order order = focus.getOrder();
						// A waiting unit next to a unit that loads goes aboard.
						if (null != order && order.template.isWaiting && order.template.canBeOverriddenToBeLoaded()) {
							gameState.setLoadingCommandIfLoadingUnitNearby(focus);
						}
					}
					if (hasExecutableOrder(focus)) {
						executeOrder(focus);
					}
				} else if (null == focus || focus != focusChosen) {
					Commandable next = findNextCommandable(commandableInFocus);
					// Nothing is told while nothing changes.
					if (next != commandableInFocus) {
						setCommandableInFocus(next);
					}
				}
			}
		} finally {
			leave();
		}
	}

	/**
	 * The turn may be finished when the player can act and none of its commandables needs orders any more.
	 */
	public synchronized boolean isFinishTurnAllowed() {
		boolean result = isAcceptingUserInput();
		if (result) {
			for (Commandable commandable : gameState.findCommandables(player.getId())) {
				if (commandable.isNextable()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Ends the player's turn and hands the game to the next player. Animations not shown yet are finished at
	 * once, so their logbook entries are written.
	 *
	 * @return false if the game has ended
	 * @throws IllegalStateException if it is not this player's turn
	 */
	public synchronized boolean finishTurn() {
		enter();
		try {
			if (!isMyTurn()) {
				throw new IllegalStateException("Player " + player.getId() + " cannot finish the turn of player " + gameState.getCurrentPlayerId());
			}
			boolean result = false;
			if (!gameState.hasGameEnded()) {
				drainAnimations(ProcessorSpeedType.FAST);
				if (mapViewMode.isReplay()) {
					changeMapViewMode(MapViewMode.NORMAL);
				}
				setCommandableInFocus(null);
				gameState.finishTurn();
				seenSinceLastTurn = new ArrayList<MoveResult>();
				hasFightReports = false;
				gameState.switchPlayer();
				result = !gameState.hasGameEnded();
			}
			return result;
		} finally {
			leave();
		}
	}

	/**
	 * The player gives up: its units die and its cities lose their owner. The turn still has to be finished.
	 */
	public synchronized void resign() {
		enter();
		try {
			if (isMyTurn()) {
				setCommandableInFocus(null);
				gameState.resign(player);
				for (Player other : getProperties().getPlayers()) {
					GameView view = gameState.getGameView(other.getId());
					if (null != view) {
						view.updateViewMap();
					}
				}
				addEvent(GameNotification.MASK_ORDERS);
			}
		} finally {
			leave();
		}
	}

	/**
	 * The message for the get-ready dialog at the start of the player's turn.
	 */
	public synchronized GameFacade.PlayerGetReadyMessage getPlayerReadyMessage() {
		GameFacade.PlayerGetReadyMessage result;
		if (!gameState.isAlive(player)) {
			result = GameFacade.PlayerGetReadyMessage.GameLost;
		} else if (gameState.isWinner(player)) {
			result = GameFacade.PlayerGetReadyMessage.GameWon;
		} else if (hasFightReports) {
			result = GameFacade.PlayerGetReadyMessage.FightReports;
		} else if (!seenSinceLastTurn.isEmpty()) {
			result = GameFacade.PlayerGetReadyMessage.SightReports;
		} else if (1 == gameState.getTurn()) {
			result = GameFacade.PlayerGetReadyMessage.FirstTurn;
		} else {
			result = GameFacade.PlayerGetReadyMessage.NoReports;
		}
		return result;
	}

	// ------------------------------------------------------------------------

	/**
	 * One step of the game for this view: the current animation goes on (a computer player's animations are
	 * shown at once); when none is left and it is this player's turn, a computer player makes its moves through
	 * its observer, a player not taking part passes the turn, and a human player is ready for the next move.
	 *
	 * @return true if the next move of a human player may be made now (see nextMove)
	 */
	public synchronized boolean step(ProcessorSpeedType processorSpeedType) {
		boolean isReadyForNextMove = false;
		enter();
		try {
			if (!animations.isEmpty()) {
				if (player.isComputerPlayer()) {
					drainAnimations(processorSpeedType);
				} else {
					playAnimationStep(processorSpeedType);
				}
			}
			if (animations.isEmpty()) {
				if (mapViewMode.isReplay()) {
					changeMapViewMode(MapViewMode.NORMAL);
				}
				if (gameState.hasGameEnded()) {
					reportGameEnd();
				} else if (isMyTurn()) {
					if (!player.isPlayer()) {
						finishTurn();
					} else if (player.isComputerPlayer()) {
						playComputerMoves(processorSpeedType);
					} else if (!isGetReady) {
						isReadyForNextMove = true;
					}
				}
			}
		} finally {
			leave();
		}
		return isReadyForNextMove;
	}

	/**
	 * Lets the computer player's observer make moves for a part of the step time.
	 */
	private void playComputerMoves(ProcessorSpeedType processorSpeedType) {
		long deadline = System.currentTimeMillis() + Math.max(1L, processorSpeedType.msPerStep / 2);
		do {
			observer.step(player.getId());
			drainAnimations(processorSpeedType);
		} while (isMyTurn() && !gameState.hasGameEnded() && System.currentTimeMillis() < deadline);
	}

	/**
	 * Tells a human player once that the game is over.
	 */
	private void reportGameEnd() {
		if (!hasReportedGameEnd && player.isHumanPlayer()) {
			hasReportedGameEnd = true;
			addEvent(gameState.isWinner(player) ? GameNotification.MASK_GAME_WON : GameNotification.MASK_GAME_LOST);
		}
	}

	private void startCurrentAnimation(Animation animation) {
		hasCurrentAnimationStarted = true;
		MoveResult moveResult = animation.getMoveResult();
		if (replayAnimations.contains(animation)) {
			// A replay is not announced by the animation itself.
			gameNotification.setAnimationMoveResult(moveResult);
		}
		PlayfieldPosition position = moveResult.getCommandableInfo(MoveResult.Role.Active).position;
		if (null != position) {
			positionInFocus = new PlayfieldPosition(position);
		}
		addEvent(GameNotification.MASK_POSITION_IN_FOCUS);
	}

	private void playAnimationStep(ProcessorSpeedType processorSpeedType) {
		Animation animation = animations.getFirst();
		if (!hasCurrentAnimationStarted) {
			startCurrentAnimation(animation);
		}
		boolean isOver = animation.step(processorSpeedType);
		if (isOver) {
			finishCurrentAnimation();
		}
	}

	/**
	 * Shows all animations at once.
	 */
	private void drainAnimations(ProcessorSpeedType processorSpeedType) {
		while (!animations.isEmpty()) {
			playAnimationStep(processorSpeedType);
		}
	}

	private void finishCurrentAnimation() {
		Animation animation = animations.removeFirst();
		replayAnimations.remove(animation);
		hasCurrentAnimationStarted = false;
		gameNotification.cleanAnimationRunning();
		Commandable commandable = getVisibleCommandableInFocus();
		if (null != commandable) {
			positionInFocus = new PlayfieldPosition(commandable.getPosition());
		}
		showFocusStatusMessage();
		addEvent(GameNotification.MASK_POSITION_IN_FOCUS | GameNotification.MASK_ORDERS);
	}

	/**
	 * The commandables shown by the animations to come (their state before the moves), not by the map.
	 */
	public synchronized Set<CommandableKey> calcCommandablesInvolved() {
		Set<CommandableKey> result = new HashSet<CommandableKey>();
		for (Animation animation : animations) {
			MoveResult moveResult = animation.getMoveResult();
			if (null != moveResult) {
				for (MoveResult.Role role : MoveResult.Role.values()) {
					Commandable commandable = moveResult.getCommandable(role);
					if (null != commandable) {
						result.add(commandable.getKey());
					}
				}
			}
		}
		return result;
	}

	/**
	 * How the first animation to come that involves the commandable shows it.
	 */
	public synchronized MoveResult.CommandableInfo findAnimationInfo(CommandableKey key) {
		for (Animation animation : animations) {
			MoveResult moveResult = animation.getMoveResult();
			if (null != moveResult) {
				for (MoveResult.Role role : MoveResult.Role.values()) {
					MoveResult.CommandableInfo info = moveResult.getCommandableInfo(role);
					if (null != info && null != info.commandable && isSameKey(key, info.commandable.getKey())) {
						return info;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Whether this player can see the party of a move: an own one always, else if its position is in sight.
	 */
	public synchronized boolean isVisible(MoveResult.CommandableInfo info) {
		boolean result;
		if (null == info || null == info.commandable) {
			result = false;
		} else if (info.getPlayerId() == player.getId() || !isUsingFogOfWar()) {
			result = true;
		} else {
			result = isInSight(info.position);
		}
		return result;
	}

	private synchronized boolean isInSight(PlayfieldPosition position) {
		boolean result = false;
		if (null == inSight) {
			computeSight(gameState.findCommandables(player.getId()));
		}
		if (null != position) {
			int x = position.getX();
			int y = position.getY();
			result = 0 <= x && x < inSight.length && 0 <= y && y < inSight[x].length && inSight[x][y];
		}
		return result;
	}

	private boolean isAnyInSight(List<PlayfieldPosition> positions) {
		return positions.stream().anyMatch(this::isInSight);
	}

	// ------------------------------------------------------------------------

	/**
	 * Every view is told that another player's turn starts.
	 */
	public synchronized void onCurrentPlayerChanged() {
		gameNotification.addEvent(GameNotification.MASK_PLAYER_IN_FOCUS, gameState.getCurrentPlayerId());
	}

	/**
	 * The player's turn starts: it has to get ready, its map is brought up to date and the focus goes to the
	 * first commandable needing orders.
	 */
	public synchronized void onStartTurn() {
		isGetReady = player.isPlayer();
		ownLastTurn = ownThisTurn;
		ownThisTurn = new ArrayList<MoveResult>();
		if (mapViewMode.isReplay()) {
			animations.removeAll(replayAnimations);
			replayAnimations.clear();
			hasCurrentAnimationStarted = false;
			gameNotification.cleanAnimationRunning();
			changeMapViewMode(MapViewMode.NORMAL);
		}
		updateViewMap();
		commandableInFocus = null;
		setCommandableInFocus(findNextCommandable(null));
		if (1 == gameState.getTurn() && isFirstPlayer()) {
			gameNotification.addEvent(GameNotification.MASK_NEW_GAME_STARTED, player.getId());
		}
	}

	private boolean isFirstPlayer() {
		boolean result = true;
		for (Player other : getProperties().getPlayers()) {
			if (other.getId() < player.getId() && other.isPartOfTheGame()) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * A unit came into the game for this player, e.g. produced by one of its cities.
	 */
	public synchronized void onUnitAdded(FieldCity startingPointOrNull, Unit unit) {
		viewMap.addUnit(new ViewUnit(unit, gameState.getTurn(), viewMap.isOtherView(unit)));
		// Units handed out before the game starts (quick start) are no production.
		if (null != startingPointOrNull && 0 < gameState.getTurn()) {
			gameNotification.setCommandablePrompting(startingPointOrNull.getKey());
			addEvent(GameNotification.MASK_UNIT_PRODUCED);
			if (null != observer) {
				producedUnits.put(unit, startingPointOrNull);
			}
		}
	}

	/**
	 * Told before the move is applied. The player who moves gets the animation; other players note what they
	 * saw of it, for the get-ready message and for the replay.
	 */
	public synchronized void onMoveResult(MoveResult result) {
		MoveResult.CommandableInfo active = result.getCommandableInfo(MoveResult.Role.Active);
		MoveResult.CommandableInfo affected = result.getCommandableInfo(MoveResult.Role.Affected);
		if (active.getPlayerId() == player.getId()) {
			animations.add(new Animation(this, result));
			ownThisTurn.add(result);
		} else if (player.isPlayer()) {
			boolean isInvolved = affected.getPlayerId() == player.getId();
			boolean isSeen = isInvolved || isVisible(active) || isVisible(affected) || isAnyInSight(result.getPositions());
			if (isInvolved && 0 != (result.getResultMask() & MoveResult.MOVE_MASK_FIGHTING)) {
				hasFightReports = true;
			}
			if (isSeen) {
				seenSinceLastTurn.add(result);
			}
		}
	}

	/**
	 * The player lost the city: the view learns of it whether it sees the city or not.
	 */
	public synchronized void updateViewMap(FieldCity city, MoveResult result) {
		updateViewMap();
		FieldAlike known = viewMap.getAt(city.getPosition());
		if (known instanceof ViewField) {
			ViewField viewField = (ViewField) known;
			viewField.update();
			if (isUsingFogOfWar() && !isInSight(city.getPosition())) {
				viewField.setOutdated(true);
			}
		}
		hasFightReports = true;
	}

	/**
	 * Brings the view's map up to date with what the player's commandables see now: the fields in sight are
	 * taken over from the game, the rest is marked outdated; own units are placed where they are, units of
	 * others where they are seen, and remembered units that are seen to be gone are forgotten.
	 */
	public synchronized void updateViewMap() {
		GameMap map = gameState.getMap();
		boolean isFog = isUsingFogOfWar();
		List<Commandable> own = gameState.findCommandables(player.getId());
		computeSight(own);
		if (isFog) {
			viewMap.outdate();
		}
		GameProperties props = getProperties();
		PlayfieldDimension size = props.getSize();
		Set<PlayfieldPosition> refreshed = new HashSet<PlayfieldPosition>();
		for (int x = 0; x < size.getWidth(); x++) {
			for (int y = props.getYMin(x); y < props.getYMax(x); y++) {
				if (!isFog || inSight[x][y]) {
					FieldAlike known = viewMap.getAt(x, y);
					if (known instanceof ViewField) {
						((ViewField) known).update();
						if (isFog) {
							refreshed.add(new PlayfieldPosition(x, y));
						}
					}
				}
			}
		}
		if (props.getRulesComplexity().isWithFogOfUncertainty && !refreshed.isEmpty()) {
			updateUnexploredNeighborBits(refreshed);
		}
		updateUnits(map, own, isFog);
	}

	/**
	 * Marks the fields the commandables see with their sighting range.
	 */
	private void computeSight(List<Commandable> own) {
		GameProperties props = getProperties();
		PlayfieldDimension memorySize = props.calcMapMemorySize(props.getSize());
		boolean[][] sight = new boolean[memorySize.getWidth()][memorySize.getHeight()];
		GameMap map = gameState.getMap();
		for (Commandable commandable : own) {
			PlayfieldPosition position = commandable.getPosition();
			if (null != position && props.isWithin(position)) {
				int range = Math.max(0, commandable.getSightingRange(MilitaryBranch.NO_UNIT));
				for (FieldAlike field : map.getAllFieldsInAirDistance(map.getAt(position), range, true, 0)) {
					PlayfieldPosition p = field.getPosition();
					sight[p.getX()][p.getY()] = true;
				}
			}
		}
		inSight = sight;
	}

	/**
	 * The refreshed fields and their neighbours show which of their neighbours are unexplored.
	 */
	private void updateUnexploredNeighborBits(Set<PlayfieldPosition> refreshed) {
		Set<PlayfieldPosition> toMark = new HashSet<PlayfieldPosition>(refreshed);
		for (PlayfieldPosition position : refreshed) {
			for (FieldAlike neighbor : viewMap.getNeighborsOf(viewMap.getAt(position))) {
				if (null != neighbor) {
					toMark.add(neighbor.getPosition());
				}
			}
		}
		for (PlayfieldPosition position : toMark) {
			FieldAlike known = viewMap.getAt(position);
			if (known instanceof ViewField && !known.isUnexplored()) {
				((ViewField) known).setUnexploredNeighborBits(viewMap.addKeyBitsForUnexploredBorder(position));
			}
		}
	}

	private void updateUnits(GameMap map, List<Commandable> own, boolean isFog) {
		Map<CommandableKey, UnitAlike> knownUnits = viewMap.getUnitsMap();
		Set<CommandableKey> present = new HashSet<CommandableKey>();
		int turn = gameState.getTurn();
		for (UnitAlike unitAlike : new ArrayList<UnitAlike>(map.getUnits())) {
			Unit unit = unitAlike.getUnit();
			if (unit.getPlayerId() == player.getId() || !isFog) {
				UnitAlike known = knownUnits.get(unit.getKey());
				if (!(known instanceof ViewUnit) || !PlayfieldPosition.equals(known.getPosition(), unit.getPosition())) {
					viewMap.addUnit(new ViewUnit(unit, turn, false));
				}
				present.add(unit.getKey());
			} else if (isSeen(unit, own)) {
				viewMap.addUnit(new ViewUnit(unit, turn, true));
				present.add(unit.getKey());
			}
		}
		for (UnitAlike known : new ArrayList<UnitAlike>(knownUnits.values())) {
			if (!present.contains(known.getKey())) {
				boolean isGone;
				if (known.getPlayerId() == player.getId() || !isFog) {
					isGone = true;
				} else {
					// A remembered unit is forgotten only when its place is seen without it.
					isGone = isInSight(known.getPosition());
				}
				if (isGone) {
					viewMap.removeUnit(known);
				}
			}
		}
	}

	private static boolean isSeen(Unit unit, List<Commandable> own) {
		boolean result = false;
		for (Commandable commandable : own) {
			if (unit.isVisibleFor(unit.getPosition(), commandable, null)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
