package de.selvodor.tools.gui;

import de.selvodor.tools.ApplicationEnvironment;
import de.selvodor.tools.FinishableThread;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Messages;
import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.TextDocumentBuilder;
import de.selvodor.tools.TextDocumentType;
import de.selvodor.tools.TextFormatter;
import de.selvodor.tools.log.Logger;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Main window of an application: actions and menus labelled from the bundle (and relabelled on a switch of the
 * locale), the run thread stepping the window, the bookkeeping of modal dialogs, widget factories for the dialogs,
 * and the help and about documents.
 * <p>
 * Labels follow the key suffixes of the bundle: prefix + ".Text" (label), ".Mnemonic" (one character), ".Accelerator"
 * (KeyStroke string), ".ToolTip"; icons are prefix + ".png" in the action's resource folder. All but the label are
 * optional.
 */
public abstract class ApplicationMainWindow extends JFrame implements KeyListener {

	private static final long serialVersionUID = 1L;

	/** For toArray(..) of column lists. */
	protected static final TextFormatter.ColumnInfo[] CI_TEMPLATE = new TextFormatter.ColumnInfo[0];

	private final Logger logger = Logger.getLogger(getClass());

	/**
	 * What happens to the title state (the title music) when the run stops (a game was created, loaded or ended),
	 * pauses (a dialog opens) or resumes.
	 */
	public enum TitleStateTransition {
		STOP, PAUSE, RESUME
	}

	/**
	 * Every action shown in a menu (createActionItem, createRadioButtonActionItem; others are added by the subclass):
	 * relabelled by switchLocale. May be changed and iterated by different threads.
	 */
	protected List<Action> allActions = new CopyOnWriteArrayList<Action>();

	protected PedAction startNewGameAction;
	protected PedAction exitGameAction;
	protected PedAction quitAction;
	protected PedAction helpAction;
	protected PedAction aboutAction;

	private final transient ApplicationEnvironment applicationEnvironment;
	private final transient Messages messages;

	/** Menus created by createJMenu, relabelled by switchLocale. */
	private final List<PedJMenu> allMenus = new ArrayList<PedJMenu>();
	/** Items of the menus created by createLocalesMenu. */
	private final List<LocaleItem> localeItems = new ArrayList<LocaleItem>();

	private transient volatile FinishableThread runThread = null;
	private volatile boolean isRunPaused = false;

	/** The modal dialogs open now, the latest first. */
	private final Deque<PedJDialog> dialogsWaitingFor = new ArrayDeque<PedJDialog>();

	/**
	 * @param applicationEnvironment
	 *            the application; it must be an ApplicationOrApplet, whose messages the window uses
	 */
	public ApplicationMainWindow(ApplicationEnvironment applicationEnvironment) {
		super();
		this.applicationEnvironment = applicationEnvironment;
		ApplicationOrApplet application = (ApplicationOrApplet) applicationEnvironment;
		this.messages = application.getMessages();
		JComponent.setDefaultLocale(messages.getCurrentLocale());
		setTitle(messages.getApplicationTitle());

		quitAction = new QuitAction();
		helpAction = new HelpAction();
		aboutAction = new AboutAction();

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quitAction.actionPerformed(new ActionEvent(ApplicationMainWindow.this, ActionEvent.ACTION_PERFORMED, "quit"));
			}
		});
	}

	public ApplicationEnvironment getApplicationEnvironment() {
		return applicationEnvironment;
	}

	public Messages getMessages() {
		return messages;
	}

	// ------------------------------------------------------------------------

	/** Starts a new game (File menu); nothing here. */
	public void startNewGame() {
	}

	/** Ends the running game (File menu); nothing here. */
	public void exitGame() {
	}

	/** Zooms in (negative) or out (positive) by levels; called by JScrollAndZoomPane on ctrl + mouse wheel. */
	public void changeZoomLevel(int levelChange) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	// ------------------------------------------------------------------------

	/** The thread that steps the window. */
	public abstract FinishableThread createRunThread();

	/** One step of the application, called by the run thread (not on the event thread). */
	public void step() {
	}

	/** Milliseconds from one step to the next. */
	public long getSleepDelay() {
		return 100;
	}

	/**
	 * Starts (creating the run thread on first use) or resumes the run, or pauses it (no steps until resumed).
	 */
	public void pauseOrResumeRun(boolean startOrResume) {
		if (startOrResume) {
			isRunPaused = false;
			FinishableThread thread = runThread;
			if (null == thread || thread.isFinished() || !thread.isAlive()) {
				thread = createRunThread();
				runThread = thread;
				if (null != thread) {
					thread.start();
				}
			}
		} else {
			isRunPaused = true;
		}
	}

	/** Hook for pausing (false) or starting/resuming (true) the run; here pauseOrResumeRun. */
	protected void pauseOrResume(boolean startOrResume) {
		pauseOrResumeRun(startOrResume);
	}

	/**
	 * Pauses a running run before a dialog opens, and tells the title state.
	 *
	 * @return whether it paused the run (to be passed to pauseEnd)
	 */
	public boolean pauseBegin() {
		boolean paused = false;
		if (null != runThread && !isRunPaused) {
			pauseOrResume(false);
			handleTitleStateTransition(TitleStateTransition.PAUSE);
			paused = true;
		}
		return paused;
	}

	/**
	 * Resumes the run if pauseBegin paused it, and repaints when asked.
	 */
	public void pauseEnd(boolean paused, boolean needsRefresh) {
		if (paused) {
			handleTitleStateTransition(TitleStateTransition.RESUME);
			pauseOrResume(true);
		}
		if (needsRefresh) {
			repaint();
		}
	}

	/** Stops, pauses or resumes what plays in the title state (e.g. music); nothing here. */
	protected void handleTitleStateTransition(TitleStateTransition tst) {
	}

	boolean isRunPaused() {
		return isRunPaused;
	}

	// ------------------------------------------------------------------------

	/**
	 * Called by a dialog when it opens (true) and closes (false); dialogs opened while another is open are stacked.
	 */
	public void setWaitingForModal(PedJDialog dialog, boolean waitingForDialog) {
		synchronized (dialogsWaitingFor) {
			if (waitingForDialog) {
				dialogsWaitingFor.remove(dialog);
				dialogsWaitingFor.push(dialog);
			} else {
				dialogsWaitingFor.remove(dialog);
			}
		}
		logger.debug("setWaitingForModal(" + (null == dialog ? null : dialog.getClass().getSimpleName() + "[" + dialog.getTitle() + "]")
				+ ", " + waitingForDialog + ")");
	}

	public boolean isWaitingForModal() {
		synchronized (dialogsWaitingFor) {
			return !dialogsWaitingFor.isEmpty();
		}
	}

	/** The latest modal dialog still open, or null. */
	public PedJDialog getDialogWaitingFor() {
		synchronized (dialogsWaitingFor) {
			return dialogsWaitingFor.peek();
		}
	}

	// ------------------------------------------------------------------------

	public JMenuBar createJMenuBar() {
		return new JMenuBar();
	}

	/** A menu labelled from i18nKey (relabelled on a switch of the locale), without icon. */
	public PedJMenu createJMenu(String i18nKey) {
		return createJMenu(i18nKey, null);
	}

	/** A menu labelled from i18nKey (relabelled on a switch of the locale); icon i18nKey + ".png" in the folder. */
	public PedJMenu createJMenu(String i18nKey, ResourceFinder.Folder folder) {
		PedJMenu menu = new PedJMenu(i18nKey, folder);
		putValues(menu);
		allMenus.add(menu);
		return menu;
	}

	/**
	 * Adds an item of the action to the menu (a check box item for a CheckBoxMenuItemAction); see allActions. An
	 * action that is not to be defined (isToBeDefined) gets no item.
	 */
	public void createActionItem(JMenu menu, PedAction action) {
		if (null == action || !action.isToBeDefined()) {
			return;
		}
		JMenuItem item = action instanceof CheckBoxMenuItemAction ? new JCheckBoxMenuItem(action) : new JMenuItem(action);
		if (null != menu) {
			menu.add(item);
		}
		registerAction(action);
	}

	/** A radio button item of the action, added to the group and (if not null) the menu; see allActions. */
	public JRadioButtonMenuItem createRadioButtonActionItem(JMenu menu, PedAction action, ButtonGroup bg) {
		JRadioButtonMenuItem item = createRadioButtonMenuItem(bg, action);
		if (null != menu) {
			menu.add(item);
		}
		registerAction(action);
		return item;
	}

	/** A radio button item of the action in the group; the action is NOT added to allActions. */
	public JRadioButtonMenuItem createRadioButtonMenuItem(ButtonGroup bg, PedAction action) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
		if (null != bg) {
			bg.add(item);
		}
		return item;
	}

	private void registerAction(Action action) {
		if (!allActions.contains(action)) {
			allActions.add(action);
		}
	}

	/**
	 * Takes the action's values from the bundle by its message key prefix: NAME (prefix + ".Text" with the action's
	 * fill-ins, "..." appended when it starts a dialog and the text has none), MNEMONIC_KEY, ACCELERATOR_KEY,
	 * SHORT_DESCRIPTION (".ToolTip" with the fill-ins) and SMALL_ICON (prefix + ".png" in the action's folder; not
	 * touched without folder).
	 */
	public void putValues(PedAction action) {
		putValues(action, true);
	}

	void putValues(PedAction action, boolean isWithName) {
		String prefix = action.getMessageKeyPrefix();
		if (null == prefix) {
			return;
		}
		Object[] params = action.getI18NParams();
		if (isWithName) {
			String name = messages.getString(prefix + ".Text", null, params);
			boolean hasDots = name.endsWith("...") || name.endsWith("\u2026");
			action.putValue(Action.NAME, action.isStartingDialog() && !hasDots ? name + "..." : name);
		}
		action.putValue(Action.MNEMONIC_KEY, findMnemonic(prefix));
		action.putValue(Action.ACCELERATOR_KEY, findAccelerator(prefix));
		action.putValue(Action.SHORT_DESCRIPTION,
				messages.hasKey(prefix + ".ToolTip") ? messages.getString(prefix + ".ToolTip", null, params) : null);
		if (null != action.getFolder()) {
			action.putValue(Action.SMALL_ICON, PedJDialog.findIcon(this, prefix, action.getFolder()));
		}
	}

	/**
	 * Labels the button: the text's key is a message key prefix (text from key + ".Text", the text's pattern when
	 * missing, with its fill-ins), mnemonic and tool tip from the optional ".Mnemonic" and ".ToolTip".
	 */
	public void putValues(AbstractButton button, I18NStringWithFillIns text) {
		String prefix = text.key;
		button.setText(messages.getString(null == prefix ? null : prefix + ".Text", text.pattern, text.fillIns));
		Integer mnemonic = null == prefix ? null : findMnemonic(prefix);
		button.setMnemonic(null == mnemonic ? 0 : mnemonic.intValue());
		if (null != prefix && messages.hasKey(prefix + ".ToolTip")) {
			button.setToolTipText(messages.getString(prefix + ".ToolTip", null, text.fillIns));
		}
	}

	private void putValues(PedJMenu menu) {
		menu.setText(messages.getText(menu.i18nKey));
		Integer mnemonic = findMnemonic(menu.i18nKey);
		menu.setMnemonic(null == mnemonic ? 0 : mnemonic.intValue());
		menu.setToolTipText(messages.hasKey(menu.i18nKey + ".ToolTip") ? messages.getShortDescription(menu.i18nKey) : null);
		if (null != menu.folder) {
			menu.setIcon(PedJDialog.findIcon(this, menu.i18nKey, menu.folder));
		}
	}

	/** The key code of the first character of prefix + ".Mnemonic", or null. */
	private Integer findMnemonic(String prefix) {
		String key = prefix + ".Mnemonic";
		if (!messages.hasKey(key)) {
			return null;
		}
		String value = messages.getString(key).trim();
		if (value.isEmpty()) {
			return null;
		}
		int code = KeyEvent.getExtendedKeyCodeForChar(value.charAt(0));
		return KeyEvent.VK_UNDEFINED == code ? null : Integer.valueOf(code);
	}

	/** The key stroke of prefix + ".Accelerator", or null. */
	private KeyStroke findAccelerator(String prefix) {
		String key = prefix + ".Accelerator";
		if (!messages.hasKey(key)) {
			return null;
		}
		String value = messages.getString(key).trim();
		KeyStroke keyStroke = value.isEmpty() ? null : KeyStroke.getKeyStroke(value);
		if (null == keyStroke && !value.isEmpty()) {
			logger.warn("Value \"" + value + "\" of " + key + " is no key stroke");
		}
		return keyStroke;
	}

	/**
	 * Switches the messages to the locale and relabels every action in allActions and every menu of createJMenu.
	 */
	public void switchLocale(Locale locale) {
		messages.setLocale(locale);
		Locale current = messages.getCurrentLocale();
		JComponent.setDefaultLocale(current);
		setLocale(current);
		for (Action action : allActions) {
			if (action instanceof PedAction) {
				putValues((PedAction) action);
			}
		}
		for (PedJMenu menu : allMenus) {
			putValues(menu);
		}
		updateLocaleItems();
		setTitle(messages.getApplicationTitle());
	}

	/** A menu (key "Menu.Language") with a radio item per locale of the messages, named in its own language. */
	public JMenu createLocalesMenu() {
		PedJMenu menu = createJMenu("Menu.Language", ResourceFinder.Folder.COMMON);
		ButtonGroup bg = new ButtonGroup();
		for (final Locale locale : messages.getAvailableLocales()) {
			String name = locale.getDisplayName(locale);
			if (!name.isEmpty()) {
				name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
			}
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					switchLocale(locale);
				}
			});
			bg.add(item);
			menu.add(item);
			localeItems.add(new LocaleItem(locale, item));
		}
		updateLocaleItems();
		return menu;
	}

	private void updateLocaleItems() {
		Locale current = messages.getCurrentLocale();
		for (LocaleItem li : localeItems) {
			li.item.setSelected(li.locale.equals(current));
		}
	}

	/** A menu (key "Menu.LookAndFeel") with a radio item per installed look and feel. */
	public JMenu createLAFMenu() {
		PedJMenu menu = createJMenu("Menu.LookAndFeel", ResourceFinder.Folder.COMMON);
		ButtonGroup bg = new ButtonGroup();
		String currentClassName = UIManager.getLookAndFeel() == null ? null : UIManager.getLookAndFeel().getClass().getName();
		for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(info.getName(), info.getClassName().equals(currentClassName));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					switchLookAndFeel(info.getClassName());
				}
			});
			bg.add(item);
			menu.add(item);
		}
		return menu;
	}

	private void switchLookAndFeel(String className) {
		try {
			UIManager.setLookAndFeel(className);
			for (Window window : Window.getWindows()) {
				SwingUtilities.updateComponentTreeUI(window);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to switch to the look and feel " + className, e);
		}
	}

	// ------------------------------------------------------------------------

	/** A button labelled from the key (a prefix, or a ".Text" key): text, optional mnemonic and tool tip. */
	public JButton createButton(String i18nKey) {
		JButton button = new JButton();
		putValues(button, new I18NStringWithFillIns(toPrefix(i18nKey), null, (Object[]) null));
		return button;
	}

	/** A label with the text of the key (a prefix, or a ".Text" key) and the optional tool tip. */
	public JLabel createLabel(String i18nKey) {
		String prefix = toPrefix(i18nKey);
		JLabel label = new JLabel(messages.getText(prefix));
		if (messages.hasKey(prefix + ".ToolTip")) {
			label.setToolTipText(messages.getShortDescription(prefix));
		}
		return label;
	}

	/** A label with the (translated) text and icon (may be null). */
	public static JLabel createLabel(String text, Icon icon) {
		JLabel label = new JLabel(text);
		label.setIcon(icon);
		return label;
	}

	/** A radio button labelled as putValues(AbstractButton, I18NStringWithFillIns) does. */
	public JRadioButton createRadioButton(I18NStringWithFillIns text) {
		JRadioButton button = new JRadioButton();
		putValues(button, text);
		return button;
	}

	/** A panel holding the component, centred. */
	public static JPanel createPanel(JComponent component) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.add(component);
		return panel;
	}

	/**
	 * A combo box of the values. A value V (its enum name, else its text) is shown with the text of
	 * i18nKey + "." + V (if the bundle has it; else the value's text) and the icon i18nKey + "." + V + ".png" in the
	 * folder (if any).
	 *
	 * @param selectedValue
	 *            the value selected first; null: the first
	 */
	public <T> JIconComboBox<T> createComboBox(T[] values, String i18nKey, Object selectedValue,
			ResourceFinder.Folder folder) {
		JIconComboBox<T> comboBox = new JIconComboBox<T>();
		for (T value : values) {
			comboBox.addItem(value);
			String key = i18nKey + "." + (value instanceof Enum<?> ? ((Enum<?>) value).name() : String.valueOf(value));
			String label = messages.hasKey(key + ".Text") ? messages.getText(key) : null;
			comboBox.setItemLabelAndIcon(value, label, PedJDialog.findIcon(this, key, folder));
		}
		if (null != selectedValue) {
			comboBox.setSelectedItem(selectedValue);
		}
		return comboBox;
	}

	/**
	 * Adds the element to a panel with GridBagLayout: its label (text from i18nKey + ".Text", optional tool tip and
	 * icon) and its component in one row; an element without component is a bold heading; children follow indented.
	 */
	public void addPropertyElementTo(JPanel panel, PropertyElement element, GridBagConstraints gbc) {
		PedJDialog.addPropertyElementTo(this, panel, element, gbc, 0);
	}

	/** Sets each row's height to the tallest preferred height of its cell renderers (at least the table's row height). */
	public static void adjustRowHeightsToRenderers(JTable table) {
		int minimum = table.getRowHeight();
		int spacing = table.getIntercellSpacing().height;
		for (int row = 0; row < table.getRowCount(); row++) {
			int height = minimum;
			for (int column = 0; column < table.getColumnCount(); column++) {
				TableCellRenderer renderer = table.getCellRenderer(row, column);
				Component c = table.prepareRenderer(renderer, row, column);
				height = Math.max(height, c.getPreferredSize().height + spacing);
			}
			if (height != table.getRowHeight(row)) {
				table.setRowHeight(row, height);
			}
		}
	}

	/** The message key prefix of a key that may end with ".Text". */
	private static String toPrefix(String i18nKey) {
		return null != i18nKey && i18nKey.endsWith(".Text") ? i18nKey.substring(0, i18nKey.length() - ".Text".length()) : i18nKey;
	}

	// ------------------------------------------------------------------------

	/** Builds the help document (showHelp shows it). */
	public abstract void buildHelpDocument(TextDocumentBuilder tdb);

	/**
	 * Describes the property elements of the dialog under a level 2 heading with the dialog's title (anchor
	 * "Help.Properties", optional body "Help.Properties.Content").
	 */
	public void buildPropertyDescriptions(TextDocumentBuilder tdb, PedJDialog dialog) {
		tdb.addContentPart(2, "Help.Properties", true, dialog.getTitle(), null);
		addDescriptionTable(tdb, dialog.getAllPropertyElements());
	}

	/**
	 * The content part of i18nKey (listed in the inventory when isInInventory), then a table of the elements: label
	 * (".Text") and description (the optional ".ToolTip"), children indented.
	 */
	public void buildPropertyDescriptions(TextDocumentBuilder tdb, int level, String i18nKey, PropertyElement[] elements,
			boolean isInInventory) {
		tdb.addContentPart(level, i18nKey, isInInventory, messages.getText(i18nKey), null);
		if (null != elements && 0 < elements.length) {
			addDescriptionTable(tdb, elements);
		}
	}

	/** As above for plain keys (label key + ".Text", description key + ".ToolTip"). */
	public void buildPropertyDescriptions(TextDocumentBuilder tdb, int level, String i18nKey, String[] keys,
			boolean isInInventory) {
		tdb.addContentPart(level, i18nKey, isInInventory, messages.getText(i18nKey), null);
		if (null != keys && 0 < keys.length) {
			beginDescriptionTable(tdb);
			for (String key : keys) {
				addDescriptionRow(tdb, key, 0, false);
			}
			tdb.endTable();
		}
	}

	private void beginDescriptionTable(TextDocumentBuilder tdb) {
		tdb.beginTable(null, new TextFormatter.TableInfo(tdb, false, true, TextFormatter.htmlAttribute("class", "properties"),
				new TextFormatter.ColumnInfo[] {
						new TextFormatter.ColumnInfo(35, TextFormatter.ALIGN_LEFT, ""), new TextFormatter.ColumnInfo(65, TextFormatter.ALIGN_LEFT, "") }));
	}

	private void addDescriptionTable(TextDocumentBuilder tdb, PropertyElement[] elements) {
		beginDescriptionTable(tdb);
		for (PropertyElement element : elements) {
			addDescriptionRows(tdb, element, 0);
		}
		tdb.endTable();
	}

	private void addDescriptionRows(TextDocumentBuilder tdb, PropertyElement element, int depth) {
		addDescriptionRow(tdb, element.i18nKey, depth, null == element.component);
		if (null != element.children) {
			for (PropertyElement child : element.children) {
				addDescriptionRows(tdb, child, depth + 1);
			}
		}
	}

	private void addDescriptionRow(TextDocumentBuilder tdb, String key, int depth, boolean isSection) {
		List<TextFormatter.TableCellInfo> cells = new ArrayList<TextFormatter.TableCellInfo>(2);
		cells.add(new TextFormatter.TableCellInfo(indent(depth) + html(messages.getText(key)), isSection ? "row" : null, -1, 1, 1));
		cells.add(new TextFormatter.TableCellInfo(
				messages.hasKey(key + ".ToolTip") ? html(messages.getShortDescription(key)) : ""));
		tdb.addTableRow(cells);
	}

	/** A level 2 part "Help.Menus", then per menu of the bar a level 3 part (the menu's key) with a table of its items. */
	public void buildMenuDescriptions(TextDocumentBuilder tdb, JMenuBar menuBar) {
		tdb.addContentPart(2, "Help.Menus");
		if (null == menuBar) {
			return;
		}
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			JMenu menu = menuBar.getMenu(i);
			if (null == menu) {
				continue;
			}
			String key = menu instanceof PedJMenu ? ((PedJMenu) menu).i18nKey : null;
			tdb.addContentPart(3, key, true, menu.getText(), null);
			tdb.beginTable(null, new TextFormatter.TableInfo(tdb, false, true, TextFormatter.htmlAttribute("class", "menu"),
					new TextFormatter.ColumnInfo[] {
							new TextFormatter.ColumnInfo(35, TextFormatter.ALIGN_LEFT, ""), new TextFormatter.ColumnInfo(15, TextFormatter.ALIGN_LEFT, ""),
							new TextFormatter.ColumnInfo(50, TextFormatter.ALIGN_LEFT, "") }));
			addMenuRows(tdb, menu, 0);
			tdb.endTable();
		}
	}

	private void addMenuRows(TextDocumentBuilder tdb, JMenu menu, int depth) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (null == item) {
				continue; // separator
			}
			boolean isSubmenu = item instanceof JMenu;
			List<TextFormatter.TableCellInfo> cells = new ArrayList<TextFormatter.TableCellInfo>(3);
			cells.add(new TextFormatter.TableCellInfo(indent(depth) + html(item.getText()), isSubmenu ? "row" : null, -1, 1, 1));
			cells.add(new TextFormatter.TableCellInfo(isSubmenu ? "" : html(acceleratorText(item.getAccelerator()))));
			cells.add(new TextFormatter.TableCellInfo(html(item.getToolTipText())));
			tdb.addTableRow(cells);
			if (isSubmenu) {
				addMenuRows(tdb, (JMenu) item, depth + 1);
			}
		}
	}

	private static String acceleratorText(KeyStroke keyStroke) {
		if (null == keyStroke) {
			return "";
		}
		String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
		String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
		return modifiers.isEmpty() ? key : modifiers + "+" + key;
	}

	/** A level 2 part "Help.Input", then the keyboard actions (buildKeyboardActionsDescription). */
	public void buildInputDescriptions(TextDocumentBuilder tdb, UserGameActionInput[] uais, boolean addPlayerIdColumns) {
		tdb.addContentPart(2, "Help.Input");
		buildKeyboardActionsDescription(tdb, uais, addPlayerIdColumns);
	}

	/** The keyboard actions of the keys (buildInputDescriptions). */
	protected abstract void buildKeyboardActionsDescription(TextDocumentBuilder tdb, UserGameActionInput[] uais,
			boolean addPlayerIdColumns);

	/** The text describing the key's action. */
	protected abstract String getKeyboardActionDescriptionText(UserGameActionInput uai);

	/** Shows the about box. */
	public abstract void showAboutBox();

	/** Builds the help document and shows it, at the anchor named reference if there is one. */
	private void showHelp(String reference) {
		boolean paused = pauseBegin();
		try {
			HtmlPaneDialog dialog;
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				TextDocumentBuilder tdb = new TextDocumentBuilder(messages);
				tdb.setTextDocumentType(TextDocumentType.HTML401_TRANSITIONAL);
				tdb.setResources(applicationEnvironment.resources());
				buildHelpDocument(tdb);
				dialog = new HtmlPaneDialog(this, tdb.getTitle(), tdb.result());
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
			dialog.setReference(reference);
			dialog.enterDialog();
		} finally {
			pauseEnd(paused, false);
		}
	}

	private static String html(String text) {
		return TextFormatter.escapeHtml(text);
	}

	private static String indent(int depth) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < depth * 4; i++) {
			b.append("&nbsp;");
		}
		return b.toString();
	}

	/** Ends the application: stops the title state and the run thread, closes the window, exits if exitable. */
	private void quit() {
		handleTitleStateTransition(TitleStateTransition.STOP);
		FinishableThread thread = runThread;
		runThread = null;
		if (null != thread) {
			thread.finish();
		}
		dispose();
		if (applicationEnvironment.isExitable()) {
			System.exit(0);
		}
	}

	// ------------------------------------------------------------------------

	private static class LocaleItem {
		final Locale locale;
		final JRadioButtonMenuItem item;

		LocaleItem(Locale locale, JRadioButtonMenuItem item) {
			this.locale = locale;
			this.item = item;
		}
	}

	/** Quits the application ("Action.Quit"); System.exit only when the environment is exitable. */
	private class QuitAction extends PedAction {
		private static final long serialVersionUID = 1L;

		QuitAction() {
			super("Action.Quit", ApplicationMainWindow.this, ResourceFinder.Folder.COMMON, false);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			quit();
		}
	}

	/**
	 * Shows the help ("Action.Help"). An action command naming an anchor of the help (e.g. the help key of a dialog's
	 * help button) scrolls there.
	 */
	private class HelpAction extends PedAction {
		private static final long serialVersionUID = 1L;

		HelpAction() {
			super("Action.Help", ApplicationMainWindow.this, ResourceFinder.Folder.COMMON, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			showHelp(null == ae ? null : ae.getActionCommand());
		}
	}

	/** Shows the about box ("Action.About"), with the run paused. */
	private class AboutAction extends PedAction {
		private static final long serialVersionUID = 1L;

		AboutAction() {
			super("Action.About", ApplicationMainWindow.this, ResourceFinder.Folder.COMMON, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			boolean paused = pauseBegin();
			try {
				showAboutBox();
			} finally {
				pauseEnd(paused, false);
			}
		}
	}

	/** Ends the running game ("Action.ExitGame"): the parent's exitGame(). */
	public static class ExitGameAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public ExitGameAction(ApplicationMainWindow parent) {
			super("Action.ExitGame", parent, ResourceFinder.Folder.COMMON, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			getParent().exitGame();
		}
	}

	/** Starts a new game ("Action.NewGame"): the parent's startNewGame(). */
	public static class StartNewGameAction extends PedAction {
		private static final long serialVersionUID = 1L;

		public StartNewGameAction(ApplicationMainWindow parent) {
			super("Action.NewGame", parent, ResourceFinder.Folder.COMMON, true);
		}

		@Override
		public void securedActionPerformed(ActionEvent ae) {
			getParent().startNewGame();
		}
	}
}
