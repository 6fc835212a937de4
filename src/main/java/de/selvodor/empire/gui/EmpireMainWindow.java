/*
 * Runs the main window of a turn-based strategy game. It builds the menus, a status bar, a "next"
 * button, a turn button and a scrollable, zoomable map canvas, and it routes menu actions, numpad
 * keys and map clicks to the game through GameFacadeProxy. A run thread calls step() on a timer.
 * step() advances the facade and then works off dirty flags (repaint, recentre, order options);
 * the Swing work for recentring and order options is posted to the event thread with invokeLater.
 * The game reports events through notifyGameNotification. These are queued in two parallel lists
 * and drained on the event thread by checkGameNotifications, which handles each event in a fixed
 * order and stops whenever a modal dialog is being waited for. setWaitingForModal finishes that
 * work once the dialog closes. The viewed player and turn live in currentPlayerInfo, and almost
 * every action's enabled state is computed from it.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.AnimationPart;
import de.selvodor.empire.logic.CircularReferenceException;
import de.selvodor.empire.logic.Commandable;
import de.selvodor.empire.logic.CommandableKey;
import de.selvodor.empire.logic.CommandableTemplate;
import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.FieldTemplate;
import de.selvodor.empire.logic.GameFacade;
import de.selvodor.empire.logic.GameNotification;
import de.selvodor.empire.logic.GameObserver;
import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.GameState;
import de.selvodor.empire.logic.GameStateBasics;
import de.selvodor.empire.logic.GameViewProperties;
import de.selvodor.empire.logic.ImageKey;
import de.selvodor.empire.logic.MapViewMode;
import de.selvodor.empire.logic.MilitaryBranch;
import de.selvodor.empire.logic.MoveResult;
import de.selvodor.empire.logic.Order;
import de.selvodor.empire.logic.OrderDefineMovePaths;
import de.selvodor.empire.logic.OrderTemplate;
import de.selvodor.empire.logic.Player;
import de.selvodor.empire.logic.ProcessorSpeedType;
import de.selvodor.empire.logic.RulesComplexity;
import de.selvodor.empire.logic.SoundTypes;
import de.selvodor.empire.logic.Templates;
import de.selvodor.empire.logic.TileTemplate;
import de.selvodor.empire.logic.Tileable;
import de.selvodor.empire.logic.Unit;
import de.selvodor.empire.logic.ZoomLevel;
import de.selvodor.tools.ApplicationEnvironment;
import de.selvodor.tools.Assert;
import de.selvodor.tools.CollectionUtil;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.FinishableThread;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayerColor;
import de.selvodor.tools.PlayfieldDimension;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.PlayfieldTiling;
import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.TextDocumentBuilder;
import de.selvodor.tools.TextDocumentType;
import de.selvodor.tools.TextFormatter;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.ApplicationMainWindow;
import de.selvodor.tools.gui.CheckBoxMenuItemAction;
import de.selvodor.tools.gui.ConfigurableFileFilter;
import de.selvodor.tools.gui.GameThread;
import de.selvodor.tools.gui.HtmlPaneDialog;
import de.selvodor.tools.gui.JInfoDialog;
import de.selvodor.tools.gui.JScrollAndZoomPane;
import de.selvodor.tools.gui.PedAction;
import de.selvodor.tools.gui.PedJDialog;
import de.selvodor.tools.gui.PedJMenu;
import de.selvodor.tools.gui.UserGameActionInput;
import de.selvodor.tools.log.Logger;
import de.selvodor.tools.sound.SoundClip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.Clip;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Implements GameObserver so the game logic can push notifications into this window; those calls
 * are only queued here and handled later on the event thread.
 */
public class EmpireMainWindow extends ApplicationMainWindow implements GameObserver {

	private static final long serialVersionUID = 1L;
	/**
	 * The order of this array sets the order of the topology columns in the keyboard help table;
	 * each mode is applied in turn to a scratch GameProperties there.
	 */
	static final TopologyMode[] TOPOLOGY_MODES = new TopologyMode[] {
			TopologyMode.SQUARE8, TopologyMode.SQUARE4, TopologyMode.HEXAGON, TopologyMode.HEXAGON_H };
	private final Logger logger = Logger.getLogger(getClass());

	/**
	 * Every game query and command of this window goes through this proxy; the window itself keeps
	 * only view state such as zoom, locale and the current player.
	 */
	private GameFacadeProxy gameFacadeProxy;
	/**
	 * Cached game properties, used for the topology mode when scrolling and tiling. The new-game
	 * dialog's model replaces it, and getGameProperties refreshes it from the facade whenever the
	 * facade has properties.
	 */
	private GameProperties props;

	/**
	 * Key bindings for the numpad directions. switchLocaleReally rebuilds the array because the
	 * key texts are localised; keyPressed and the help builder iterate it.
	 */
	private UserGameActionInput[] userGameActionInputs;
	private EmpireMainCanvas worldCanvas;
	private JScrollAndZoomPane worldScrollPane;
	private final JLabel statusBar;
	private final JButton finishTurnButton;
	private final JButton nextButton;

	private JMenu perspectivesSubmenu;
	private ResignPlayerAction resignPlayerAction;
	private LoadGameAction loadGameAction;
	private SaveGameAction saveGameAction;
	private CheckBoxMenuItemAction soundOnOffAction;

	private ViewCenterAction viewCenterAction;
	private ViewZoomLevelAction[] viewZoomLevelActions;
	private JRadioButtonMenuItem[] zoomLevelButtons;
	private ViewPerspectiveAction[] viewPerspectiveActions;
	private ArrayList<ViewMapViewModeAction> viewMapViewModeActions;
	private ViewStatusReportAction viewStatusReportAction;
	private ViewContextMenuAction viewContextMenuAction;
	private ViewLogReportAction viewLogReportAction;
	private ViewGamePropertiesAction viewGamePropertiesAction;
	private ViewPlayerPropertiesAction viewPlayerPropertiesAction;

	private FinishTurnAction finishTurnAction;
	private NextCommandableAction nextCommandableAction;
	private SelectOrderAction orderChangeProductionAction;
	private SelectOrderAction orderSkipMoveAction;
	private SelectOrderAction orderClearOrdersAction;
	private SelectOrderAction orderClearAlertsAction;
	private SelectOrderAction orderDisbandAction;
	private SelectOrderAction orderSentryAction;
	private SelectOrderAction orderLoadAction;
	private SelectOrderAction orderUnloadAction;
	private SelectOrderAction orderBuildAirbaseAction;
	private SelectOrderAction orderRenameAction;
	private SelectOrderAction orderHomeAction;
	private SelectOrderAction orderExploreAction;
	private SelectOrderAction orderDefineMovePathAction;
	private SelectTargetModeAction orderGoToTargetAction;
	private SelectTargetModeAction orderEscortTargetAction;

	/**
	 * Index into ZoomLevel.INSTANCES. updateZoomLevel copies it from the current player's view
	 * properties, and the scroll increments and tiling lookups use it.
	 */
	private int zoomLevelIdx;
	/**
	 * Locale index used while no player is viewed; while a player is viewed, the index is stored
	 * in that player's view properties instead.
	 */
	private int globalLocaleIndex;
	/**
	 * Advanced once per step(); when its step returns true the focus marker changes phase and the
	 * map is flagged for repaint. redrawTurnButton also reads its visibility.
	 */
	private BlinkingState blinkingState;
	private OrderTemplate targetSelectionOrder; // selected order for target position selection mode
	/**
	 * Makes the first step() of a running game call notifyCommandableInFocusChanged once, so the
	 * initial focus gets the same handling as later focus changes.
	 */
	private boolean wasInitialized;
	/**
	 * Counts step() calls. playTitleMusic receives it while no game runs, and
	 * exitGameWithoutAsking resets it to zero.
	 */
	private int step;
	/**
	 * Player-action bit for finishing the turn. Directions use only the low four bits (up 1, down
	 * 2, left 4, right 8, diagonals as sums such as up-left 5), so 0x10 never collides with them.
	 */
	public static final int ACTION_MASK_FINISH_TURN = 0x10;
	/**
	 * Will play one prompt sound per focus change only.
	 */
	private boolean isCommandableInFocusPossiblyToPlayPromptSound;

	/**
	 * PST centrally handles step timing of the complete application.
	 */
	public static final ProcessorSpeedType PST = ProcessorSpeedType.FAST;
	/**
	 * The three flags below are set by notify methods and are only consumed and reset in step(),
	 * so several changes within one step cost a single repaint, recentre or menu update.
	 */
	private boolean hasToRepaintMap;
	private boolean hasToCenterScreen;
	private boolean hasToChangeOrderOptions;

	/**
	 * Queue of pending notifications. Adds, reads and removals lock on this list, and
	 * notificationPlayerIds is always changed inside the same lock so both lists keep equal
	 * length.
	 */
	private ArrayList<GameNotification> notifications;
	/** The id of the view that sent each notification, in the same order. */
	private ArrayList<Integer> notificationPlayerIds;
	/**
	 * Last (turn, player) pair for which notifyPlayerChanged ran its get-ready check. Comparing a
	 * new pair against it decides whether the get-ready dialog is due.
	 */
	private GameStateLocal gameStateLocal;
	/**
	 * Non-null while a unit move animation is running. redrawTurnButton then colours the button by
	 * the moving unit's owner, and handleGameNotification uses it to detect when the animation
	 * starts and ends.
	 */
	private MoveResult animationMoveResult;
	/**
	 * Player id and turn of the current view. getCurrentPlayerId reads it, and setCurrentPlayerId
	 * and step() update it.
	 */
	private GameStateBasics currentPlayerInfo;

	private EmpireSounds sounds;
	/**
	 * Four audio slots. Slot 0 carries effect sounds from playSound; all four carry the title
	 * music channels from playTitleMusic. handleTitleStateTransition stops, pauses or resumes
	 * every slot.
	 */
	private Clip[] currentClips;

	/** Creates new EmpireMainWindow */
	public EmpireMainWindow(ApplicationEnvironment applicationEnvironment) throws IOException {
		super(applicationEnvironment);
		gameFacadeProxy = new GameFacadeProxy();
		gameFacadeProxy.setEnvironment(getApplicationEnvironment());
		props = new GameProperties();

		userGameActionInputs = null; // set in switchLocaleReally()

		resignPlayerAction = new ResignPlayerAction();
		loadGameAction = new LoadGameAction();
		saveGameAction = new SaveGameAction();
		// Sound starts switched on; a silent application environment switches it off further down,
		// before any sound can play.
		soundOnOffAction = new CheckBoxMenuItemAction(true, "Action.SoundOnOff", this, ResourceFinder.Folder.COMMON);

		/* View menu */
		viewCenterAction = new ViewCenterAction();
		// One zoom action per zoom level; the radio buttons array uses the same indices, so action
		// i and button i refer to zoom level i.
		viewZoomLevelActions = new ViewZoomLevelAction[ZoomLevel.INSTANCES.length];
		zoomLevelButtons = new JRadioButtonMenuItem[viewZoomLevelActions.length];
		// Holds only the world perspective until updatePerspectivesSubmenuContent rebuilds the
		// array for the players of the game.
		viewPerspectiveActions = new ViewPerspectiveAction[1];
		viewMapViewModeActions = new ArrayList<>(MapViewMode.values().length);
		viewStatusReportAction = new ViewStatusReportAction();
		viewContextMenuAction = new ViewContextMenuAction();
		viewLogReportAction = new ViewLogReportAction();
		viewGamePropertiesAction = new ViewGamePropertiesAction();
		viewPlayerPropertiesAction = new ViewPlayerPropertiesAction();

		/* Run menu */
		finishTurnAction = new FinishTurnAction();
		nextCommandableAction = new NextCommandableAction();
		orderGoToTargetAction = new SelectTargetModeAction(OrderTemplate.GOTO);
		orderEscortTargetAction = new SelectTargetModeAction(OrderTemplate.ESCORT);

		// Starting locale index for the no-player state; switchLocale in the constructor
		// overwrites it with the index of the messages' current locale.
		globalLocaleIndex = 1;
		blinkingState = new BlinkingState();
		targetSelectionOrder = null;
		wasInitialized = false;
		step = 0;

		/** Will play one prompt sound per focus change only. */
		isCommandableInFocusPossiblyToPlayPromptSound = false;

		hasToRepaintMap = false;
		hasToCenterScreen = false;
		hasToChangeOrderOptions = false;

		notifications = new ArrayList<>();
		notificationPlayerIds = new ArrayList<>();
		// Turn -1 makes this initial state compare lower than any state with turn 0 or later, so
		// the first real player switch counts as moving forward.
		gameStateLocal = new GameStateLocal(-1, 0, false);
		animationMoveResult = null; // indicating not running animation
		currentPlayerInfo = new GameStateBasics();
		sounds = new EmpireSounds(null);
		currentClips = new Clip[4];

		logger.setLogLevel(Logger.INFO);
		logger.setToShowThread(true);

		initColors();
		worldCanvas = new EmpireMainCanvas(this);

		worldScrollPane = new JScrollAndZoomPane(this, worldCanvas);
		worldScrollPane.setMinimumSize(worldCanvas.getMinimumSize());
		getContentPane().add(worldScrollPane, BorderLayout.CENTER);

		// On every resize the scroll position is corrected lazily (false), so the focused tile
		// stays inside the visible band without the view jumping to centre it.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				centerScreen(false);
			}
		});
		// These fields belong to the base class; the subclasses below make starting a new game and
		// exiting a game mutually exclusive by whether a game runs.
		startNewGameAction = new StartNewGameAction(this);
		exitGameAction = new ExitGameAction(this);

		statusBar = new JLabel("--");
		finishTurnButton = new JButton(finishTurnAction);
		nextButton = new JButton(nextCommandableAction);
		// Neither button takes keyboard focus, so key presses keep reaching the window, which is
		// registered as its own key listener further down.
		nextButton.setFocusable(false);
		finishTurnButton.setFocusable(false);
		Container buttonContainer = new Container();
		buttonContainer.setLayout(new GridLayout());
		buttonContainer.add(nextButton);
		buttonContainer.add(finishTurnButton);
		// Sized for the turn number that redrawTurnButton writes into the button.
		Dimension buttonDimension = new Dimension(50, 20);
		finishTurnButton.setMinimumSize(buttonDimension);
		finishTurnButton.setPreferredSize(buttonDimension);

		Container statusContainer = new Container();
		statusContainer.setLayout(new BorderLayout());
		statusContainer.add(buttonContainer, BorderLayout.EAST);
		statusContainer.add(statusBar, BorderLayout.CENTER);
		getContentPane().add(statusContainer, BorderLayout.SOUTH);

		for (int i = 0; i < viewZoomLevelActions.length; i++) {
			viewZoomLevelActions[i] = new ViewZoomLevelAction(i);
		}

		int i;
		ButtonGroup bg = new ButtonGroup();
		// The single world perspective created here is replaced once a game exists.
		for (i = 0; i < viewPerspectiveActions.length; i++) {
			viewPerspectiveActions[i] = new ViewPerspectiveAction(i, bg);
		}
		bg = new ButtonGroup();
		// Only enabled map view modes get an action; the shared button group makes their menu
		// items behave as radio buttons.
		for (MapViewMode mode : MapViewMode.values()) {
			if (mode.isEnabled) {
				viewMapViewModeActions.add(new ViewMapViewModeAction(mode, bg));
			}
		}
		if (getApplicationEnvironment().isSilent()) {
			soundOnOffAction.setOn(false);
		}

		// Generic orders built from type codes; onGameChanged binds each one to the current game
		// state before it is used.
		orderChangeProductionAction = new SelectOrderAction(OrderTemplate.TYPE_CHANGE_PRODUCTION);
		orderDefineMovePathAction = new SelectOrderAction(OrderTemplate.TYPE_CHANGE_MOVE_PATHS);

		orderHomeAction = new SelectOrderAction(OrderTemplate.TYPE_HOME);
		orderExploreAction = new SelectOrderAction(OrderTemplate.TYPE_EXPLORE);
		orderSkipMoveAction = new SelectOrderAction(OrderTemplate.TYPE_SKIP_MOVE);
		orderClearOrdersAction = new SelectOrderAction(OrderTemplate.TYPE_CLEAR_ORDERS);
		orderClearAlertsAction = new SelectOrderAction(OrderTemplate.TYPE_CLEAR_ALERTS);
		orderSentryAction = new SelectOrderAction(OrderTemplate.TYPE_SENTRY);
		orderLoadAction = new SelectOrderAction(OrderTemplate.TYPE_LOAD);
		orderUnloadAction = new SelectOrderAction(OrderTemplate.TYPE_UNLOAD);
		orderBuildAirbaseAction = new SelectOrderAction(OrderTemplate.TYPE_BUILD_AIRBASE);

		orderDisbandAction = new SelectOrderAction(OrderTemplate.TYPE_DISBAND);
		orderRenameAction = new SelectOrderAction(OrderTemplate.TYPE_RENAME);

		// The menu bar is built only after all actions exist, because creating the menu items
		// registers the actions and their buttons.
		setJMenuBar(createMenuBar());
		this.pack();

		Messages messages = getMessages();
		// Must run before key events are handled: through updateLocaleIndex and switchLocaleReally
		// it creates the userGameActionInputs array that keyPressed iterates.
		switchLocale(messages.getCurrentLocale());
		// The calls below bring the zoom, status bar, scroll sizes, map, menus and turn button
		// into their starting state; setZoomLevel does nothing while no player is viewed.
		setZoomLevel(0);
		int playerId = getCurrentPlayerId();
		notifyStatusMessageChanged(playerId);
		notifyMapSizeChanged();
		notifyMapChanged();
		onOrderOptionsChanged();
		notifyMapViewModeChanged(playerId);
		redrawTurnButton();
		addKeyListener(this);
		// Starts the run loop through the base class; createRunThread supplies the GameThread that
		// drives step() and getSleepDelay.
		pauseOrResume(true);
		logger.info(messages.getApplicationTitle() + " " + messages.getApplicationCopyrightMessage());
	}

	/**
	 * Registers seven colours with PlayerColor: ids 0 to 5 for player slots and id 15 under the
	 * "None" key. Each has a bright foreground and a darker background value, which
	 * redrawTurnButton alternates between while blinking.
	 */
	private void initColors() {
		PlayerColor playerColor0 = new PlayerColor(0, "GameProperties.Players.Color.0", "FF0000", "800000"); // Red
		PlayerColor playerColor1 = new PlayerColor(1, "GameProperties.Players.Color.1", "00FF00", "008000"); // Green
		PlayerColor playerColor2 = new PlayerColor(2, "GameProperties.Players.Color.2", "00F0F0", "008080");
		PlayerColor playerColor3 = new PlayerColor(3, "GameProperties.Players.Color.3", "FF00FF", "600060");
		PlayerColor playerColor4 = new PlayerColor(4, "GameProperties.Players.Color.4", "8080FF", "000040");
		PlayerColor playerColor5 = new PlayerColor(5, "GameProperties.Players.Color.5", "F0F000", "404000");
		PlayerColor playerColor15 = new PlayerColor(15, "GameProperties.Players.Color.None", "FFFFFF", "808080");
		PlayerColor.init(new PlayerColor[] {
				playerColor0, playerColor1, playerColor2, playerColor3, playerColor4, playerColor5, playerColor15 });
	}

	/**
	 * Pauses the run loop while the modal file chooser is open and resumes it afterwards.
	 * needsPlayerViewRefreshing stays false because saving does not change the view. Cancelling
	 * the chooser or declining the overwrite question saves nothing.
	 */
	public void saveGame(PedAction pedAction) {
		boolean needsPlayerViewRefreshing = false;
		boolean paused = pauseBegin();

		final ConfigurableFileFilter filter = createFileFilter();
		JFileChooser fileChooser = createFileChooser(filter);

		int returnval = fileChooser.showSaveDialog(this);

		if (JFileChooser.APPROVE_OPTION == returnval) {
			// Since the extension as chosen by the user is overwritten by the FileFilter, we have to
			// make the extension usable to the user again.
			File file = filter.correctExtensionOfSelectedFile(fileChooser.getSelectedFile());
			if (isOutputFileValid(pedAction, file)) {
				// If said file exists and may be overwritten.
				gameFacadeProxy.saveGame(this, file);
			}
		}
		pauseEnd(paused, needsPlayerViewRefreshing);
	}

	/**
	 * Returns true at once for a new file. For an existing file the user is asked, and the answer
	 * in the overwrite dialog becomes the result.
	 */
	protected boolean isOutputFileValid(PedAction pedAction, File file) {
		boolean result = false;
		if (file.exists()) {
			JInfoDialog safetyQuestionDialog = new FileOverwriteSafetyQuestionDialog(this, pedAction, file);
			safetyQuestionDialog.enterDialog();
			result = safetyQuestionDialog.wasAcceptedDialogChanges();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * After a load, the view switches to the facade's current player and onGameChanged rebinds the
	 * orders and refreshes menus, zoom, locale and scrolling. Cancelling the chooser leaves the
	 * game and view untouched.
	 */
	public void loadGame() {
		boolean needsPlayerViewRefreshing = false;
		boolean paused = pauseBegin();

		JFileChooser fileChooser = createFileChooser(createFileFilter());
		int returnval = fileChooser.showOpenDialog(this);

		if (JFileChooser.APPROVE_OPTION == returnval) {
			File file = fileChooser.getSelectedFile();
			logger.info("You chose to load this file: " + file.getName());

			gameFacadeProxy.loadGame(this, file);
			setCurrentPlayerId(gameFacadeProxy.getCurrentPlayerId());
			onGameChanged();
		}
		pauseEnd(paused, needsPlayerViewRefreshing);
	}

	/**
	 * Shows a wait cursor while the chooser is built; the finally block restores the default
	 * cursor even if construction throws.
	 */
	private JFileChooser createFileChooser(final ConfigurableFileFilter filter) {
		JFileChooser result = null;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			result = new JFileChooser();
			result.setFileFilter(filter);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		return result;
	}

	/**
	 * Accepts only the saved-game extension; saveGame uses the same filter to correct the
	 * extension of the chosen file.
	 */
	private ConfigurableFileFilter createFileFilter() {
		final ConfigurableFileFilter filter = new ConfigurableFileFilter();
		filter.setAllowedExtensions(new String[] { GameFacade.SAVED_GAME_FILE_EXTENSION });
		filter.setDescription("Empire saved games (*.svg)");
		return filter;
	}

	/**
	 * Does nothing while no player is viewed. Otherwise each axis is handled separately from the
	 * facade's focus position and the map size: true centres exactly, false scrolls only as far as
	 * needed to keep the focus visible.
	 */
	public void centerScreen(boolean isCenterToTileCenter) {
		int playerId = getCurrentPlayerId();
		if (Player.ID_NONE != playerId) {
			PlayfieldPosition posTL = gameFacadeProxy.getPositionInFocus(playerId);
			PlayfieldDimension dim = gameFacadeProxy.getGameProperties().getSize();

			centerScrollbar(posTL, dim, 0, worldScrollPane.getHorizontalScrollBar(), isCenterToTileCenter);
			centerScrollbar(posTL, dim, 1, worldScrollPane.getVerticalScrollBar(), isCenterToTileCenter);
		}
	}

	/**
	 *
	 * @param posTL
	 *            Rectangle's top left position.
	 * @param size
	 * @param inDim
	 *            0 for the horizontal scrollbar, 1 for the vertical scrollbar.
	 * @param sb
	 *            The horizontal or vertical {@link JScrollBar}
	 * @param isCenterToTileCenter
	 *            True: centers on the position, false: scrolls only if the position left the visible area.
	 */
	private void centerScrollbar(
			PlayfieldPosition posTL, PlayfieldDimension size, int inDim, JScrollBar sb, boolean isCenterToTileCenter) {
		// max is the scroll range in pixels and relPos the focus position as a fraction of the
		// map. Example: x 25 on a map 100 wide, range 4000 and visible width 800 give relPos 0.25
		// and sh = 1000 - 400 = 600, the value that puts the focus in the middle.
		final int max = sb.getMaximum() - sb.getMinimum();
		float relPos = (float) posTL.get(inDim) / size.get(inDim);

		TopologyMode topMode = props.getTopologyMode();

		// Every topology mode takes the default branch, so all tilings share this calculation and
		// differ only in their tile dimensions.
		switch (topMode) {
		default:
			int sh = (int) (relPos * max) - sb.getVisibleAmount() / 2;

			PlayfieldTiling playfieldTiling = ZoomLevel.INSTANCES[zoomLevelIdx].getPlayfieldTiling(topMode);
			int newVal = Integer.MIN_VALUE;
			int spaceDim = playfieldTiling.getSpaceDimension(inDim);
			if (isCenterToTileCenter) {
				// Exact centring is clamped to the scroll range, so focus near a map edge scrolls
				// only as far as the bar allows.
				int bounded = MathUtil.bound(sh, 0, max);
				newVal = sb.getMinimum() + bounded;
			} else {
				// diff is the focus offset within the viewport minus a two-tile margin. Example:
				// visible 800, tile 40, oldPos 1000, focus pixel 1050: sh 650, diff = 650 - (1000
				// - 320) = -30, so the new value 970 puts the focus exactly 80 pixels, two tiles,
				// from the left edge.
				int oldPos = sb.getValue() - sb.getMinimum();
				int diff = sh - (oldPos - (sb.getVisibleAmount() / 2 - 2 * spaceDim));
				logger.trace("centerScrollbar " + (inDim == 0 ? "left" : "up") + ": " + sh + " - " + oldPos + "-" + (sb.getVisibleAmount() / 2) + " --> " + diff
						+ (diff < 0 ? "outbound" : "inbound"));
				if (diff < 0) {
					newVal = sb.getMinimum() + MathUtil.bound(oldPos + diff, 0, max);
				} else {
					// Mirror check for the right or bottom edge, adding the surrounding dimension
					// to the margin. A positive diff means the focus plus margin runs past the
					// visible end, and the bar moves forward by exactly diff.
					diff = sh - (oldPos + (sb.getVisibleAmount() / 2 - 2 * spaceDim - playfieldTiling.getSurroundingDimension(inDim)));
					logger.trace("centerScrollbar " + (inDim == 0 ? "right" : "down") + ": " + sh + " - " + oldPos + "+" + (sb.getVisibleAmount() / 2) + " --> "
							+ diff + (diff > 0 ? "outbound" : "inbound"));
					if (diff > 0) {
						newVal = sb.getMinimum() + MathUtil.bound(oldPos + diff, 0, max);
					}
				}
			}
			logger.trace("centerScrollbar(" + posTL.toString() + "," + size.toString() + "," + inDim + "," + isCenterToTileCenter + ") --> " + newVal + "("
					+ (newVal / (float) spaceDim) + ")");
			// Integer.MIN_VALUE marks "focus already inside the band", in which case the scroll
			// bar is left untouched.
			if (Integer.MIN_VALUE != newVal) {
				sb.setValue(newVal);
			}
		}
	}

	/**
	 * Shared by new game, load and exit. It rebinds the generic orders to the facade's game state
	 * and then refreshes enabled actions, the perspective list, zoom selection, locale, zoom, map
	 * size, map, menus, turn button, map mode, status bar and scroll position.
	 */
	private void onGameChanged() {
		SelectOrderAction[] orderActions = new SelectOrderAction[] {
				orderChangeProductionAction, orderDefineMovePathAction, orderSkipMoveAction,
				orderClearOrdersAction, orderClearAlertsAction, orderDisbandAction,
				orderSentryAction, orderLoadAction, orderUnloadAction, orderBuildAirbaseAction,
				orderRenameAction, orderHomeAction, orderExploreAction };
		GameState gameState = gameFacadeProxy.getGameState();
		for (SelectOrderAction orderAction : orderActions) {
			orderAction.order.setGameState(gameState);
		}
		updateAllActionsEnabled();
		updatePerspectivesSubmenuContent();
		updateZoomLevelSubmenuSelected();
		int playerId = getCurrentPlayerId();
		updateLocaleIndex(playerId);
		updateZoomLevel(playerId);
		notifyMapSizeChanged();
		notifyMapChanged();
		notifyOrderOptionsChanged();
		redrawTurnButton();
		notifyMapViewModeChanged(playerId);
		notifyStatusMessageChanged(playerId);
		centerScreen(true);
		this.repaint();
		// STOP clears every audio slot; once the game has exited, step() starts the title music
		// again with the counter reset to zero.
		handleTitleStateTransition(TitleStateTransition.STOP);
	}

	/**
	 * allActions comes from the base class; only PedActions know how to recompute their enabled
	 * state.
	 */
	private void updateAllActionsEnabled() {
		for (Action action : allActions) {
			if (action instanceof PedAction) {
				((PedAction) action).updateEnabled();
			}
		}
	}

	/**
	 * Old perspective actions are removed from allActions first so they stop receiving updates.
	 * Index 0 (world) is always defined; indices 1 to 6 map to player slots 0 to 5 and are kept
	 * only if that slot holds a player. The rebuilt buttons share a new group.
	 */
	private void updatePerspectivesSubmenuContent() {
		for (ViewPerspectiveAction vpa : viewPerspectiveActions) {
			allActions.remove(vpa);
		}
		perspectivesSubmenu.removeAll();
		List<ViewPerspectiveAction> vpas = new LinkedList<>();
		ButtonGroup bg = new ButtonGroup();
		for (int i = 0; i < 7; i++) {
			ViewPerspectiveAction vpa = new ViewPerspectiveAction(i, bg);
			if (vpa.isToBeDefined()) {
				vpa.updateEnabled();
				vpas.add(vpa);
			}
		}
		viewPerspectiveActions = vpas.toArray(new ViewPerspectiveAction[vpas.size()]);
		for (ViewPerspectiveAction vpa : viewPerspectiveActions) {
			perspectivesSubmenu.add(vpa.button);
			putValues(vpa);
			allActions.add(vpa);
		}
		updatePerspectiveSubmenuSelected();
	}

	/**
	 * Pauses the run loop while the wizard is open. A tutorial passes null properties with the
	 * default tutorial level; otherwise the wizard's fields become props. A FAILED result shows an
	 * info dialog and leaves the view as it was; success clears target mode, adopts the facade's
	 * player and refreshes everything.
	 */
	@Override
	public void startNewGame() {
		boolean needsPlayerViewRefreshing = false;
		boolean paused = pauseBegin();
		Messages messages = getMessages();

		final NewGameSelectionWizard newGameSelectionDialog =
				new NewGameSelectionWizard(this, messages.getText("GamePropertiesWindow.Title"), true);
		newGameSelectionDialog.enterDialog();

		logger.debug("New game selection dialog " + (newGameSelectionDialog.wasAcceptedDialogChanges() ? "OK" : "Cancel"));
		int createResult = 0;
		if (newGameSelectionDialog.wasAcceptedDialogChanges()) {
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// The new game starts in the locale that is active while no player is viewed.
				int localeIdx = globalLocaleIndex;
				if (newGameSelectionDialog.isTutorial()) {
					createResult = gameFacadeProxy.createGame(this, localeIdx, null, GameFacade.TUTORIAL_LEVEL_DEFAULT);
				} else {
					newGameSelectionDialog.readUIFieldsIntoProperties();
					props = newGameSelectionDialog.getModel();
					createResult = gameFacadeProxy.createGame(this, localeIdx, props, GameFacade.TUTORIAL_LEVEL_NONE);
				}
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}

			boolean newWorldCreated = GameFacade.FAILED != createResult;
			setCursor(Cursor.getDefaultCursor());
			if (newWorldCreated) {
				targetSelectionOrder = null;
				setCurrentPlayerId(gameFacadeProxy.getCurrentPlayerId());
				onGameChanged();
				needsPlayerViewRefreshing = true;
			} else {
				new JInfoDialog(this,
						messages.getString("GamePropertiesWindow.UnableToCreateWorld.Title"),
						messages.getString("GamePropertiesWindow.UnableToCreateWorld.Text"),
						JOptionPane.OK_OPTION).setVisible(true);
			}
		}
		pauseEnd(paused, needsPlayerViewRefreshing);
	}

	public int getZoomLevel() {
		return zoomLevelIdx;
	}

	/**
	 * Copies the player's stored zoom into zoomLevelIdx and rescales the scroll pane. The
	 * recentring is only flagged; step() performs it later on the event thread.
	 */
	private void updateZoomLevel(int playerId) {
		if (Player.ID_NONE != playerId) {
			GameViewProperties gvProperties = gameFacadeProxy.getGameViewProperties(playerId);
			zoomLevelIdx = gvProperties.getZoomLevel();
			notifyMapSizeChanged();
			notifyMapChanged();
			hasToCenterScreen = true;
		}
	}

	/**
	 * Stores the level in the player's view properties and reloads it from there, so the facade
	 * holds the single stored value. With no viewed player nothing changes, which makes the
	 * constructor's call a no-op.
	 */
	private void setZoomLevel(int newLevel) {
		int playerId = getCurrentPlayerId();
		if (Player.ID_NONE != playerId) {
			gameFacadeProxy.setZoomLevel(playerId, newLevel);
			updateZoomLevel(playerId);
		}
	}

	@Override
	public void changeZoomLevel(int levelChange) {
		int playerId = getCurrentPlayerId();
		if (Player.ID_NONE != playerId) {
			GameViewProperties gvProperties = gameFacadeProxy.getGameViewProperties(playerId);
			int zoomLevel = MathUtil.bound(gvProperties.getZoomLevel() + levelChange, 0, ZoomLevel.INSTANCES.length - 1);
			gameFacadeProxy.setZoomLevel(playerId, zoomLevel);
			updateZoomLevel(playerId);
			updateZoomLevelSubmenuSelected();
		}
	}

	/**
	 * Looks up the locale by index in the messages' available locales, taken from the player's
	 * view properties or from globalLocaleIndex. It calls switchLocaleReally rather than
	 * switchLocale, which writes the index back and calls this method, so the two would recurse
	 * without end.
	 */
	private void updateLocaleIndex(int playerId) {
		int localeIndex;
		if (Player.ID_NONE != playerId) {
			GameViewProperties gvProperties = gameFacadeProxy.getGameViewProperties(playerId);
			localeIndex = gvProperties.getLocaleIndex();
			Messages messages = getMessages();
			Locale locale = messages.getAvailableLocales()[localeIndex];
			switchLocaleReally(locale);
			logger.trace("updateLocaleIndex(" + playerId + ") --> localeIndex " + localeIndex);
			onOrderOptionsChanged();
			notifyStatusMessageChanged(playerId);
		} else {
			localeIndex = globalLocaleIndex;
			Messages messages = getMessages();
			Locale locale = messages.getAvailableLocales()[localeIndex];
			switchLocaleReally(locale);
			logger.trace("updateLocaleIndex(" + playerId + ") --> localeIndex " + localeIndex);
		}
	}

	/**
	 * Builds the File, View, Run and Help menus in that order; the extra indentation inside marks
	 * sub-items only. zoomLevelButtons is filled by action index so updateZoomLevelSubmenuSelected
	 * can address the buttons by level.
	 */
	private JMenuBar createMenuBar() {
		JMenuBar menuBar = createJMenuBar();
		//-- create menu 'File'
		JMenu menu = createJMenu("Menu.File");
		createActionItem(menu, startNewGameAction);
		createActionItem(menu, loadGameAction);
		createActionItem(menu, saveGameAction);
		createActionItem(menu, resignPlayerAction);
		createActionItem(menu, exitGameAction);
		menu.addSeparator();
		menu.add(createLocalesMenu());
		menu.add(createLAFMenu());
		menu.addSeparator();
		createActionItem(menu, soundOnOffAction);
		menu.addSeparator();
		createActionItem(menu, quitAction);
		menuBar.add(menu);

		//-- create menu 'View' with general GUI view and detail display actions
		JMenu menu2 = createJMenu("Menu.View");

			PedJMenu subMenu = createJMenu("Menu.ViewZoomLevel", ResourceFinder.Folder.COMMON);
			ButtonGroup bg = new ButtonGroup(); // For zoom level
			for (ViewZoomLevelAction vzla : viewZoomLevelActions) {
				zoomLevelButtons[vzla.index] = createRadioButtonActionItem(subMenu, vzla, bg);
			}
			// Actions for player perspectives
			this.perspectivesSubmenu = createJMenu("Menu.ViewPerspective", ResourceFinder.Folder.APP);
			updatePerspectivesSubmenuContent();

		createActionItem(menu2, viewCenterAction);
		menu2.add(subMenu);
		menu2.add(perspectivesSubmenu);
		menu2.addSeparator();

		// Actions for map view modes
		for (ViewMapViewModeAction vmvma : viewMapViewModeActions) {
			menu2.add(vmvma.button);
		}

		menu2.addSeparator();

		createActionItem(menu2, viewContextMenuAction);
		createActionItem(menu2, viewStatusReportAction);
		createActionItem(menu2, viewLogReportAction);
		createActionItem(menu2, viewGamePropertiesAction);
		createActionItem(menu2, viewPlayerPropertiesAction);
		menuBar.add(menu2);

		//-- create menu 'Run' with both,production and navigation actions
		JMenu menu5 = createJMenu("Menu.Run");

		createActionItem(menu5, orderChangeProductionAction);
		createActionItem(menu5, orderDefineMovePathAction);
		menu5.addSeparator();
			createActionItem(menu5, orderGoToTargetAction);
			createActionItem(menu5, orderEscortTargetAction);
			createActionItem(menu5, orderHomeAction);
			createActionItem(menu5, orderExploreAction);
			createActionItem(menu5, orderSentryAction);
			createActionItem(menu5, orderLoadAction);
			createActionItem(menu5, orderUnloadAction);
			createActionItem(menu5, orderBuildAirbaseAction);
			createActionItem(menu5, orderClearOrdersAction);
			createActionItem(menu5, orderClearAlertsAction);
			createActionItem(menu5, orderDisbandAction);
			createActionItem(menu5, orderRenameAction);
		menu5.addSeparator();

		createActionItem(menu5, nextCommandableAction);
		createActionItem(menu5, orderSkipMoveAction);

		menu5.addSeparator();

		createActionItem(menu5, finishTurnAction);
		menuBar.add(menu5);

		//-- 'Help'
		PedJMenu helpMenu = createJMenu("Menu.Help");
		createActionItem(helpMenu, helpAction);
		createActionItem(helpMenu, aboutAction);
		menuBar.add(helpMenu);
		try {
			// setHelpMenu() is not implemented by all Swing versions
			menuBar.setHelpMenu(helpMenu);
		} catch (Throwable t) {/**/}
		// Selects the radio button of the current zoom level as soon as the buttons exist.
		updateZoomLevelSubmenuSelected();
		return menuBar;
	}

	/**
	 * When the facade returns no view properties, the level stays -1, which matches no index and
	 * deselects every zoom button.
	 */
	private void updateZoomLevelSubmenuSelected() {
		GameViewProperties gvProperties = gameFacadeProxy.getGameViewProperties(getCurrentPlayerId());
		int zoomLevel = -1;
		if (null != gvProperties) {
			zoomLevel = gvProperties.getZoomLevel();
		}
		for (int i = 0; i < zoomLevelButtons.length; i++) {
			zoomLevelButtons[i].setSelected(i == zoomLevel);
		}
	}

	public GameFacade getGameFacade() {
		return gameFacadeProxy.getGameFacade();
	}

	public GameFacadeProxy getGameFacadeProxy() {
		return gameFacadeProxy;
	}

	boolean isGameRunning() {
		return gameFacadeProxy.isGameRunning();
	}

	/**
	 * Refreshes the cache from the facade whenever it has properties; otherwise the last cached
	 * props are returned, such as the constructor's defaults or the new-game model.
	 */
	GameProperties getGameProperties() {
		GameProperties gp = gameFacadeProxy.getGameProperties();
		if (null != gp) {
			props = gp.clone();
		}
		return props;
	}

	@Override
	public void switchLocale(Locale locale) {
		super.switchLocale(locale);
		Messages messages = getMessages();
		Locale currentLocale = messages.getCurrentLocale();
		int localeIndex = CollectionUtil.indexOf(messages.getAvailableLocales(), currentLocale);
		int playerId = getCurrentPlayerId();
		if (Player.ID_NONE != playerId) {
			gameFacadeProxy.setLocaleIndex(playerId, localeIndex);
		} else {
			globalLocaleIndex = localeIndex;
		}
		updateLocaleIndex(playerId);
		redrawTurnButton();
		repaint();
	}

	/**
	 * Applies a locale without storing it anywhere. The bindings are rebuilt because each input
	 * reads its keystroke text from the messages. The last argument is the direction bit set:
	 * right 8, up 1, up-right 9 and so on.
	 */
	public void switchLocaleReally(Locale locale) {
		super.switchLocale(locale);
		Messages messages = getMessages();
		userGameActionInputs = new UserGameActionInput[] {
				new UserGameActionInput(messages, "Game.Player0L.KeyStroke", KeyEvent.VK_NUMPAD4, 0, 4),
				new UserGameActionInput(messages, "Game.Player0R.KeyStroke", KeyEvent.VK_NUMPAD6, 0, 8),
				new UserGameActionInput(messages, "Game.Player0U.KeyStroke", KeyEvent.VK_NUMPAD8, 0, 1),
				new UserGameActionInput(messages, "Game.Player0D.KeyStroke", KeyEvent.VK_NUMPAD2, 0, 2),
				new UserGameActionInput(messages, "Game.Player0UL.KeyStroke", KeyEvent.VK_NUMPAD7, 0, 5),
				new UserGameActionInput(messages, "Game.Player0UR.KeyStroke", KeyEvent.VK_NUMPAD9, 0, 9),
				new UserGameActionInput(messages, "Game.Player0DL.KeyStroke", KeyEvent.VK_NUMPAD1, 0, 6),
				new UserGameActionInput(messages, "Game.Player0DR.KeyStroke", KeyEvent.VK_NUMPAD3, 0, 10),
		};
		repaint();
	}

	/**
	 * Ignored unless the facade accepts input for the viewed player. The finish-turn bit is
	 * handled first. Direction bits then either move or attack with the focused unit (normal map
	 * mode) or move the focus position (other map modes).
	 */
	private void suggestUserGameAction(int playerAction) {
		logger.trace("User game action " + playerAction);
		int playerId = getCurrentPlayerId();
		if (gameFacadeProxy.isAcceptingUserInput(playerId)) {
			if (ACTION_MASK_FINISH_TURN == playerAction && gameFacadeProxy.isFinishTurnEnabled(playerId)) {
				onActionFinishTurn(true);
			}
			if (gameFacadeProxy.getMapViewMode(playerId) == MapViewMode.NORMAL) {
				if (0 != (0xf & playerAction)) {
					Commandable cmdl = gameFacadeProxy.getVisibleCommandableInFocus(playerId);
					if (null != cmdl) {
						if (cmdl instanceof Unit) {
							Unit u = (Unit) cmdl;
							PlayfieldPosition from = u.getPosition();
							GameProperties gp = gameFacadeProxy.getGameProperties();
							DigitalJoystickDirection dirUser = DigitalJoystickDirection.getDirection(playerAction);
							// Converts the key direction for the map topology at the unit's
							// position; null means the topology has no such direction, and the key
							// press then does nothing.
							DigitalJoystickDirection dirConverted = gp.translateUserInputDirection(gp.getTopologyMode(), from, dirUser);
							if (null != dirConverted) {
								// The neighbouring tile in that direction, wrapped at the map
								// border; the facade chooses between a move order and an attack
								// order for it.
								PlayfieldPosition target = gp.wrap(from, dirConverted);
								Order orderO = gameFacadeProxy.getMoveOrAttackOrder(u, target);
								// Keyboard moves go through the same sense check and safety
								// question as orders picked from a menu.
								onActionSelect(playerId, orderO);
							}
						}
					}
				}
			} else {
				if (0 != (0xf & playerAction)) {
					DigitalJoystickDirection dir = DigitalJoystickDirection.getDirection(playerAction);
					if (null != dir) {
						gameFacadeProxy.setPositionInFocus(playerId, dir);
					}
				}
			}
		} else {
			logger.debug("Ignored user action during animation.");
		}
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		try {
			logger.trace("Key pressed: " + KeyEvent.getKeyText(e.getKeyCode()));
			for (UserGameActionInput ugai : userGameActionInputs) {
				if (e.getKeyCode() == ugai.keyCode) {
					suggestUserGameAction(ugai.playerAction);
					break; // out of for loop
				}
			}
		} catch (Throwable t) {
			logger.errorWithStackTrace("This should never happen!", t);
		}
	}

	@Override
	public void buildHelpDocument(TextDocumentBuilder tdb) {
		Messages messages = getMessages();
		tdb.setInventoryMaxDepth(4);
		tdb.setTitle(getMessages().getString("HelpWindow.Title"));
		tdb.setHeading("Help");
		tdb.beginDocument();

		tdb.addContentPart(2, "Help.Introduction");

		// The dialog is created only so its property elements can be listed in the help; it is
		// never shown.
		NewGameSelectionDialog expositionDummyDialog = new NewGameSelectionDialog(this, false);
		buildPropertyDescriptions(tdb, expositionDummyDialog);

		buildPropertyDescriptions(tdb, 3, "GameProperties.Players", expositionDummyDialog.getTableProperties(), true);

		buildMenuDescriptions(tdb, getJMenuBar());

		buildInputDescriptions(tdb, userGameActionInputs, false);

		tdb.addContentPart(2, "Help.Fields");
		for (FieldTemplate field : Templates.instance().allGameMapFieldTemplates) {
			tdb.addContentPart(3, field.messageKeyPrefix, true, messages.getText(field.messageKeyPrefix),
					field.imageResourceName
					);
		}
		// Row order of the unit tables. The values built for each complexity further down must
		// follow the same order, and NAs must have the same length, twelve.
		String[] cmdlStatAttribs = new String[] {
				"Game.Unit.Type",
				"Game.Unit.TurnsToProduce",
				"Game.Unit.SightingRange",
				"Game.Unit.Cargo",
				"Game.Unit.MovesPerTurn",
				"Game.Unit.MovingRange",
				"Game.Unit.CanMoveOver",
				"Game.Unit.MaximumDamage",
				"Game.Unit.CanCoastalAttack",
				"Game.Unit.AttackStrength",
				"Game.Unit.DefenseStrength",
				"Game.Unit.ShotDamage",
		};
		// Empty array passed to toArray so the column lists become typed arrays.
		final TextFormatter.ColumnInfo[] CI_TEMPLATE = new TextFormatter.ColumnInfo[0];
		List<TextFormatter.ColumnInfo> propertiesTableColumns = new ArrayList<>(cmdlStatAttribs.length);
		for (String cmdlStatAttrib : cmdlStatAttribs) {
			propertiesTableColumns.add(new TextFormatter.ColumnInfo(10, TextFormatter.ALIGN_LEFT, messages, cmdlStatAttrib, true));
		}

		// One label column plus one column per rules complexity.
		List<TextFormatter.ColumnInfo> cmdlTableColumns = new ArrayList<>(1 + RulesComplexity.values().length);
		cmdlTableColumns.add(new TextFormatter.ColumnInfo(40, TextFormatter.ALIGN_LEFT, ""));
		for (RulesComplexity rc : RulesComplexity.values()) {
			cmdlTableColumns.add(new TextFormatter.ColumnInfo(25, TextFormatter.ALIGN_CENTER,
					messages, "GameProperties.RulesComplexity." + rc.name(), true));
		}
		TextFormatter.TableInfo ti = new TextFormatter.TableInfo(
				tdb, true, true,
				TextFormatter.htmlAttribute("class", "unit"),
				cmdlTableColumns.toArray(CI_TEMPLATE)
				);

		buildPropertyDescriptions(tdb, 2, "Help.Units", cmdlStatAttribs, true);
		// Units are listed as they exist under ADVANCED rules; each table still shows every
		// complexity.
		List<CommandableTemplate> unitTemplates = CommandableTemplate.allUnitsToShowStatsFor(RulesComplexity.ADVANCED);
		String NA = messages.getText("Game.NotApplicable");
		// Twelve not-applicable entries, one per attribute row. This array instance marks a
		// complexity in which the unit is absent and is detected by identity in the table loop.
		String[] NAs = new String[] {
				NA, NA, NA, NA, NA, NA, NA, NA, NA, NA, NA, NA
		};
		for (CommandableTemplate ft : unitTemplates) {
			tdb.addContentPart(3, ft.messageKeyPrefix, true, messages.getText(ft.messageKeyPrefix),
					ft.imageResourceName
					);
			// Indexed first by complexity ordinal (table column) and then by attribute (table
			// row).
			Object[][] cmdlStat = new Object[RulesComplexity.values().length][];
			for (RulesComplexity rc : RulesComplexity.values()) {
				int hitsTillDeath = ft.getHitsTillDeath(rc);
				// Zero hits till death marks a unit without stats under this complexity, so its
				// whole column becomes the NAs marker.
				if (0 == hitsTillDeath) {
					cmdlStat[rc.ordinal()] = NAs;
				} else {
					int stepsTillDeath = ft.getStepsTillDeath(rc);
					int range = ft.getSightingRange(rc, MilitaryBranch.LAND_UNIT);
					int range2 = ft.getSightingRange(rc, MilitaryBranch.AIR_UNIT);
					int movesPerTurn = ft.getMaximumStepsPerTurn(rc);
					Object cell_SightingRange;
					// A sighting range of zero or less prints as not applicable. Equal land and
					// air ranges print one number; different ones print "land (air)", for example
					// "3 (5)".
					if (0 < range) {
						if (range == range2) {
							cell_SightingRange = new I18NStringWithFillIns(
									"Game.Unit.SightingRange.Standard.Text", "%0",
									new String[] { Integer.toString(range) });
						} else {
							cell_SightingRange = new I18NStringWithFillIns(
									"Game.Unit.SightingRange.Complex.Text", "%0 (%1)",
									new String[] { Integer.toString(range), Integer.toString(range2) });
						}
					} else {
						cell_SightingRange = messages.getText("Game.NotApplicable");
					}
					// Values for one complexity, in the same order as cmdlStatAttribs. Steps till
					// death of 1000 or more print as not applicable, coastal attack applies only
					// to sea units, and attack is shown only for units with moves per turn.
					cmdlStat[rc.ordinal()] = new Object[] {
							tdb.htmlTextWithImg(messages.getText(ft.militaryBranch.messageKey), ft.militaryBranch.messageKey + ".png"),
							Integer.toString(ft.turnsToProduce),
							cell_SightingRange,
							messages.getText(ft.getCargoString(tdb, rc)),
							Integer.toString(movesPerTurn),
							stepsTillDeath < 1000
							? Integer.toString(stepsTillDeath) : messages.getText("Game.NotApplicable"),
							messages.getText(ft.canMoveOver ? "Game.Yes" : "Game.No"),
							Integer.toString(hitsTillDeath),
							messages.getText(ft.militaryBranch == MilitaryBranch.SEA_UNIT
									? ft.canCoastalAttack(rc) ? "Game.Yes" : "Game.No" : "Game.NotApplicable"
									),
							0 < movesPerTurn ? Integer.toString(ft.attack) : messages.getText("Game.NotApplicable"),
							Integer.toString(ft.defense),
							Integer.toString(ft.shotDamage),
					};
				}
			}
			tdb.beginTable(null, ti);
			// Every column array has twelve entries, whether it is NAs or real values, so column 0
			// gives the row count.
			for (int rowIdx = 0; rowIdx < cmdlStat[0].length; rowIdx++) {
				List<TextFormatter.TableCellInfo> rowCells = new ArrayList<>(cmdlStat.length + 1);
				rowCells.add(new TextFormatter.TableCellInfo(new I18NStringWithFillIns(cmdlStatAttribs[rowIdx], null, null), "row", -1, 1, 1));
				// Equal adjacent cells in a row merge into one cell. Example: values "3", "3", "5"
				// across three complexities give one cell spanning two columns, the loop skips the
				// second, and "5" gets its own cell.
				for (int colIdx = 0; colIdx < cmdlStat.length; colIdx++) {
					int colSpan = 1;
					int rowSpan;
					// Identity against NAs marks the unavailable column. Only row 0 emits its
					// cell, and it spans all rows.
					if (cmdlStat[colIdx] == NAs) {
						if (0 < rowIdx) {
							rowSpan = 0;
						} else {
							rowSpan = NAs.length;
						}
					} else {
						rowSpan = 1;
						for (int idx = colIdx + 1; idx < cmdlStat.length; idx++) {
							// Counts the adjacent later columns equal to this one, which the skip
							// below passes over.
							if (cmdlStat[colIdx][rowIdx].equals(cmdlStat[idx][rowIdx])) {
								colSpan++;
							} else {
								break;
							}
						}
					}
					// A row span of 0 marks the rows that the not-applicable cell from row 0
					// already covers, so no cell is emitted for them.
					if (0 < rowSpan) {
						rowCells.add(new TextFormatter.TableCellInfo(messages.getString(null, "%0", new Object[] {cmdlStat[colIdx][rowIdx]}),
								null, -1, colSpan, rowSpan));
					}
					if (1 < colSpan) {
						colIdx += colSpan - 1;
					}
				}
				tdb.addTableRow(rowCells);
			}
			tdb.endTable();
		}

		// Uses Player.ID_NONE because the dialog serves only to list the view property
		// descriptions.
		GameViewPropertiesDialog expositionViewPropertiesDialog = new GameViewPropertiesDialog(this, Player.ID_NONE);
		buildPropertyDescriptions(tdb, 2, "GameViewProperties", expositionViewPropertiesDialog.getAllPropertyElements(), true);

		tdb.endDocument();
	}

	@Override
	protected void buildKeyboardActionsDescription(TextDocumentBuilder tdb, UserGameActionInput[] uais, boolean addPlayerIdColums) {
		if (null != uais) {
			final Messages messages = getMessages();
			tdb.addContentPart(3, "Help.KeyboardActions");
			List<TextFormatter.ColumnInfo> keyboardActionsTableColumns = new ArrayList<>();
			if (addPlayerIdColums) {
				keyboardActionsTableColumns.add(new TextFormatter.ColumnInfo(10, TextFormatter.ALIGN_RIGHT, messages, "Game.Player"));
			}
			keyboardActionsTableColumns.add(new TextFormatter.ColumnInfo(40, TextFormatter.ALIGN_LEFT, messages, "Game.PlayerAction"));
			keyboardActionsTableColumns.add(new TextFormatter.ColumnInfo(20, TextFormatter.ALIGN_LEFT, messages, "Game.KeyStroke"));
			final String propertyLabelPrefix = "GameProperties.MapTopologyMode.";
			for (final TopologyMode tm : TOPOLOGY_MODES) {
				keyboardActionsTableColumns.add(new TextFormatter.ColumnInfo(10, TextFormatter.ALIGN_CENTER, messages, propertyLabelPrefix + tm.name()));
			}
			TextFormatter.TableInfo ti;
			ti = new TextFormatter.TableInfo(
					tdb, true, true,
					TextFormatter.htmlAttribute("class",
							"keyboardActions inv"),
							keyboardActionsTableColumns.toArray(CI_TEMPLATE));

			tdb.beginTable("keys", ti);
			GameProperties gp = new GameProperties();
			for (UserGameActionInput uai : uais) {
				List<TextFormatter.TableCellInfo> rowCells = new ArrayList<>(3);
				if (addPlayerIdColums) {
					// Player numbers are shown counting from 1.
					rowCells.add(new TextFormatter.TableCellInfo(Integer.toString(uai.playerIdx + 1)));
				}
				rowCells.add(new TextFormatter.TableCellInfo(getKeyboardActionDescriptionText(uai)));
				rowCells.add(new TextFormatter.TableCellInfo(uai.keyCodeString));
				for (final TopologyMode tm : TOPOLOGY_MODES) {
					gp.setTopologyMode(tm);
					PlayfieldPosition from = new PlayfieldPosition();
					DigitalJoystickDirection dirOrg = DigitalJoystickDirection.getDirection(uai.playerAction);
					String isUIActionPossible = null == gp.translateUserInputDirection(tm, from, dirOrg) ? "&nbsp;" : "x";
					rowCells.add(new TextFormatter.TableCellInfo(isUIActionPossible));
				}
				tdb.addTableRow(rowCells);
			}
			tdb.endTable();
		}
	}

	@Override
	protected String getKeyboardActionDescriptionText(UserGameActionInput uai) {
		DigitalJoystickDirection direction = DigitalJoystickDirection.getDirection(uai.playerAction);
		return getMessages().getString(direction.key);
	}

	@Override
	public void showAboutBox() {
		Messages messages = getMessages();
		final TextDocumentBuilder tdb = new TextDocumentBuilder(messages);
		tdb.setTextDocumentType(TextDocumentType.HTML401_TRANSITIONAL);
		tdb.setEmbedded(false);
		tdb.setInventoryMaxDepth(0);
		tdb.setTitle(messages.getApplicationName(Messages.I18NedOrNot.I18N));
		tdb.beginDocument();
		tdb.add(messages.getApplicationCopyrightMessage());
		tdb.addContentPart(2, "Help.VersionHistory");
		tdb.addContentPart(2, "Help.KnownProblems");
		tdb.endDocument();
		new HtmlPaneDialog(this,
				tdb.getTitle(),
				tdb.result()
				).enterDialog();
	}

	@Override
	public FinishableThread createRunThread() {
		GameThread gameThread = new GameThread(this);
		Logger threadLogger = Logger.getLogger(gameThread.getClass());
		threadLogger.setToShowThread(true);
		gameThread.setLogger(threadLogger);
		return gameThread;
	}

	@Override
	protected void pauseOrResume(boolean startOrResume) {
		pauseOrResumeRun(startOrResume);
	}

	@Override
	public synchronized void step() {
		int playerId = getCurrentPlayerId();
		if (isGameRunning()) {
			if (blinkingState.step(PST)) {
				onFocusBlinking();
			}

			gameFacadeProxy.stepIfNot(playerId, PST);
			logger.trace("after stepIfNot: playerId=" + playerId + ", state is " + isGameRunning());
			if (Player.ID_NONE != playerId && !isGetReady() && !isUnitLocked()) {
				boolean playerStepped = gameFacadeProxy.step(playerId, PST);
				logger.trace("after step: playerId=" + playerId + ", state is " + isGameRunning());
				if (playerStepped) {
					// Records the player and turn that result from this step; setCurrentPlayerId
					// is not used here, so this update skips its human-player check.
					currentPlayerInfo.setPlayerAndTurn(gameFacadeProxy.getCurrentPlayerId(), gameFacadeProxy.getTurn());
				}
			}

			redrawTurnButton();

			if (hasToRepaintMap) {
				hasToRepaintMap = false;
				logger.trace("Repaint!");
				// Swing allows repaint from any thread, so unlike the two flags below it needs no
				// invokeLater.
				repaint();
			}
			if (hasToCenterScreen) {
				hasToCenterScreen = false;
				// On the event thread, as below: setting a scroll bar takes the AWT tree lock.
				SwingUtilities.invokeLater(() -> centerScreen(true));
			}

			if (hasToChangeOrderOptions) {
				hasToChangeOrderOptions = false;
				// On the event thread: enabling a menu item takes the AWT tree lock, which the event
				// thread may hold while it waits for this window's lock (Frame.getState).
				SwingUtilities.invokeLater(this::onOrderOptionsChanged);
			}

			if (!wasInitialized) {
				logger.trace("step(): calling notifyCommandableInFocusChanged");
				notifyCommandableInFocusChanged(getCurrentPlayerId());
				wasInitialized = true;
			}

			// The flag is cleared only once the facade returns sound data, even data without a
			// file name. While the facade returns null the check repeats on every step.
			if (Player.ID_NONE != getCurrentPlayerId()
					&& isCommandableInFocusPossiblyToPlayPromptSound) {
				GameFacade.SoundToPlayData stp = gameFacadeProxy.getSoundToPlay(getCurrentPlayerId());
				if (null != stp) {
					String soundToPlay = stp.filename;
					if (null != soundToPlay) {
						playSound(soundToPlay);
					}
					isCommandableInFocusPossiblyToPlayPromptSound = false;
				}
			}
		} else {
			playTitleMusic(step);
		}
		step++;
	}

	@Override
	public long getSleepDelay() {
		if (isGameRunning()) {
			return PST.msPerStep;
		}
		return 100;
	}

	/**
	 * Win or loss is announced before the turn ends, and the game is autosaved each time. When
	 * finishTurn returns false the game is exited without a question. byUser does not change the
	 * flow.
	 */
	private void onActionFinishTurn(boolean byUser) {
		try {
			int playerId = getCurrentPlayerId();
			if (gameFacadeProxy.isPlayerAlive(playerId)) {
				if (gameFacadeProxy.isPlayerWinner(playerId)) {
					notifyGameEndedForPlayer(playerId, /*won*/true);
				}
			} else {
				notifyGameEndedForPlayer(playerId, /*won*/false);
			}

			gameFacadeProxy.autoSaveGame();
			if (false == gameFacadeProxy.finishTurn(playerId)) {
				exitGameWithoutAsking();
			}
		} catch (IllegalStateException ise) {
			// ignored
		}
	}

	/**
	 * Moves focus to the next commandable and flags the map and menus; the facade's own
	 * notifications then handle sounds and scrolling.
	 */
	public void onActionNext() {
		int playerId = getCurrentPlayerId();
		gameFacadeProxy.nextCommandable(playerId);
		notifyMapChanged();
		notifyOrderOptionsChanged();
	}

	/**
	 * Used by popup items that set focus on a commandable.
	 */
	public void onActionSelect(Commandable cmdl) {
		logger.trace("onActionSelect: " + getMessages().getString(cmdl.getName()));
		int playerId = getCurrentPlayerId();
		gameFacadeProxy.nextCommandable(playerId, cmdl);
	}

	/**
	 * Orders that make no sense to the facade are dropped silently. An order with a safety
	 * question is set only after the user accepts the dialog.
	 */
	private void onActionSelect(int playerId, Order orderO) {
		if (gameFacadeProxy.onActionSelectOrderMakesSense(playerId, orderO)) {
			String safetyQuestion = orderO.getSafetyQuestion();
			boolean isSafetyConsentGiven = true;
			if (null != safetyQuestion) {
				OrderSafetyQuestionDialog safetyQuestionDialog = new OrderSafetyQuestionDialog(this, orderO);
				safetyQuestionDialog.enterDialog();
				isSafetyConsentGiven = safetyQuestionDialog.wasAcceptedDialogChanges();
			}
			if (isSafetyConsentGiven) {
				logger.debug("Command set");
				gameFacadeProxy.setOrder(playerId, orderO);
			}
		}
	}

	/**
	 * The next click on the map is taken as this order's target by actionTargetSelectionAtPosition
	 * instead of opening the popup.
	 */
	public void onActionSelectTargetMode(OrderTemplate action) {
		logger.trace("onActionSelectTargetMode " + action.messageKeyPrefix);
		setTargetSelectionOrder(action);
	}

	/**
	 * Entry point for map clicks. Clicks are ignored while busy or outside the map; an active
	 * target selection mode takes priority over the popup.
	 */
	public void actionAtPosition(PlayfieldPosition mapPos) {
		int playerId = getCurrentPlayerId();
		if (!isBusy()) {
			GameProperties gp = gameFacadeProxy.getGameProperties();
			if (null != gp && gp.isWithin(mapPos)) {
				OrderTemplate targetSelectionOrder = getTargetSelectionOrder();
				if (null != targetSelectionOrder) {
					actionTargetSelectionAtPosition(playerId, targetSelectionOrder, mapPos);
				} else {
					actionAtPosition(playerId, mapPos);
				}
			}
		}
	}

	/**
	 * Moves focus to the clicked tile and builds a popup of orders, titled by the field or
	 * commandable, followed by focus targets. Mnemonics go on the focus items and keep counting
	 * after the orders: with 2 orders, the first commandable gets '3'. With neither orders nor
	 * commandables, only the status bar describes the tile.
	 */
	private void actionAtPosition(int playerId, PlayfieldPosition pos) {
		logger.trace("actionAtPosition " + playerId + pos.toString());
		final Messages messages = getMessages();
		gameFacadeProxy.setPositionInFocus(playerId, pos);
		GameFacade.UserMapTileContextOptions mtco = gameFacadeProxy.collectMapTileContextOptions(playerId, pos);
		List<Order> orders = mtco.orders;
		List<Commandable> commandables = mtco.commandables;
		final boolean hasOrders = !orders.isEmpty();
		if (hasOrders || !commandables.isEmpty()) {
			boolean isOrderSectionShown = false;
			final JPopupMenu orderMenu = new JPopupMenu();
			int itemNumber = 0;
			if (hasOrders) {
				Tileable fieldOrCmdl = gameFacadeProxy.getOrderOptionsObject(playerId, pos);
				isOrderSectionShown = true;
				gameFacadeProxy.setStatusMessageToToolTip(playerId, fieldOrCmdl);
				String text = getMessages().getString(fieldOrCmdl.getName()) + ":";
				JMenuItem title = new JMenuItem(text);
				title.setEnabled(false);
				title.setIcon(createImageIcon(playerId, fieldOrCmdl));
				orderMenu.add(title);
				for (Order o : orders) {
					JMenuItem mi = new JMenuItem(new SelectOrderAction(o));
					orderMenu.add(mi);
					itemNumber++;
				}
			}
			if (!commandables.isEmpty()) {
				if (0 < itemNumber) {
					orderMenu.addSeparator();
				}
				JMenuItem title = new JMenuItem(messages.getText("Action.SetFocusOn"));
				title.setEnabled(false);
				orderMenu.add(title);
				for (Commandable cmdl : commandables) {
					JMenuItem mi = new JMenuItem(new SelectCommandableAction(cmdl));
					mi.setMnemonic('1' + itemNumber);
					mi.setIcon(createImageIcon(playerId, cmdl));
					itemNumber++;
					orderMenu.add(mi);
				}
			}
			if (!isOrderSectionShown) {
				// Show at least the position before popping up the menu,
				// so the user knows what has been clicked upon.
				gameFacadeProxy.setStatusMessageToField(playerId, pos);
			}
			logger.debug("Showing popup");
			// The popup opens at the tile's canvas point, so it sits on the clicked tile whether
			// the click came from the mouse or from the context-menu action.
			Point canvasPoint = worldCanvas.map2canvas(pos, true);
			orderMenu.show(worldCanvas, canvasPoint.x, canvasPoint.y);
		} else {
			gameFacadeProxy.setStatusMessageToField(playerId, pos);
		}
	}

	/**
	 * Commandables use their template's unit image, fields use their own image key, and both are
	 * tinted with the viewed player's colour. Icons always use the menu zoom level and square
	 * tiles, whatever the map topology.
	 */
	private ImageIcon createImageIcon(int playerId, Tileable fieldOrCmdl) {
		ImageKey imageKey;
		if (fieldOrCmdl instanceof Commandable) {
			imageKey = new ImageKey(ImageKey.TType.Unit, ((Commandable) fieldOrCmdl).getKey().getTemplateId());
		} else {
			imageKey = new ImageKey(fieldOrCmdl.getImageKey());
		}
		int color = gameFacadeProxy.getGameProperties().getPlayers()[playerId].getPlayerColorId();
		imageKey.setBits(ImageKey.BA_PLAYER_COLOR, color);
		return new ImageIcon(TileTemplate.createImage(imageKey.getAll(),
				ZoomLevel.MENU_ZOOM_LEVEL, TopologyMode.SQUARE8));
	}

	/**
	 * A circular reference shows a message and sets nothing. Target mode is left at the end in
	 * every case, so one click consumes the mode.
	 */
	private void actionTargetSelectionAtPosition(int playerId, OrderTemplate action, PlayfieldPosition pos) {
		Order orderO = null;
		try {
			orderO = gameFacadeProxy.actionTargetSelectionAtPosition(playerId, action, pos);
		} catch (CircularReferenceException cre) {
			Messages messages = getMessages();
			String title = messages.getText("Action.GoTo.Message.CircularReference.Title");
			String message = messages.getText("Action.GoTo.Message.CircularReference.Text");
			new JInfoDialog(this, title, message, JOptionPane.OK_OPTION).enterDialog();
		}
		if (null != orderO && orderO.makesSense()) {
			logger.debug("actionAt: order made sense");
			onActionSelect(playerId, orderO);
		}
		setTargetSelectionOrder(null);
	}

	/**
	 * With no viewed player or a pending get-ready dialog, the bar names the facade's current
	 * player while a game runs and is empty otherwise; only a viewed, ready player sees the
	 * facade's status message.
	 */
	private void notifyStatusMessageChanged(int playerId) {
		if (null != statusBar) {
			String statusMessage;
			if (Player.ID_NONE == playerId || isGetReady()) {
				GameProperties gp = gameFacadeProxy.getGameProperties();
				if (isGameRunning() && null != gp) {
					I18NStringWithFillIns i18n = new I18NStringWithFillIns("Game.Status.NotCurrentPlayer.Text",
							"...", new String[] { gp.getPlayers()[gameFacadeProxy.getCurrentPlayerId()].getName() });
					statusMessage = getMessages().getString(i18n);
				} else {
					statusMessage = "";
				}
			} else {
				statusMessage = gameFacadeProxy.getStatusMessage(playerId);
			}
			statusBar.setText(statusMessage);
			statusBar.repaint();
			logger.trace("Setting status bar Player" + playerId + isGetReady() + " to: " + statusMessage);
		}
	}

	/**
	 * Recomputes each mode's enabled state and selects the radio item of the current mode, then
	 * flags the map and menus.
	 */
	private void notifyMapViewModeChanged(int playerId) {
		MapViewMode currentMode = gameFacadeProxy.getMapViewMode(playerId);
		for (ViewMapViewModeAction vmvma : viewMapViewModeActions) {
			vmvma.updateEnabled();
			vmvma.setSelected(currentMode == vmvma.mode);
		}
		notifyMapChanged();
		notifyOrderOptionsChanged();
	}

	/**
	 * Touches Swing actions; step() therefore posts it to the event thread instead of calling it
	 * on the run thread.
	 */
	private void onOrderOptionsChanged() {
		updateAllActionsEnabled();
	}

	/**
	 * Without a viewed player the button shows "--" on white. Otherwise it shows the turn number
	 * on the running player's foreground colour, where a running animation makes the moving unit's
	 * owner the running player. In the blinking phase, while the turn may be finished, it switches
	 * to that player's background colour, so the button flashes.
	 */
	private void redrawTurnButton() {
		Color bg = Color.white;
		String text = "--";
		int playerId = getCurrentPlayerId();
		if (Player.ID_NONE != playerId) {
			int turn = gameFacadeProxy.getTurn();
			int playerRunningId;
			if (null != animationMoveResult) {
				playerRunningId = animationMoveResult.getCommandable(MoveResult.Role.Active).getPlayerId();
			} else {
				playerRunningId = gameFacadeProxy.getCurrentPlayerId();
			}
			if (playerRunningId != Player.ID_NONE) {
				Player player = gameFacadeProxy.getGameProperties().getPlayers()[playerRunningId];
				bg = player.getForeground();
				if (isCommandableInFocusBlinking()) {
					if (gameFacadeProxy.isFinishTurnEnabled(playerId)) {
						bg = player.getBackground();
					}
				}
			}
			text = Integer.toString(turn);
		}
		finishTurnButton.setBackground(bg);
		finishTurnButton.setText(text);
		finishTurnButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		finishTurnButton.repaint();
	}

	private void notifyMapChanged() {
		hasToRepaintMap = true;
	}

	private void notifyOrderOptionsChanged() {
		hasToChangeOrderOptions = true;
		logger.trace("notifyOrderOptionsChanged");
	}

	/**
	 * Cities make no prompt sound; for other commandables the unit template's prompt sound plays
	 * if the player's view properties enable prompt sounds.
	 */
	private void notifyCommandablePromptsForInput(int playerId, Commandable cmdl) {
		if (null != cmdl && cmdl.getKey().getTemplateId() != Templates.instance().CMDL_CITY.id) {
			GameViewProperties gvProperties = gameFacadeProxy.getGameViewProperties(playerId);
			if (null != gvProperties) {
				if (gvProperties.isPlayingSounds(SoundTypes.PROMPT.ordinal())) {
					playSound(((Unit) cmdl).getUnitTemplate().promptSoundFileName);
				}
			}
		}
	}

	/**
	 * True with no viewed player or while the facade refuses input; order, perspective and
	 * map-mode actions are disabled meanwhile.
	 */
	private boolean isBusy() {
		int playerId = getCurrentPlayerId();
		return Player.ID_NONE == playerId
				|| !gameFacadeProxy.isAcceptingUserInput(playerId);
	}

	/**
	 * Stores the animation so the turn button shows the mover's colour, and sets a wait cursor on
	 * the canvas until notifyUnitMoveFinished.
	 */
	private void notifyUnitMoveStarted(int playerId, MoveResult moveResult) {
		animationMoveResult = moveResult;
		redrawTurnButton();
		notifyMapChanged();
		notifyOrderOptionsChanged();
		logger.trace("notifyUnitMoveStarted: Cursor set to wait");
		worldCanvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Sounds play only on step 0 of each animation part. Parts about the enemy use the affected
	 * commandable's template, and each sound also needs its sound type switched on in the view
	 * properties. END_ANIMATION makes the method return true.
	 */
	private boolean notifyUnitMoveStep(int playerId, MoveResult moveResult, AnimationPart seq, int step) {
		boolean doEndAnimation = false;
		notifyMapChanged();
		Unit u = moveResult.getUnit();
		Commandable enemy = moveResult.getCommandable(MoveResult.Role.Affected);
		logger.trace("Unit move step: unit=" + u + ", enemy=" + enemy + ", seq=" + seq + ", step=" + step);
		if (0 == step) {
			CommandableTemplate enemyTemplate = null;
			if (null != enemy) {
				enemyTemplate = CommandableTemplate.findTemplateById(enemy.getKey().getTemplateId());
			}
			String soundToPlay = null;
			switch (seq) {
			case FIGHT_INTRO : soundToPlay = u.getUnitTemplate().fightIntroSoundFileName; break;
			case FIGHT_HIT_OWN : soundToPlay = u.getUnitTemplate().fightHitSoundFileName; break;
			case FIGHT_HIT_ENEMY : soundToPlay = enemyTemplate.fightHitSoundFileName; break;
			case DEATH_OWN : soundToPlay = u.getUnitTemplate().deathSoundFileName; break;
			case DEATH_ENEMY : soundToPlay = enemyTemplate.deathSoundFileName; break;
			case MOVE : soundToPlay = u.getUnitTemplate().moveSoundFileName; break;
			case ALERT_IMPEDIMENT : soundToPlay = u.getUnitTemplate().alertImpedimentSoundFileName; break;
			case ALERT_SIGHTING : soundToPlay = u.getUnitTemplate().alertSightingSoundFileName; break;
			case END_ANIMATION : doEndAnimation = true; break;
			default : // no sound to play, here...
			}
			if (null != soundToPlay && null != seq.soundType) {
				GameViewProperties gvProperties = gameFacadeProxy.getGameViewProperties(playerId);
				if (null != gvProperties) {
					if (gvProperties.isPlayingSounds(seq.soundType.ordinal())) {
						playSound(soundToPlay);
					}
				}
			}
		}
		notifyStatusMessageChanged(playerId);
		return doEndAnimation;
	}

	/**
	 * The animation is cleared before the turn button is redrawn, so the button goes back to the
	 * current player's colour.
	 */
	private void notifyUnitMoveFinished() {
		notifyMapChanged();
		notifyOrderOptionsChanged();
		animationMoveResult = null;
		redrawTurnButton();
		worldCanvas.setCursor(Cursor.getDefaultCursor());
		logger.trace("notifyUnitMoveFinished: Cursor set to default");
		notifyOrderOptionsChanged();
	}

	/**
	 * One arrow click on a scroll bar moves by one tile of the current zoom and topology.
	 */
	private void notifyMapSizeChanged() {
		PlayfieldTiling ftiling = ZoomLevel.INSTANCES[zoomLevelIdx].getPlayfieldTiling(props.getTopologyMode());
		worldScrollPane.getHorizontalScrollBar().setUnitIncrement(ftiling.getSpaceWidth());
		worldScrollPane.getVerticalScrollBar().setUnitIncrement(ftiling.getSpaceHeight());
		worldCanvas.notifyMapSizeChanged();
		worldScrollPane.repaint();
	}

	@Override
	public void notifyGameNotification(final int playerId, final GameNotification gameNotification) {
		logger.trace("notifyGameNotification(" + playerId + "," + gameNotification + ") started.");
		onGameNotification(playerId, gameNotification);
		logger.trace("notifyGameNotification(" + playerId + "," + gameNotification + ") finished.");
	}

	/**
	 * A null notification queues nothing but still schedules a drain, so anything already pending
	 * gets processed.
	 */
	private void onGameNotification(final int playerId, final GameNotification gameNotification) {
		if (null != gameNotification) {
			synchronized (notifications) {
				notifications.add(gameNotification);
				notificationPlayerIds.add(playerId);
			}
			logger.trace("onGameNotification added for player " + playerId + " " + gameNotification + ", now containing " + notifications.size() + " elements.");
		}

		// Handling must happen on the event thread. A direct call from the game thread would touch
		// Swing components off that thread. On the event thread, too, it is handled later: the
		// notification comes from inside a call into the game facade, which holds the facade's lock
		// while the game thread's step() holds this window's lock and waits for the facade's.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				checkGameNotifications(playerId);
			}
		});
	}

	/** Warning: Must run only in event thread! */
	private synchronized void checkGameNotifications(int playerId) { // needs a mutex
		logger.trace("checkGameNotifications(" + playerId + ")");
		while (!notifications.isEmpty()) {
			GameNotification gn = null;
			int gnPlayerId = playerId;
			synchronized (notifications) {
				if (!notifications.isEmpty()) {
					gn = notifications.get(0);
					gnPlayerId = notificationPlayerIds.get(0);
				}
			}
			if (null != gn) {
				handleGameNotification(gnPlayerId, gn);
			}
			synchronized (notifications) {
				if (!notifications.isEmpty()) {
					GameNotification first = notifications.get(0);
					if (first.isEvent(GameNotification.MASK_PLAYER_IN_FOCUS)) {
						logger.trace("checkGameNotifications checks: " + playerId + " " + first);
					}
					if (first.isEmpty()) {
						notifications.remove(0);
						notificationPlayerIds.remove(0);
					} else {
						break; // out of while loop
					}
				}
			}
		}
		logger.trace("checkGameNotifications(" + playerId + ") finished");
	}

	/**
	 * Handles the events of a notification, clearing each handled one.
	 */
	private void handleGameNotification(int playerId, GameNotification gameNotification) {
		logger.debug("handleGameNotification(playerId=" + playerId + ", " + gameNotification + ")");
		if (gameNotification.isEvent(GameNotification.MASK_PLAYER_IN_FOCUS)
				|| gameNotification.isEvent(GameNotification.MASK_NEW_GAME_STARTED)) {
			boolean hasNewGameStarted = gameNotification.isEvent(GameNotification.MASK_NEW_GAME_STARTED);
			gameNotification.clearEvent(GameNotification.MASK_NEW_GAME_STARTED);
			gameNotification.clearEvent(GameNotification.MASK_PLAYER_IN_FOCUS);

			logger.trace("handleGameNotification with player change");
			notifyPlayerChanged(playerId, gameNotification.getPlayerId(), hasNewGameStarted);
			if (isWaitingForModal()) {
				return;
			}
		}
		if (gameNotification.isEvent(GameNotification.MASK_POSITION_IN_FOCUS)) {
			notifyPositionInFocusChanged(playerId);
			gameNotification.clearEvent(GameNotification.MASK_POSITION_IN_FOCUS);
			if (isWaitingForModal()) {
				return;
			}
		}
		if (gameNotification.isEvent(GameNotification.MASK_MAP_MODE)) {
			notifyMapViewModeChanged(playerId);
			gameNotification.clearEvent(GameNotification.MASK_MAP_MODE);
			if (isWaitingForModal()) {
				return;
			}
		}

		// Both events are cleared when the focus change needed a reaction (a city in focus, or
		// nothing in focus with the turn finishable). Otherwise only the focus event is cleared,
		// and a unit-produced event stays pending.
		if (gameNotification.isEvent(GameNotification.MASK_COMMANDABLE_IN_FOCUS)
				|| gameNotification.isEvent(GameNotification.MASK_UNIT_PRODUCED)) {
			if (notifyCommandableInFocusChanged(playerId)) {
				logger.trace("handleGameNotification(): clearing focus");
				gameNotification.clearEvent(GameNotification.MASK_UNIT_PRODUCED);
				gameNotification.clearEvent(GameNotification.MASK_COMMANDABLE_IN_FOCUS);
			} else if (gameNotification.isEvent(GameNotification.MASK_COMMANDABLE_IN_FOCUS)) {
				logger.trace("handleGameNotification(): clearing focus for unknown unit");
				gameNotification.clearEvent(GameNotification.MASK_COMMANDABLE_IN_FOCUS);
			}
			if (isWaitingForModal()) {
				return;
			}
		}
		// A notification with a move result and pending events starts the animation once and then
		// plays its part; one without a move result, arriving while an animation runs, ends it.
		MoveResult moveResult = gameNotification.getAnimationMoveResult();
		if (null != moveResult && !gameNotification.isEmpty()) {
			if (null == animationMoveResult) {
				notifyUnitMoveStarted(playerId, moveResult);
			}
			if (null != gameNotification.getAnimationPart()) {
				notifyUnitMoveStep(playerId, moveResult, gameNotification.getAnimationPart(), gameNotification.getAnimationPartStep());
			}
		} else if (null != animationMoveResult) {
			logger.trace("handleGameNotification(playerId=" + playerId + ", " + gameNotification + "): moveResult was null");
			notifyUnitMoveFinished();
		}
		// The prompting commandable also identifies the target of the rename, production and
		// move-path requests below.
		CommandableKey commandablePromptingKey = gameNotification.getCommandablePrompting();
		if (Player.ID_NONE != playerId && null != commandablePromptingKey) {
			notifyCommandablePromptsForInput(playerId, gameFacadeProxy.findCommandable(playerId, commandablePromptingKey));
		}

		if (gameNotification.isEvent(GameNotification.MASK_RENAME_REQ)) {
			gameNotification.clearEvent(GameNotification.MASK_RENAME_REQ);
			if (null != commandablePromptingKey) {
				showNamingDialog(playerId, gameFacadeProxy.findCommandable(playerId, commandablePromptingKey), null);
				if (isWaitingForModal()) {
					return;
				}
			}
		}

		// A production request that arrives during an animation is left set; the flag reset below
		// lets it be shown on a later pass.
		if (gameNotification.isEvent(GameNotification.MASK_CHANGE_PROD_REQ)
				&& !gameNotification.isAnimationRunning()) {
			gameNotification.clearEvent(GameNotification.MASK_CHANGE_PROD_REQ);
			if (null != commandablePromptingKey) {
				Commandable city = gameFacadeProxy.findCommandable(playerId, commandablePromptingKey);
				Assert.assertNotNull(city);
				showCityProductionDialog(playerId, (FieldCity) city);
				if (isWaitingForModal()) {
					return;
				}
			}
		}

		// A production request still pending here was deferred; it stays for the next pass, for
		// which the animation-running flag is reset.
		gameNotification.cleanAnimationRunning();

		if (gameNotification.isEvent(GameNotification.MASK_EDIT_MOVE_PATH_REQ)) {
			gameNotification.clearEvent(GameNotification.MASK_EDIT_MOVE_PATH_REQ);
			if (null != commandablePromptingKey) {
				showMovePathsDialog(playerId, gameFacadeProxy.findCommandable(playerId, commandablePromptingKey));
				if (isWaitingForModal()) {
					return;
				}
			}
		}
		// These remaining events do not stop for modal dialogs and are always cleared in this
		// pass.
		if (gameNotification.isEvent(GameNotification.MASK_ORDERS)) {
			notifyOrderOptionsChanged();
			gameNotification.clearEvent(GameNotification.MASK_ORDERS);
		}
		if (gameNotification.isEvent(GameNotification.MASK_STATUS_MESSAGE)) {
			notifyStatusMessageChanged(playerId);
			gameNotification.clearEvent(GameNotification.MASK_STATUS_MESSAGE);
		}
		if (gameNotification.isEvent(GameNotification.MASK_GAME_LOST)) {
			notifyGameEndedForPlayer(playerId, /*won*/false);
			gameNotification.clearEvent(GameNotification.MASK_GAME_LOST);
		}
		if (gameNotification.isEvent(GameNotification.MASK_GAME_WON)) {
			notifyGameEndedForPlayer(playerId, /*won*/true);
			gameNotification.clearEvent(GameNotification.MASK_GAME_WON);
		}
		logger.trace("handleGameNotification(playerId=" + playerId + ", " + gameNotification + ") finished.");
	}

	private void notifyGameEndedForPlayer(int playerId, boolean won) {
		logger.trace("notifyGameEndedForPlayer(" + playerId + "," + won + ")");
		showGameEndedForPlayerDialog(playerId, won);
	}

	/** Switches the view to the new player and shows the get-ready dialog when needed. */
	private void notifyPlayerChanged(final int playerId, final int newPlayerId, final boolean hasNewGameStarted) {
		boolean isGameRunning = isGameRunning();
		int idToSet = Player.ID_NONE;
		if (isGameRunning) {
			if (newPlayerId != Player.ID_NONE) {
				idToSet = newPlayerId;
			}
		}
		boolean hasViewChanged = setCurrentPlayerId(idToSet);
		if (idToSet != getCurrentPlayerId()) {
			worldCanvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} else {
			worldCanvas.setCursor(Cursor.getDefaultCursor());
		}
		if (hasViewChanged) {
			updateLocaleIndex(getCurrentPlayerId());
		}
		finishTurnAction.updateEnabled();
		redrawTurnButton();
		int currentPlayerId = getCurrentPlayerId();
		if (isGameRunning) {
			if (playerId == idToSet) {
				// Decide between asking player or silently switching to player by criteria based on player and turn.
				GameStateLocal gsl = new GameStateLocal(gameFacadeProxy.getTurn(), idToSet, false);
				logger.debug("notifyPlayerChanged(playerId=" + playerId + ", " + "playerIdToSet=" + idToSet + ", notifPlayerId=" + newPlayerId + ", hasNewGameStarted=" + hasNewGameStarted + ", hasViewChanged="
						+ hasViewChanged + ", currentPlayerId=" + currentPlayerId + ", gameStateLocal=" + gameStateLocal + ", gsl=" + gsl + ", compare=" + gameStateLocal.compareTo(gsl));
				if (hasNewGameStarted
						|| (idToSet == currentPlayerId && gameStateLocal.compareTo(gsl) < 0)) {
					showPlayerGetReadyDialog();
				}
				gameStateLocal = gsl;
			}
		}
		if (hasViewChanged) {
			updatePerspectiveSubmenuSelected();
			updateZoomLevelSubmenuSelected();
			// The zoom level is reloaded from the new player's view properties, and the scroll
			// position is then re-centred for the new player.
			updateZoomLevel(getCurrentPlayerId());
			centerScreen(true);
			notifyOrderOptionsChanged();
		}
	}

	/**
	 * Without a viewed player, the world perspective (index 0) is selected.
	 */
	private void updatePerspectiveSubmenuSelected() {
		int perspective = 0;
		int playerId = getCurrentPlayerId();
		if (Player.ID_NONE != playerId) {
			perspective = gameFacadeProxy.getPerspective(playerId);
		}
		for (ViewPerspectiveAction vpa : viewPerspectiveActions) {
			vpa.button.setSelected(perspective == vpa.index);
		}
	}

	/**
	 * Acts only for the viewed player. It restarts the blinking cycle and scrolls lazily so the
	 * new focus stays visible.
	 */
	private void notifyPositionInFocusChanged(int playerId) {
		if (Player.ID_NONE != playerId) {
			if (playerId == getCurrentPlayerId()) {
				PlayfieldPosition pif = gameFacadeProxy.getPositionInFocus(playerId);
				logger.trace("notifyPositionInFocusChanged: " + (null == pif ? pif :
					pif.toString() + " for game view Player" + playerId));
				blinkingState.reset();
				centerScreen(false);
				notifyMapChanged();
				notifyOrderOptionsChanged();
			}
		}
	}

	/**
	 * @param playerId
	 * @return true if a city is in focus, or if nothing is in focus and the turn may be finished.
	 */
	private boolean notifyCommandableInFocusChanged(int playerId) {
		logger.trace("notifyCommandableInFocusChanged(playerId=" + currentPlayerInfo.getPlayerId() + ") with current player being " + getCurrentPlayerId());
		boolean needsFocusReaction = false;
		if (Player.ID_NONE != playerId) {
			if (playerId == getCurrentPlayerId()) {
				// Will play one prompt sound per focus change only.
				isCommandableInFocusPossiblyToPlayPromptSound = true;

				Commandable cmdl = gameFacadeProxy.getVisibleCommandableInFocus(playerId);
				if (null != cmdl) {
					int cmdlTemplateId = cmdl.getKey().getTemplateId();
					if (cmdlTemplateId == Templates.instance().CMDL_CITY.id) {
						needsFocusReaction = true;
						Commandable uprod = gameFacadeProxy.getUnitProduced(playerId, cmdl);
						logger.trace("notifyCommandableInFocusChanged(playerId=" + currentPlayerInfo.getPlayerId() + ") --> cmdl=" + cmdl.getNickName() + ", unit=" + uprod);
						playSound(null);
						if (null != uprod) {
							showUnitProducedDialog(playerId, (FieldCity) cmdl, (Unit) uprod);
						}
					} else {
						logger.trace("notifyCommandableInFocusChanged(playerId=" + currentPlayerInfo.getPlayerId() + ") --> cmdl=" + cmdl.getKey());
					}
				} else {
					logger.trace("notifyCommandableInFocusChanged(playerId=" + currentPlayerInfo.getPlayerId() + ") --> cmdl=null");
					if (gameFacadeProxy.isFinishTurnEnabled(playerId)) {
						needsFocusReaction = true;
					}
					playSound(null);
				}
				notifyOrderOptionsChanged();
				setTargetSelectionOrder(null);
			}
		}
		return needsFocusReaction;
	}

	@Override
	public void exitGame() {
		if (isGameRunning()) {
			boolean isSafetyConsentGiven = true;
			PedJDialog safetyQuestionDialog = null;
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				safetyQuestionDialog = new SafetyQuestionDialog(this, exitGameAction);
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
			safetyQuestionDialog.enterDialog();
			if (!safetyQuestionDialog.wasAcceptedDialogChanges()) {
				isSafetyConsentGiven = false;
			}
			if (isSafetyConsentGiven) {
				exitGameWithoutAsking();
			}
		}
	}

	/**
	 * The step counter restarts so the title music begins again. Notifications are cleared after
	 * the facade exit, and onGameChanged then resets the menus for the no-game state.
	 */
	private void exitGameWithoutAsking() {
		step = 0;
		setCurrentPlayerId(Player.ID_NONE);
		gameFacadeProxy.exitGame(this);
		// What the ended game still had to tell (e.g. its end, reported by its last step) is void.
		synchronized (notifications) {
			notifications.clear();
			notificationPlayerIds.clear();
		}
		targetSelectionOrder = null;
		onGameChanged();
	}

	/**
	 * The player resigns only after confirming; finishing the turn afterwards runs the win/loss
	 * check and the autosave, and hands the turn on.
	 */
	public void resignCurrentPlayer() {
		int playerId = getCurrentPlayerId();
		if (Player.ID_NONE != playerId) {
			boolean isSafetyConsentGiven = true;
			PedJDialog safetyQuestionDialog = null;
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				safetyQuestionDialog = new SafetyQuestionDialog(this, resignPlayerAction);
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
			safetyQuestionDialog.enterDialog();
			if (!safetyQuestionDialog.wasAcceptedDialogChanges()) {
				isSafetyConsentGiven = false;
			}
			if (isSafetyConsentGiven) {
				gameFacadeProxy.resign(playerId);
				onActionFinishTurn(false);
			}
		}
	}

	@Override
	public void notifyUnitProduced(int playerId, FieldCity fieldCity, Unit uprod) {
		logger.info("NotifyUnitProduced: playerId=" + playerId + ", city=" + fieldCity + ", unit=" + uprod);
	}

	/**
	 * The production report respects the per-branch view setting. The produced-unit mark is
	 * cleared (before the report, so the focus notification handled again while the dialog closes
	 * does not report the unit once more) and focus advances either way.
	 */
	private void showUnitProducedDialog(int playerId, FieldCity cityCmdl, Unit uprod) {
		logger.info("showUnitProducedDialog(" + playerId + "," + cityCmdl.getNickName() + "," + uprod.getKey() + ")");
		if (Player.ID_NONE == playerId
				|| playerId == getCurrentPlayerId()) {
			gameFacadeProxy.clearUnitProduced(playerId, cityCmdl);
			GameViewProperties gvProperties = gameFacadeProxy.getGameViewProperties(playerId);
			if (null != gvProperties
					&& gvProperties.isShowingProductionReports(uprod.getUnitTemplate().militaryBranch.ordinal())) {
				worldCanvas.repaint();

				showNamingDialog(playerId, uprod, cityCmdl);
			}
			gameFacadeProxy.nextCommandable(playerId);
		}
	}

	/**
	 * Shows nothing when no game runs. The production action's key lets the dialog offer a
	 * production button; its result is applied in unlockUnit once setWaitingForModal reports the
	 * dialog closed.
	 */
	private void showNamingDialog(int playerId, Commandable cmdl, FieldCity cityCmdl) {
		if (EmpireMainWindow.this.isGameRunning()) {
			if (null == cmdl) {
				throw new IllegalArgumentException("null commandable");
			}
			NamingDialog namingDialog = null;
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				namingDialog = new NamingDialog(this, cmdl, cityCmdl, orderChangeProductionAction.getMessageKeyPrefix());
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
			namingDialog.enterDialog();
		}
	}

	/**
	 * @param cityCmdl
	 */
	private void showCityProductionDialog(int playerId, FieldCity cityCmdl) {
		notifyPositionInFocusChanged(playerId);
		redrawTurnButton();
		worldCanvas.repaint();

		CityProductionDialog productionDialog = null;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			productionDialog = new CityProductionDialog(this, this, cityCmdl);
			logger.trace("showCityProductionDialog(" + playerId + ", " + cityCmdl.toString() + ")");
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		productionDialog.enterDialog();
	}

	/**
	 * An accepted name is stored on the commandable. If the production button was pressed, the
	 * producing city's production dialog follows.
	 */
	private void unlockUnit(NamingDialog namingDialog) {
		logger.info("UnitProducedDialog " + (namingDialog.wasAcceptedDialogChanges() ? "OK" : "Cancel"));
		Commandable cmdl = namingDialog.getCommandable();
		if (namingDialog.wasAcceptedDialogChanges()) {
			cmdl.setNickName(namingDialog.getName());
		}

		gameFacadeProxy.setStatusMessageToToolTip(cmdl.getPlayerId(), cmdl);

		if (namingDialog.wasProductionButtonPressed()) {
			showCityProductionDialog(getCurrentPlayerId(), namingDialog.getProducingCity());
		}
	}

	/**
	 * The accepted flag is passed along, so the facade receives the dialog's production together
	 * with whether the user confirmed it.
	 */
	private void unlockUnit(CityProductionDialog cityDialog) {
		logger.trace("CityDialog " + (cityDialog.wasAcceptedDialogChanges() ? "OK" : "Cancel"));
		gameFacadeProxy.setCityProduction(
				getCurrentPlayerId(),
				cityDialog.getCity().getKey(),
				cityDialog.getProduction(),
				cityDialog.wasAcceptedDialogChanges()
		);
		repaint();
	}

	/**
	 * Closing this dialog makes setWaitingForModal clear the facade's get-ready state and refresh
	 * the status bar and menus.
	 */
	private void showPlayerGetReadyDialog() {
		int newPlayerId = getCurrentPlayerId();
		if (Player.ID_NONE != newPlayerId) {
			PlayerGetReadyDialog getReadyDialog = null;
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				getReadyDialog = new PlayerGetReadyDialog(this);
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
			notifyStatusMessageChanged(newPlayerId);
			worldCanvas.repaint();
			logger.trace("showPlayerGetReadyDialog(" + newPlayerId + ")");
			getReadyDialog.enterDialog();
			worldCanvas.repaint();
		}
	}

	/**
	 * Moves the focus and repaints first; the paths chosen are applied by setWaitingForModal when
	 * the dialog closes.
	 */
	private void showMovePathsDialog(int playerId, Commandable commandable) {
		notifyPositionInFocusChanged(playerId);
		redrawTurnButton();
		worldCanvas.repaint();

		MovePathsDialog mpd = null;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			mpd = new MovePathsDialog(this, commandable);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		mpd.enterDialog();
	}

	private void showMovePathCircularReferenceMessageBox() {
		Messages messages = getMessages();
		String title = messages.getText("Action.ChangeMovePaths.Message.CircularReference.Title");
		String message = messages.getText("Action.ChangeMovePaths.Message.CircularReference.Text");
		new JInfoDialog(this, title, message, JOptionPane.OK_OPTION).enterDialog();
	}

	/**
	 * Pauses the run loop while the report dialog is open.
	 */
	public void showLogReportDialog(int playerId) {
		boolean paused = pauseBegin();
		boolean needsPlayerViewRefreshing = false;
		LogReportDialog logReportDialog = null;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			logReportDialog = new LogReportDialog(this, this, playerId);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		logReportDialog.enterDialog(playerId);
		logger.debug("LogReportDialog " + (logReportDialog.wasAcceptedDialogChanges() ? "OK" : "Cancel"));
		if (logReportDialog.wasAcceptedDialogChanges()) {}
		pauseEnd(paused, needsPlayerViewRefreshing);
	}

	public void showGamePropertiesDialog() {
		boolean paused = pauseBegin();
		boolean needsPlayerViewRefreshing = false;
		NewGameSelectionDialog gamePropertiesDialog = null;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			gamePropertiesDialog = new NewGameSelectionDialog(this, false);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		gamePropertiesDialog.enterDialog();
		if (gamePropertiesDialog.wasAcceptedDialogChanges()) {}
		pauseEnd(paused, needsPlayerViewRefreshing);
	}

	/**
	 * Accepted changes are read from the dialog fields and stored as the viewed player's view
	 * properties.
	 */
	private void showGameViewPropertiesDialog() {
		boolean paused = pauseBegin();
		final int playerId = getCurrentPlayerId();
		GameViewPropertiesDialog gvpDialog = null;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			gvpDialog = new GameViewPropertiesDialog(EmpireMainWindow.this, playerId);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		gvpDialog.enterDialog();
		if (gvpDialog.wasAcceptedDialogChanges()) {
			gvpDialog.readUIFieldsIntoProperties();
			gameFacadeProxy.setGameViewProperties(playerId, gvpDialog.getGameViewProperties());
		}
		pauseEnd(paused, false);
	}

	public OrderTemplate getTargetSelectionOrder() {
		return targetSelectionOrder;
	}

	public void showStatusReportDialog(int playerId) {
		boolean paused = pauseBegin();
		boolean needsPlayerViewRefreshing = false;
		StatusReportDialog statusReportDialog = null;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			statusReportDialog = new StatusReportDialog(this, this, playerId);
			logger.debug("StatusReportDialog " + (statusReportDialog.wasAcceptedDialogChanges() ? "OK" : "Cancel"));
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		statusReportDialog.enterDialog();
		if (statusReportDialog.wasAcceptedDialogChanges()) {}
		pauseEnd(paused, needsPlayerViewRefreshing);
	}

	/**
	 * Moves the focus and repaints first; the dialog comes from GameEndedForPlayerDialog.create.
	 */
	private void showGameEndedForPlayerDialog(int playerId, boolean won) {
		notifyPositionInFocusChanged(playerId);
		redrawTurnButton();
		worldCanvas.repaint();

		JDialog gameEndedForPlayerDialog = null;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			gameEndedForPlayerDialog = GameEndedForPlayerDialog.create(this, playerId, won);
			logger.trace("showGameEndedForPlayerDialog(" + playerId + ", " + won + ")");
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		gameEndedForPlayerDialog.setVisible(true);
	}

	@Override
	public void setWaitingForModal(PedJDialog pedJDialog, boolean waitingForDialog) {
		logger.trace("setWaitingForModal(" + waitingForDialog + ", " + pedJDialog.toString() + ")");
		if (!waitingForDialog) {
			if (isGetReady()) {
				int playerId = getCurrentPlayerId();
				gameFacadeProxy.clearGetReady(playerId);
				notifyStatusMessageChanged(playerId);
				notifyOrderOptionsChanged();
			}
			if (isUnitLocked()) {
				// Unit-locked means a naming or production dialog; anything that is not a
				// NamingDialog is handled as a CityProductionDialog.
				if (pedJDialog instanceof NamingDialog) {
					unlockUnit((NamingDialog) pedJDialog);
				} else {
					unlockUnit((CityProductionDialog) pedJDialog);
				}
			}

			if (pedJDialog instanceof MovePathsDialog) {
				MovePathsDialog mpd = (MovePathsDialog) pedJDialog;
				Commandable cmdl = mpd.getCommandable();

				logger.debug("MovePathsDialog " + (mpd.wasAcceptedDialogChanges() ? "OK" : "Cancel"));
				if (mpd.wasAcceptedDialogChanges()) {
					// setMovePaths returns true on a circular reference, which is then reported.
					// The last argument is true when the dialog's result was accepted and false
					// for "Create new path".
					if (gameFacadeProxy.setMovePaths(cmdl, mpd.getResult(), true)) {
						showMovePathCircularReferenceMessageBox();
					}
				} else if (mpd.wasButtonCreateNewPathPressed()) {
					if (gameFacadeProxy.setMovePaths(cmdl, mpd.getResult(), false)) {
						showMovePathCircularReferenceMessageBox();
					}
					// The next map click picks the target of the new path.
					onActionSelectTargetMode(OrderTemplate.CHANGE_MOVE_PATHS);
				}
				Order orderO = cmdl.getOrder();
				// A pending define-move-paths order is dropped once the dialog is done, so the
				// unit does not reopen the dialog; focus moves on unless "Create new path" was pressed.
				if (null != orderO && orderO instanceof OrderDefineMovePaths) {
					gameFacadeProxy.setOrder(cmdl, null);
				}
				// "Create new path" goes on with this commandable: its target is picked with it in focus.
				if (!mpd.wasButtonCreateNewPathPressed()) {
					gameFacadeProxy.nextCommandable(cmdl.getPlayerId());
				}
				repaint();
			}
		}
		super.setWaitingForModal(pedJDialog, waitingForDialog);
	}

	/**
	 * Entering a mode pushes its "<prefix>.Mode.Text" status message; leaving pops a message only
	 * if a mode was active.
	 */
	protected void setTargetSelectionOrder(OrderTemplate newTargetSelectionOrder) {
		OrderTemplate oldTargetSelectionOrder = targetSelectionOrder;
		targetSelectionOrder = newTargetSelectionOrder;
		int playerId = getCurrentPlayerId();
		if (null == newTargetSelectionOrder) {
			/* Order has been set */
			if (null != oldTargetSelectionOrder) {
				gameFacadeProxy.popStatusMessage(playerId);
			}
		} else {
			I18NStringWithFillIns sh = new I18NStringWithFillIns(
					newTargetSelectionOrder.messageKeyPrefix + ".Mode" + ".Text", null, null
			);
			gameFacadeProxy.pushStatusMessage(playerId, sh);
		}
	}

	/**
	 * Lets other classes wrap an order in the same action type that the popup uses.
	 */
	public SelectOrderAction createSelectOrderAction(Order orderO) {
		return new SelectOrderAction(orderO);
	}

	public void onFocusBlinking() {
		notifyMapChanged();
	}

	boolean isCommandableInFocusBlinking() {
		return blinkingState.isVisible(); 
	}

	int getCurrentPlayerId() {
		return currentPlayerInfo.getPlayerId();
	}

	/**
	 * Accepts Player.ID_NONE or a human player; any other id is ignored and returns false. The
	 * view counts as changed when either the player or the turn differs, so the same player in a
	 * new turn also returns true and rescales the map.
	 */
	private boolean setCurrentPlayerId(int newPlayerId) {
		boolean hasViewChanged = false;
		GameProperties gp = gameFacadeProxy.getGameProperties();
		if (Player.ID_NONE == newPlayerId || gp.getPlayers()[newPlayerId].isHumanPlayer()) {
			int turn = gameFacadeProxy.getTurn();
			if (currentPlayerInfo.getPlayerId() != newPlayerId
					|| currentPlayerInfo.getTurn() != turn) {
				currentPlayerInfo.setPlayerAndTurn(newPlayerId, turn);
				notifyMapSizeChanged();
				logger.trace("setCurrentPlayerId(" + newPlayerId + ") sets to " + currentPlayerInfo.getPlayerId());
				hasViewChanged = true;
			}
		}
		return hasViewChanged;
	}

	/**
	 * Menu action that starts target selection for its order template; enabled while a player is
	 * viewed and the facade allows that target mode.
	 */
	public class SelectTargetModeAction extends PedAction {
		private static final long serialVersionUID = 1L;
		public final OrderTemplate template;

		SelectTargetModeAction(OrderTemplate template) {
			super(template.messageKeyPrefix, EmpireMainWindow.this, ResourceFinder.Folder.APP, false);
			this.template = template;
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			onActionSelectTargetMode(template);
		}

		@Override
		public boolean isToBeEnabled() {
			boolean isEnabled = false;
			int playerId = getCurrentPlayerId();
			if (Player.ID_NONE != playerId
					&& gameFacadeProxy.isOrderActionTargetModeEnabled(playerId, template)) {
				isEnabled = true;
			}
			return isEnabled;
		}

	}

	/**
	 * Wraps one order. The label comes from the order's tooltip for the commandable in focus when
	 * the action is built; running it passes the order to onActionSelect with its sense check and
	 * safety question.
	 */
	public class SelectOrderAction extends PedAction {
		private static final long serialVersionUID = 1L;
		public final Order order;

		private SelectOrderAction(Order orderO) {
			super(EmpireMainWindow.this.getMessages().getString(
					orderO.getToolTip(
							Player.ID_NONE == getCurrentPlayerId() ? null
									: gameFacadeProxy.getVisibleCommandableInFocus(getCurrentPlayerId()))));
			this.order = orderO;
			setMessageKeyPrefix(orderO.template.messageKeyPrefix, EmpireMainWindow.this, ResourceFinder.Folder.APP);
			setStartingDialog(orderO.template.isStartingDialog);
			setLogger(EmpireMainWindow.this.logger);
		}

		SelectOrderAction(byte generalOrderType) {
			this(Order.createGenericOrder(generalOrderType));
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			onActionSelect(getCurrentPlayerId(), order);
		}

		@Override
		public boolean isToBeEnabled() {
			boolean isEnabled = false;
			int playerId = getCurrentPlayerId();
			// Enabled only with a viewed player, a running game and no busy state; the facade then
			// decides per order.
			if (Player.ID_NONE != playerId && isGameRunning() && !isBusy()) {
				isEnabled = gameFacadeProxy.isOrderActionEnabled(playerId, order);
			}
			return isEnabled;
		}
	}

	/**
	 * Popup item that moves focus to one commandable.
	 */
	public class SelectCommandableAction extends PedAction {
		private static final long serialVersionUID = 1L;
		private final Commandable cmdl;

		SelectCommandableAction(Commandable cmdl) {
			super(EmpireMainWindow.this.getMessages().getString(cmdl.getName()));
			this.cmdl = cmdl;
			setLogger(EmpireMainWindow.this.logger);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			onActionSelect(cmdl);
		}
	}

	/**
	 * Enabled only when not busy, in the default perspective, in normal map mode, with a
	 * commandable in focus, and while the facade reports no move-over.
	 */
	class NextCommandableAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public NextCommandableAction() {
			super("Action.NextCommandable", EmpireMainWindow.this, ResourceFinder.Folder.APP, false);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			onActionNext();
		}

		@Override
		public boolean isToBeEnabled() {
			int playerId = getCurrentPlayerId();
			boolean isEnabled = false;
			if (!isBusy() && Player.ID_NONE != playerId
					&& gameFacadeProxy.isDefaultPerspective(playerId)
					&& gameFacadeProxy.getMapViewMode(playerId) == MapViewMode.NORMAL
					&& null != gameFacadeProxy.getVisibleCommandableInFocus(playerId)) {
				if (!gameFacadeProxy.isInMoveOver()) {
					isEnabled = true;
				}
			}
			return isEnabled;
		}
	}

	class FinishTurnAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public FinishTurnAction() {
			super("Action.FinishTurn", EmpireMainWindow.this, ResourceFinder.Folder.APP, false);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			onActionFinishTurn(true);
		}

		/**
		 * Enabled when the facade allows finishing the turn and the window is not busy.
		 */
		@Override
		public boolean isToBeEnabled() {
			int playerId = getCurrentPlayerId();
			boolean isEnabled = false;
			boolean busy = isBusy();
			if (!busy && Player.ID_NONE != playerId) {
				isEnabled = gameFacadeProxy.isFinishTurnEnabled(playerId);
			}
			EmpireMainWindow.this.logger.trace("finishTurnAction.updateEnabled for player " + playerId + " resulted in " + isEnabled + " with busy=" + busy);
			return isEnabled;
		}

	}

	/**
	 * Opens the viewed player's view properties; enabled while a game runs.
	 */
	class ViewPlayerPropertiesAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public ViewPlayerPropertiesAction() {
			super("Action.ViewPlayerProperties", EmpireMainWindow.this, ResourceFinder.Folder.APP, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			showGameViewPropertiesDialog();
		}

		@Override
		public boolean isToBeEnabled() {
			return isGameRunning();
		}
	}

	class ViewGamePropertiesAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public ViewGamePropertiesAction() {
			super("Action.ViewGameProperties", EmpireMainWindow.this, ResourceFinder.Folder.APP, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			showGamePropertiesDialog();
		}

		@Override
		public boolean isToBeEnabled() {
			return isGameRunning();
		}
	}

	/**
	 * Enabled only when the viewed player is the facade's current player.
	 */
	class ViewLogReportAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public ViewLogReportAction() {
			super("Action.ViewLogReport", EmpireMainWindow.this, ResourceFinder.Folder.APP, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			final int playerId = getCurrentPlayerId();
			if (Player.ID_NONE != playerId) {
				showLogReportDialog(playerId);
			}
		}

		@Override
		public boolean isToBeEnabled() {
			int playerId = getCurrentPlayerId();
			return Player.ID_NONE != playerId
					&& gameFacadeProxy.getCurrentPlayerId() == playerId;
		}
	}

	/**
	 * Same enablement rule as the log report: only for the player whose turn it is.
	 */
	class ViewStatusReportAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public ViewStatusReportAction() {
			super("Action.ViewStatusReport", EmpireMainWindow.this, ResourceFinder.Folder.APP, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			final int playerId = getCurrentPlayerId();
			if (Player.ID_NONE != playerId) {
				showStatusReportDialog(playerId);
			}
		}

		@Override
		public boolean isToBeEnabled() {
			int playerId = getCurrentPlayerId();
			return Player.ID_NONE != playerId
				&& gameFacadeProxy.getCurrentPlayerId() == playerId;
		}
	}

	/**
	 * Creates its radio button without a menu; createMenuBar adds the button to the View menu.
	 */
	class ViewMapViewModeAction extends PedAction {
		private static final long serialVersionUID = 1L;
		private final MapViewMode mode;
		private final JRadioButtonMenuItem button;

		public ViewMapViewModeAction(MapViewMode mode, ButtonGroup bg) {
			super(mode.messageKeyPrefix, EmpireMainWindow.this, ResourceFinder.Folder.APP, false);
			this.mode = mode;
			button = EmpireMainWindow.this.createRadioButtonActionItem(null, this, bg);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			int playerId = getCurrentPlayerId();
			if (Player.ID_NONE != playerId) {
				gameFacadeProxy.setMapViewMode(playerId, mode);
			}
		}

		@Override
		public boolean isToBeEnabled() {
			final int playerId = getCurrentPlayerId();
			boolean isEnabled = false;
			if (!isBusy() && Player.ID_NONE != playerId &&
					gameFacadeProxy.isMapViewModeEnabled(playerId, mode)) {
				isEnabled = true;
			}
			return isEnabled;
		}

		public void setSelected(boolean b) {
			button.setSelected(b);
		}
	}

	/**
	 * Index 0 is the world view; index n shows player slot n-1, with a city icon in that player's
	 * colour and the player's name as a text parameter.
	 */
	class ViewPerspectiveAction extends PedAction {
		private static final long serialVersionUID = 1L;
		final int index;

		private final JRadioButtonMenuItem button;

		public ViewPerspectiveAction(int index, ButtonGroup bg) {
			super(
					"Action.ViewPerspective" + (
							0 == index ? ".World" : ".Player"
					),
					EmpireMainWindow.this,
					0 == index ? ResourceFinder.Folder.APP : null, false);
			this.index = index;
			if (0 != index) {
				ImageKey key = new ImageKey(ImageKey.TType.Unit, Templates.instance().CMDL_CITY.id);
				// Uses the outer getGameProperties, which falls back to the cached props when the
				// facade has none.
				key.setBits(ImageKey.BA_PLAYER_COLOR, getGameProperties().getPlayers()[index - 1].getPlayerColorId());
				putValue(Action.SMALL_ICON,
					new ImageIcon(TileTemplate.createImage(key.getAll(), ZoomLevel.DIALOG_ZOOM_LEVEL, TopologyMode.SQUARE8)));
			}
			button = EmpireMainWindow.this.createRadioButtonMenuItem(bg, this);
		}

		@Override
		protected Object[] getI18NParams() {
			String[] result;
			if (0 == index) {
				result = null;
			} else {
				result = new String[] {gameFacadeProxy.getGameProperties().getPlayers()[index - 1].getName()};
			}
			return result;
		}

		@Override
		public void securedActionPerformed(java.awt.event.ActionEvent event) {
			gameFacadeProxy.setPerspective(getCurrentPlayerId(), index);
			notifyMapChanged();
			onOrderOptionsChanged();
		}

		@Override
		public boolean isToBeEnabled() {
			boolean isEnabled = false;
			if (!isBusy()) {
				int playerId = getCurrentPlayerId();
				isEnabled = gameFacadeProxy.isPerspectiveEnabled(playerId, index);
			}
			return isEnabled;
		}

		@Override
		public boolean isToBeDefined() {
			boolean isDefined;
			if (0 == index) {
				isDefined = true;
			} else {
				GameProperties gp = gameFacadeProxy.getGameProperties();
				isDefined = null != gp && gp.getPlayers()[index - 1].isPlayer();
			}
			return isDefined;
		}

		public void setSelected(boolean b) {
			button.setSelected(b);
		}
	}

	/**
	 * Uses keys Action.ViewZoomLevel.Level0, Level1 and so on, one per zoom level.
	 */
	class ViewZoomLevelAction extends PedAction {
		private static final long serialVersionUID = 1L;

		final int index;

		public ViewZoomLevelAction(int index) {
			super("Action.ViewZoomLevel.Level" + index, EmpireMainWindow.this, ResourceFinder.Folder.COMMON, false);
			this.index = index;
		}

		@Override
		public void securedActionPerformed(java.awt.event.ActionEvent event) {
			setZoomLevel(index);
		}

		@Override
		public boolean isToBeEnabled() {
			return Player.ID_NONE != getCurrentPlayerId()
					/* game is active one */ && isGameRunning();
		}
	}

	/**
	 * Opens the same popup as a click on the focused tile. It is enabled only when the popup would
	 * have orders or commandables, which the facade collects with a null position.
	 */
	class ViewContextMenuAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public ViewContextMenuAction() {
			super("Action.ViewContextMenu", EmpireMainWindow.this, ResourceFinder.Folder.APP, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			int playerId = getCurrentPlayerId();
			if (Player.ID_NONE != playerId) {
				PlayfieldPosition pos = gameFacadeProxy.getPositionInFocus(playerId);
				actionAtPosition(pos);
			}
		}

		@Override
		public boolean isToBeEnabled() {
			final int playerId = getCurrentPlayerId();
			boolean isEnabled = false;
			if (!isBusy() && Player.ID_NONE != playerId &&
					gameFacadeProxy.isDefaultPerspective(playerId)) {
				GameFacade.UserMapTileContextOptions mtco =
					gameFacadeProxy.collectMapTileContextOptions(playerId, null);
				List<Order> orders = mtco.orders;
				List<Commandable> commandables = mtco.commandables;
				if (!CollectionUtil.isNullOrEmpty(orders)
						|| !CollectionUtil.isNullOrEmpty(commandables)) {
					isEnabled = true;
				}
			}
			return isEnabled;
		}
	}

	/**
	 * Disabled while the turn may be finished.
	 */
	class ViewCenterAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public ViewCenterAction() {
			super("Action.ViewCenter", EmpireMainWindow.this, ResourceFinder.Folder.APP, false);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			centerScreen(true);
		}

		@Override
		public boolean isToBeEnabled() {
			int playerId = getCurrentPlayerId();
			return Player.ID_NONE != playerId
					&& !gameFacadeProxy.isFinishTurnEnabled(playerId);
		}
	}

	/**
	 * Enabled only when the environment allows exiting and the viewed player is the facade's
	 * current player.
	 */
	class SaveGameAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public SaveGameAction() {
			super("Action.SaveGame", EmpireMainWindow.this, ResourceFinder.Folder.APP, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			saveGame(this);
		}

		@Override
		public boolean isToBeEnabled() {
			int playerId = getCurrentPlayerId();
			return getApplicationEnvironment().isExitable() && Player.ID_NONE != playerId
					&& gameFacadeProxy.getCurrentPlayerId() == playerId;
		}
	}

	/**
	 * Loading is offered only while no game runs.
	 */
	class LoadGameAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public LoadGameAction() {
			super("Action.LoadGame", EmpireMainWindow.this, ResourceFinder.Folder.APP, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			loadGame();
		}

		@Override
		public boolean isToBeEnabled() {
			return !isGameRunning() && getApplicationEnvironment().isExitable();
		}
	}

	class ResignPlayerAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public ResignPlayerAction() {
			super("Action.ResignPlayer", EmpireMainWindow.this, ResourceFinder.Folder.APP, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			resignCurrentPlayer();
		}

		@Override
		public boolean isToBeEnabled() {
			return Player.ID_NONE != getCurrentPlayerId();
		}
	}

	/**
	 * Yes/cancel question naming the existing file; isOutputFileValid reads the answer.
	 */
	protected class FileOverwriteSafetyQuestionDialog extends JInfoDialog {

		private static final long serialVersionUID = 1L;

		public FileOverwriteSafetyQuestionDialog(ApplicationMainWindow parent, PedAction action, File file) {
			super(parent);
			setTitle(getMessages().getText("Action.SaveGame.Overwrite.Text"));
			setOptionPaneParams(
				parent.getMessages().getString("Action.SaveGame.Overwrite.SafetyQuestion", null, new String[] {file.getName()}),
				JOptionPane.QUESTION_MESSAGE
			);
			setOptionType(JOptionPane.OK_CANCEL_OPTION);
			finishLayout();
		}
	}

	/**
	 * Enabled only while a game runs; StartNewGameAction below is its opposite.
	 */
	static class ExitGameAction extends de.selvodor.tools.gui.ApplicationMainWindow.ExitGameAction {
		private static final long serialVersionUID = 1L;

		public ExitGameAction(ApplicationMainWindow parent) {
			super(parent);
		}

		@Override
		public boolean isToBeEnabled() {
			return ((EmpireMainWindow) getParent()).isGameRunning();
		}
	}

	static class StartNewGameAction extends de.selvodor.tools.gui.ApplicationMainWindow.StartNewGameAction {
		private static final long serialVersionUID = 1L;

		public StartNewGameAction(ApplicationMainWindow parent) {
			super(parent);
		}

		@Override
		public boolean isToBeEnabled() {
			return !((EmpireMainWindow) getParent()).isGameRunning();
		}
	}

	long getStep() {
		return step;
	}

	/**
	 * Orders states by turn, then by player id, then by whether the get-ready dialog was shown;
	 * the subtractions stay small for turn and player values.
	 */
	private static class GameStateLocal implements Comparable<GameStateLocal> {
		public final int turn;
		public final int playerId;
		public final boolean hasShownPlayerGetReadyDialog;

		public GameStateLocal(int turn, int playerId, boolean hasShownPlayerGetReadyDialog) {
			this.turn = turn;
			this.playerId = playerId;
			this.hasShownPlayerGetReadyDialog = hasShownPlayerGetReadyDialog;
		}

		@Override
		public int compareTo(GameStateLocal other) {
			int diff;
			if (turn != other.turn) {
				diff = turn - other.turn;
			} else if (playerId != other.playerId) {
				diff = playerId - other.playerId;
			} else if (hasShownPlayerGetReadyDialog != other.hasShownPlayerGetReadyDialog) {
				diff = (hasShownPlayerGetReadyDialog ? 1 : 0) - (other.hasShownPlayerGetReadyDialog ? 1 : 0);
			} else {
				diff = 0;
			}
			return diff;
		}

		@Override
		public String toString() {
			return "("
				+ turn
				+ "," + playerId
				+ "," + hasShownPlayerGetReadyDialog
				+")";
		}
	}

	/**
	 * True while the window waits for the get-ready dialog; step() does not step the player
	 * meanwhile.
	 */
	public boolean isGetReady() {
		return getDialogWaitingFor() instanceof PlayerGetReadyDialog;
	}

	/**
	 * True while a naming or production dialog is awaited; step() holds the player's step and
	 * setWaitingForModal applies the dialog's result.
	 */
	public boolean isUnitLocked() {
		PedJDialog dialog = getDialogWaitingFor();
		return dialog instanceof CityProductionDialog || dialog instanceof NamingDialog;
	}

	/**
	 * All effect sounds share slot 0, so a new one stops the one before. A missing sound plays
	 * nothing, and playback errors are logged instead of being passed on.
	 */
	public void playSound(String soundToPlay) {
		if (isSoundOn()) {
			SoundClip sc = sounds.findSound(soundToPlay);
			logger.trace("playing sound " + soundToPlay);
			if (null != sc) {
				try {
					SoundClip.stop(currentClips[0]);
					currentClips[0] = sc.play();
				} catch (NullPointerException npe) {
					logger.warn("Unexpected exception playing sound for event " + soundToPlay, npe);
				} catch (OutOfMemoryError oome) {
					logger.warn("Unexpected exception playing sound for event " + soundToPlay, oome);
				}
			}
		}
	}

	@Override
	protected void handleTitleStateTransition(TitleStateTransition tst) {
		logger.trace("handleTitleStateTransition(" + tst.toString() + ") started");
		switch (tst) {
		case STOP:
			for (int clipIdx = 0; clipIdx < currentClips.length; clipIdx++) {
				SoundClip.stop(currentClips[clipIdx]);
				currentClips[clipIdx] = null;
			}
			break;
		case PAUSE:
			for (int clipIdx = 0; clipIdx < currentClips.length; clipIdx++) {
				SoundClip.pauseOrResume(currentClips[clipIdx], /*resume*/false);
			}
			break;
		case RESUME:
			for (int clipIdx = 0; clipIdx < currentClips.length; clipIdx++) {
				SoundClip.pauseOrResume(currentClips[clipIdx], /*resume*/true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks each channel for a clip at this step; a null clip leaves that channel playing as it is,
	 * and any other clip replaces it.
	 */
	private void playTitleMusic(int step) {
		if (isSoundOn()) {
			Clip[] clipsToSet = new Clip[currentClips.length];
			for (int clipIdx = 0; clipIdx < clipsToSet.length; clipIdx++) {
				clipsToSet[clipIdx] = sounds.createTitleSoundClip(clipIdx, step);
			}

			for (int clipIdx = 0; clipIdx < clipsToSet.length; clipIdx++) {
				if (null != clipsToSet[clipIdx]) {
					SoundClip.stop(currentClips[clipIdx]);
					currentClips[clipIdx] = clipsToSet[clipIdx];
					SoundClip.play(currentClips[clipIdx]);
				}
			}
		}
	}

	public boolean isSoundOn() {
		return soundOnOffAction.isOn();
	}

	@Override
	synchronized public void step(int playersMask) {}

}
