package de.selvodor.tools;

import de.selvodor.tools.log.Logger;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The translated texts of an application, read from a resource bundle in the current locale,
 * with fill-ins for the markers %0..%9.
 * <p>
 * The bundle of a locale never falls back to the JVM's default locale: the root file (without
 * locale suffix) is the last parent of every locale.
 */
public class Messages {

	/** Whether a name is to be translated. */
	public enum I18NedOrNot {
		/** translated through the bundle */
		I18N,
		/** as given to the constructor */
		NOT_I18N
	}

	/** The locales an application offers by default: English (the root bundle) and German. */
	public static final Locale[] DEFAULT_LOCALES = { Locale.ENGLISH, Locale.GERMAN };

	private final Logger logger = Logger.getLogger(getClass());

	private static final String KEY_APPLICATION_NAME = "Application.Name";

	private final String bundleBaseName;
	private final String applicationName;
	private final String version;
	private final String copyright;
	private final Locale[] locales;
	/** Version of the bundle format the application's files are written for; informative only. */
	private final int bundleFormatVersion;

	private volatile Locale currentLocale;
	private volatile ResourceBundle bundle;

	/**
	 * @param bundleBaseName      base name of the resource bundle, e.g. "com.example.messages"
	 * @param applicationName     name of the application (used when the bundle has no "Application.Name")
	 * @param version             version text, e.g. "v1.1"
	 * @param copyright           copyright message
	 * @param shortDescription    one-line description of the application
	 * @param longDescription     longer description of the application
	 * @param locales             the locales offered (e.g. {@link #DEFAULT_LOCALES}); the first is the fallback
	 * @param language            language code of the starting locale, or null for the JVM default
	 * @param bundleFormatVersion version of the bundle format (kept for information; no behaviour depends on it)
	 */
	public Messages(String bundleBaseName, String applicationName, String version, String copyright,
			String shortDescription, String longDescription, Locale[] locales, String language,
			int bundleFormatVersion) {
		this.bundleBaseName = bundleBaseName;
		this.applicationName = applicationName;
		this.version = version;
		this.copyright = copyright;
		this.locales = (null == locales || 0 == locales.length) ? DEFAULT_LOCALES.clone() : locales.clone();
		this.bundleFormatVersion = bundleFormatVersion;

		Locale start = null;
		if (null != language && !language.trim().isEmpty()) {
			start = findAvailable(new Locale(language.trim()));
			if (null == start) {
				logger.warn("Language \"" + language + "\" is not available; using the default");
			}
		}
		if (null == start) {
			start = findAvailable(Locale.getDefault());
		}
		if (null == start) {
			start = this.locales[0];
		}
		load(start);
	}

	/**
	 * Switches to the given locale (or the available locale of its language) and reloads the
	 * bundle; an unavailable locale gives the first available one.
	 */
	public void setLocale(Locale locale) {
		Locale l = null == locale ? null : findAvailable(locale);
		if (null == l) {
			logger.warn("Locale " + locale + " is not available; using " + locales[0]);
			l = locales[0];
		}
		load(l);
	}

	/** @return the current locale, one of {@link #getAvailableLocales()} */
	public Locale getCurrentLocale() {
		return currentLocale;
	}

	/** @return the locales offered, in the order given to the constructor */
	public Locale[] getAvailableLocales() {
		return locales.clone();
	}

	/**
	 * @return true when the bundle of the current locale has this key
	 */
	public boolean hasKey(String key) {
		ResourceBundle b = bundle;
		return null != key && null != b && b.containsKey(key);
	}

	/**
	 * @return the text of the key, with fill-in markers left as they are; "!key!" (and a warning)
	 *         when the key is missing
	 */
	public String getString(String key) {
		ResourceBundle b = bundle;
		if (null != key && null != b && b.containsKey(key)) {
			return b.getString(key);
		}
		logger.warn("Missing message key \"" + key + "\" for locale " + currentLocale);
		return "!" + key + "!";
	}

	/**
	 * @param key     message key, may be null
	 * @param pattern text used when the key is null or missing, may be null
	 * @param fillIns values for %0..%9, may be null
	 * @return the text of the key (or the pattern) with the fill-ins put in
	 */
	public String getString(String key, String pattern, Object[] fillIns) {
		String text;
		ResourceBundle b = bundle;
		if (null != key && null != b && b.containsKey(key)) {
			text = b.getString(key);
		} else if (null != pattern) {
			text = pattern;
		} else {
			logger.warn("Missing message key \"" + key + "\" for locale " + currentLocale);
			text = "!" + key + "!";
		}
		return fillIn(text, fillIns);
	}

	/**
	 * @return the translated text (see {@link #getString(String, String, Object[])})
	 */
	public String getString(I18NStringWithFillIns text) {
		if (null == text) {
			return "";
		}
		return getString(text.key, text.pattern, text.fillIns);
	}

	/** @return getString(key + ".Text") */
	public String getText(String key) {
		return getString(key + ".Text");
	}

	/** @return getString(key + ".Text", pattern, fillIns) */
	public String getText(String key, String pattern, Object[] fillIns) {
		return getString(key + ".Text", pattern, fillIns);
	}

	/** @return getString(text): the text's key is used as it is */
	public String getText(I18NStringWithFillIns text) {
		return getString(text);
	}

	/** @return getString(key + ".ToolTip") */
	public String getShortDescription(String key) {
		return getString(key + ".ToolTip");
	}

	/**
	 * @return the translated "Application.Name" if asked for and present, else the name given to
	 *         the constructor
	 */
	public String getApplicationName(I18NedOrNot i18ned) {
		if (I18NedOrNot.I18N == i18ned && hasKey(KEY_APPLICATION_NAME)) {
			return getString(KEY_APPLICATION_NAME);
		}
		return applicationName;
	}

	/** @return name and version, e.g. "Demo v1.1" */
	public String getApplicationTitle() {
		return applicationName + " " + version;
	}

	/** @return the copyright message */
	public String getApplicationCopyrightMessage() {
		return copyright;
	}

	@Override
	public String toString() {
		return "Messages[" + bundleBaseName + ", " + currentLocale + ", " + applicationName + " " + version
				+ ", format " + bundleFormatVersion + "]";
	}

	// ------------------------------------------------------------------------

	/** @return the offered locale equal to l, else the first of l's language, else null */
	private Locale findAvailable(Locale l) {
		for (Locale a : locales) {
			if (a.equals(l)) {
				return a;
			}
		}
		for (Locale a : locales) {
			if (a.getLanguage().equals(l.getLanguage())) {
				return a;
			}
		}
		return null;
	}

	private void load(Locale locale) {
		ResourceBundle b = null;
		try {
			ClassLoader loader = Messages.class.getClassLoader();
			if (null == loader) {
				loader = ClassLoader.getSystemClassLoader();
			}
			b = ResourceBundle.getBundle(bundleBaseName, locale, loader,
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
		} catch (MissingResourceException e) {
			logger.error("No message bundle \"" + bundleBaseName + "\" for locale " + locale, e);
		}
		this.bundle = b;
		this.currentLocale = locale;
	}

	/**
	 * Replaces %0..%9 by the resolved fill-ins; markers without fill-in stay as they are.
	 */
	private String fillIn(String text, Object[] fillIns) {
		if (null == fillIns || 0 == fillIns.length || text.indexOf('%') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length() + 32);
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			if ('%' == c && i + 1 < n) {
				char d = text.charAt(i + 1);
				if (d >= '0' && d <= '9' && d - '0' < fillIns.length) {
					sb.append(resolve(fillIns[d - '0']));
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private String resolve(Object fillIn) {
		if (null == fillIn) {
			return "";
		}
		if (fillIn instanceof I18NStringWithFillIns) {
			return getString((I18NStringWithFillIns) fillIn);
		}
		return String.valueOf(fillIn);
	}
}
