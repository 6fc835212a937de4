package de.selvodor.tools;

/**
 * Formatting helpers for fixed-width text and HTML, and the column, table and cell descriptions of TextDocumentBuilder.
 */
public class TextFormatter {

	/** Alignment values of format(..) and ColumnInfo. */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	TextFormatter() {
	}

	// ------------------------------------------------------------------------

	/** The text left-aligned and padded with blanks to the width; a longer text is kept whole. */
	public static String format(String s, int width) {
		return format(s, width, ALIGN_LEFT);
	}

	/**
	 * The text padded with blanks to the width: alignment 0 left, 1 centred, 2 right. A longer text is kept whole.
	 */
	public static String format(String s, int width, int alignment) {
		String text = String.valueOf(s);
		int missing = width - text.length();
		if (missing <= 0) {
			return text;
		}
		int left;
		switch (alignment) {
		case ALIGN_CENTER:
			left = missing / 2;
			break;
		case ALIGN_RIGHT:
			left = missing;
			break;
		default:
			left = 0;
			break;
		}
		StringBuilder b = new StringBuilder(width);
		appendBlanks(b, left);
		b.append(text);
		appendBlanks(b, missing - left);
		return b.toString();
	}

	/** The number right-aligned in the width. */
	public static String format(int i, int width) {
		return format(Integer.toString(i), width, ALIGN_RIGHT);
	}

	/** The number in the width with the alignment of format(String, int, int). */
	public static String format(int i, int width, int alignment) {
		return format(Integer.toString(i), width, alignment);
	}

	/** The number with the given count of decimals (decimal point '.'), right-aligned in the width. */
	public static String format(double d, int width, int decimals) {
		return format(String.format(java.util.Locale.ROOT, "%." + Math.max(0, decimals) + "f", d), width, ALIGN_RIGHT);
	}

	private static void appendBlanks(StringBuilder b, int count) {
		for (int i = 0; i < count; i++) {
			b.append(' ');
		}
	}

	// ------------------------------------------------------------------------

	/** An HTML attribute: name="value", the value escaped. */
	public static String htmlAttribute(String name, String value) {
		return name + "=\"" + escapeHtml(value) + "\"";
	}

	/** A link to the target (e.g. "#anchor") showing the text (plain text, escaped). */
	public String href(String target, String text) {
		return "<a " + htmlAttribute("href", target) + ">" + escapeHtml(text) + "</a>";
	}

	/** Plain text made safe for HTML; null gives "". */
	public static String escapeHtml(String text) {
		if (null == text) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------------------

	/**
	 * A table column: relative width, alignment (0 left, 1 centred, 2 right) and heading.
	 */
	public static class ColumnInfo {
		final int width;
		final int alignment;
		/** Plain heading text. */
		final String heading;
		/** Plain tool tip of the heading, or null. */
		final String toolTip;

		public ColumnInfo(int width, int alignment, String heading) {
			this.width = width;
			this.alignment = alignment;
			this.heading = heading;
			this.toolTip = null;
		}

		/** The heading is the text of i18nKey (i18nKey + ".Text"). */
		public ColumnInfo(int width, int alignment, Messages messages, String i18nKey) {
			this(width, alignment, messages, i18nKey, false);
		}

		/**
		 * The heading is the text of i18nKey (i18nKey + ".Text"); with isWithToolTip the optional i18nKey + ".ToolTip"
		 * becomes the heading's tool tip.
		 */
		public ColumnInfo(int width, int alignment, Messages messages, String i18nKey, boolean isWithToolTip) {
			this.width = width;
			this.alignment = alignment;
			this.heading = messages.getText(i18nKey);
			this.toolTip = isWithToolTip && messages.hasKey(i18nKey + ".ToolTip")
					? messages.getShortDescription(i18nKey) : null;
		}
	}

	/**
	 * A table: whether it shows a heading row and a border, further HTML attributes of the table element (e.g.
	 * htmlAttribute("class", "unit")) and its columns.
	 */
	public static class TableInfo {
		final boolean isWithHeadingRow;
		final boolean isWithBorder;
		final String htmlAttributes;
		final ColumnInfo[] columns;

		public TableInfo(TextDocumentBuilder tdb, boolean isWithHeadingRow, boolean isWithBorder, String htmlAttributes,
				ColumnInfo[] columns) {
			this.isWithHeadingRow = isWithHeadingRow;
			this.isWithBorder = isWithBorder;
			this.htmlAttributes = htmlAttributes;
			this.columns = null == columns ? new ColumnInfo[0] : columns;
		}
	}

	/**
	 * A table cell. The content is HTML: a String is taken as it is, an I18NStringWithFillIns is resolved with the
	 * document's messages, null is an empty cell. A width below 1 leaves the width to the column.
	 */
	public static class TableCellInfo {
		final Object content;
		final String cssClass;
		final int width;
		final int colSpan;
		final int rowSpan;

		public TableCellInfo(Object content, String cssClass, int width, int colSpan, int rowSpan) {
			this.content = content;
			this.cssClass = cssClass;
			this.width = width;
			this.colSpan = Math.max(1, colSpan);
			this.rowSpan = Math.max(1, rowSpan);
		}

		public TableCellInfo(String text) {
			this(text, null, -1, 1, 1);
		}
	}
}
