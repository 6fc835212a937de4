package de.selvodor.tools.gui;

import de.selvodor.tools.Messages;
import de.selvodor.tools.log.Logger;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * A key that triggers a player action: its key code (from the bundle, else a default) and its display string.
 */
public class UserGameActionInput {

	private final Logger logger = Logger.getLogger(getClass());

	/** The key code (KeyEvent.VK_...) of the key. */
	public final int keyCode;
	/** The key as shown to the user: the bundle's keyStrokeI18nKey + ".Text" if present, else the JDK's key text. */
	public final String keyCodeString;
	/** Index of the player the key belongs to. */
	public final int playerIdx;
	/** The action (bits) the key triggers. */
	public final int playerAction;

	/**
	 * @param keyStrokeI18nKey
	 *            bundle key whose value is a KeyStroke string such as "NUMPAD4"; when the bundle lacks it (or the
	 *            value is no key stroke), defaultKeyCode is used
	 */
	public UserGameActionInput(Messages messages, String keyStrokeI18nKey, int defaultKeyCode, int playerIdx,
			int playerAction) {
		int code = defaultKeyCode;
		if (null != messages && messages.hasKey(keyStrokeI18nKey)) {
			String value = messages.getString(keyStrokeI18nKey).trim();
			KeyStroke keyStroke = KeyStroke.getKeyStroke(value);
			if (null != keyStroke && KeyEvent.VK_UNDEFINED != keyStroke.getKeyCode()) {
				code = keyStroke.getKeyCode();
			} else {
				logger.warn("Value \"" + value + "\" of " + keyStrokeI18nKey + " is no key stroke; using "
						+ KeyEvent.getKeyText(defaultKeyCode));
			}
		}
		this.keyCode = code;
		if (null != messages && messages.hasKey(keyStrokeI18nKey + ".Text")) {
			this.keyCodeString = messages.getString(keyStrokeI18nKey + ".Text");
		} else {
			this.keyCodeString = KeyEvent.getKeyText(code);
		}
		this.playerIdx = playerIdx;
		this.playerAction = playerAction;
	}

	@Override
	public String toString() {
		return "UserGameActionInput[" + keyCodeString + " -> player " + playerIdx + " action " + playerAction + "]";
	}
}
