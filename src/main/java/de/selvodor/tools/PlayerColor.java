package de.selvodor.tools;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A player's colour pair (foreground and background) with its message key, registered by id
 * through {@link #init(PlayerColor[])}.
 */
public class PlayerColor implements Idable {

	/** The registered colours by id. */
	private static volatile Map<Integer, PlayerColor> registry = Collections.emptyMap();

	private final int id;
	private final String messageKey;
	private final Color color;
	private final Color background;

	/**
	 * @param id               id of the colour
	 * @param messageKey       message key of the colour's name
	 * @param foregroundRgbHex foreground as hex RGB, e.g. "FF0000" (a leading "#" or "0x" is allowed)
	 * @param backgroundRgbHex background as hex RGB
	 */
	public PlayerColor(int id, String messageKey, String foregroundRgbHex, String backgroundRgbHex) {
		this.id = id;
		this.messageKey = messageKey;
		this.color = parseRgb(foregroundRgbHex);
		this.background = parseRgb(backgroundRgbHex);
	}

	/**
	 * Replaces the registered colours by the given ones.
	 */
	public static void init(PlayerColor[] colors) {
		Map<Integer, PlayerColor> map = new HashMap<>();
		if (null != colors) {
			for (PlayerColor c : colors) {
				map.put(c.getId(), c);
			}
		}
		registry = Collections.unmodifiableMap(map);
	}

	/**
	 * @return the registered colour with this id, or null
	 */
	public static PlayerColor get(int id) {
		return registry.get(id);
	}

	@Override
	public int getId() {
		return id;
	}

	/** @return the message key of the colour's name */
	public String getKey() {
		return messageKey;
	}

	/** @return the foreground colour */
	public Color getColor() {
		return color;
	}

	/** @return the background colour */
	public Color getBackground() {
		return background;
	}

	@Override
	public String toString() {
		return messageKey;
	}

	private static Color parseRgb(String hex) {
		String s = hex.trim();
		if (s.startsWith("#")) {
			s = s.substring(1);
		} else if (s.startsWith("0x") || s.startsWith("0X")) {
			s = s.substring(2);
		}
		return new Color(Integer.parseInt(s, 16) & 0xFFFFFF);
	}
}
