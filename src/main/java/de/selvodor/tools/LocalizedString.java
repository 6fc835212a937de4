package de.selvodor.tools;

/**
 * A label whose text is the current translation of a message key (read anew on every
 * {@link #toString()}, so it follows locale switches).
 */
public class LocalizedString {

	private final Messages messages;
	private final String i18nKey;

	public LocalizedString(Messages messages, String i18nKey) {
		this.messages = messages;
		this.i18nKey = i18nKey;
	}

	/**
	 * @return the text of the key (messages.getText(i18nKey))
	 */
	@Override
	public String toString() {
		return messages.getText(i18nKey);
	}
}
