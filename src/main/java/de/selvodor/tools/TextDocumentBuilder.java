package de.selvodor.tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an HTML document (help, about box) from parts whose texts come from the messages.
 * <p>
 * A content part of key K has the heading K + ".Text" and, when the bundle has it, the body K + ".Content" (an HTML
 * fragment, taken as it is); its anchor is named K. Headings of content parts up to the inventory depth are listed in
 * an inventory (table of contents) after the document heading.
 */
public class TextDocumentBuilder {

	/** Message key suffix of the optional body of a content part. */
	static final String CONTENT_SUFFIX = ".Content";

	private static final String STYLE = "body { font-family: sans-serif; }"
			+ " td.row { font-weight: bold; }"
			+ " th { text-align: left; }"
			+ " div.inventory { margin-bottom: 10px; }";

	private final Messages messages;
	private final TextFormatter tf = new TextFormatter();

	private TextDocumentType textDocumentType = TextDocumentType.HTML401_TRANSITIONAL;
	private boolean isEmbedded = false;
	private int inventoryMaxDepth = 0;
	private String title = null;
	private String heading = null;
	private ResourceFinder resources = null;

	private StringBuilder body = new StringBuilder();
	private final List<InventoryEntry> inventory = new ArrayList<InventoryEntry>();
	private String result = null;

	/* state of the table being written */
	private TextFormatter.TableInfo table = null;
	private int[] rowsStillSpanned = new int[0];

	public TextDocumentBuilder(Messages messages) {
		this.messages = messages;
	}

	// ------------------------------------------------------------------------

	public Messages messages() {
		return messages;
	}

	public TextFormatter tf() {
		return tf;
	}

	public void setTextDocumentType(TextDocumentType textDocumentType) {
		this.textDocumentType = textDocumentType;
	}

	/** Embedded: the result is only the document's content, without html, head and body elements. */
	public void setEmbedded(boolean isEmbedded) {
		this.isEmbedded = isEmbedded;
	}

	/** Content parts with a level up to this depth are listed in the inventory; 0 or less: no inventory. */
	public void setInventoryMaxDepth(int inventoryMaxDepth) {
		this.inventoryMaxDepth = inventoryMaxDepth;
	}

	/** The document title (plain text), also the heading when no heading is set. */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The document heading and the name of its anchor: the text of the key heading + ".Text" when the bundle has it,
	 * else the heading itself.
	 */
	public void setHeading(String heading) {
		this.heading = heading;
	}

	/**
	 * Where images are looked up (the application's resources); without, documents have no images. The
	 * messages alone do not tell where the images of htmlTextWithImg and addContentPart are.
	 */
	public void setResources(ResourceFinder resources) {
		this.resources = resources;
	}

	// ------------------------------------------------------------------------

	/** Starts a new document; parts added before are dropped. */
	public void beginDocument() {
		body = new StringBuilder();
		inventory.clear();
		result = null;
		table = null;
	}

	/** Adds a paragraph with the text (HTML, taken as it is). */
	public void add(String text) {
		body.append("<p>").append(null == text ? "" : text).append("</p>\n");
	}

	/** Adds the content part of the key: heading from key + ".Text", optional body from key + ".Content". */
	public void addContentPart(int level, String i18nKey) {
		addContentPart(level, i18nKey, true, messages.getText(i18nKey), null);
	}

	/**
	 * Adds a content part with the given heading (plain text) and an optional image (a file of the resources, shown
	 * before the heading when it exists). The anchor is named i18nKey, the optional body is i18nKey + ".Content".
	 * With isInInventory the heading is listed in the inventory (when the level is within the inventory depth).
	 */
	public void addContentPart(int level, String i18nKey, boolean isInInventory, String title, String imageResourceName) {
		int hLevel = Math.max(1, Math.min(6, level));
		body.append("<h").append(hLevel).append('>');
		if (null != i18nKey) {
			body.append("<a ").append(TextFormatter.htmlAttribute("name", i18nKey)).append("></a>");
		}
		String img = imageTag(imageResourceName, null);
		if (!img.isEmpty()) {
			body.append(img).append(' ');
		}
		body.append(TextFormatter.escapeHtml(title)).append("</h").append(hLevel).append(">\n");
		if (isInInventory && null != i18nKey && level <= inventoryMaxDepth) {
			inventory.add(new InventoryEntry(level, i18nKey, title));
		}
		if (null != i18nKey && messages.hasKey(i18nKey + CONTENT_SUFFIX)) {
			body.append("<div>").append(messages.getString(i18nKey + CONTENT_SUFFIX)).append("</div>\n");
		}
	}

	/** HTML of the plain text preceded by the image (a file of the resources) when it exists. */
	public String htmlTextWithImg(String text, String imageResourceName) {
		String img = imageTag(imageResourceName, text);
		String escaped = TextFormatter.escapeHtml(text);
		return img.isEmpty() ? escaped : img + "&nbsp;" + escaped;
	}

	private String imageTag(String imageResourceName, String alt) {
		if (null == imageResourceName || null == resources) {
			return "";
		}
		URL url = resources.getURLToResource(imageResourceName);
		if (null == url) {
			return "";
		}
		return "<img " + TextFormatter.htmlAttribute("src", url.toExternalForm()) + " "
				+ TextFormatter.htmlAttribute("alt", null == alt ? "" : alt) + " align=\"middle\">";
	}

	// ------------------------------------------------------------------------

	/** Starts a table; a non-null id names an anchor before it. */
	public void beginTable(String id, TextFormatter.TableInfo ti) {
		endTable();
		table = ti;
		rowsStillSpanned = new int[ti.columns.length];
		if (null != id) {
			body.append("<a ").append(TextFormatter.htmlAttribute("name", id)).append("></a>\n");
		}
		body.append("<table");
		if (null != id) {
			body.append(' ').append(TextFormatter.htmlAttribute("id", id));
		}
		body.append(ti.isWithBorder ? " border=\"1\"" : " border=\"0\"");
		body.append(" cellspacing=\"0\" cellpadding=\"3\"");
		if (null != ti.htmlAttributes && !ti.htmlAttributes.isEmpty()) {
			body.append(' ').append(ti.htmlAttributes);
		}
		body.append(">\n");
		if (ti.isWithHeadingRow && 0 < ti.columns.length) {
			int totalWidth = totalWidth(ti.columns);
			body.append("<tr>");
			for (TextFormatter.ColumnInfo ci : ti.columns) {
				body.append("<th");
				if (0 < ci.width && 0 < totalWidth) {
					body.append(" width=\"").append(ci.width * 100 / totalWidth).append("%\"");
				}
				appendAlign(ci.alignment);
				if (null != ci.toolTip) {
					body.append(' ').append(TextFormatter.htmlAttribute("title", ci.toolTip));
				}
				body.append('>').append(nonEmpty(TextFormatter.escapeHtml(ci.heading))).append("</th>");
			}
			body.append("</tr>\n");
		}
	}

	/**
	 * Adds a row. Cells take the alignment of their column; columns still covered by a row span of an earlier row are
	 * skipped.
	 */
	public void addTableRow(List<TextFormatter.TableCellInfo> cells) {
		body.append("<tr>");
		int column = 0;
		for (TextFormatter.TableCellInfo cell : cells) {
			column = skipSpannedColumns(column);
			body.append("<td");
			if (null != cell.cssClass) {
				body.append(' ').append(TextFormatter.htmlAttribute("class", cell.cssClass));
			}
			if (0 < cell.width) {
				body.append(" width=\"").append(cell.width).append('"');
			}
			if (1 < cell.colSpan) {
				body.append(" colspan=\"").append(cell.colSpan).append('"');
			}
			if (1 < cell.rowSpan) {
				body.append(" rowspan=\"").append(cell.rowSpan).append('"');
			}
			if (null != table && column < table.columns.length) {
				appendAlign(table.columns[column].alignment);
			}
			body.append('>').append(nonEmpty(cellContent(cell.content))).append("</td>");
			for (int c = column; c < column + cell.colSpan && c < rowsStillSpanned.length; c++) {
				rowsStillSpanned[c] = cell.rowSpan;
			}
			column += cell.colSpan;
		}
		body.append("</tr>\n");
		for (int c = 0; c < rowsStillSpanned.length; c++) {
			if (0 < rowsStillSpanned[c]) {
				rowsStillSpanned[c]--;
			}
		}
	}

	public void endTable() {
		if (null != table) {
			body.append("</table>\n");
			table = null;
		}
	}

	private int skipSpannedColumns(int column) {
		int c = column;
		while (c < rowsStillSpanned.length && 0 < rowsStillSpanned[c]) {
			c++;
		}
		return c;
	}

	private void appendAlign(int alignment) {
		switch (alignment) {
		case TextFormatter.ALIGN_CENTER:
			body.append(" align=\"center\"");
			break;
		case TextFormatter.ALIGN_RIGHT:
			body.append(" align=\"right\"");
			break;
		default:
			body.append(" align=\"left\"");
			break;
		}
	}

	private static int totalWidth(TextFormatter.ColumnInfo[] columns) {
		int total = 0;
		for (TextFormatter.ColumnInfo ci : columns) {
			total += Math.max(0, ci.width);
		}
		return total;
	}

	/**
	 * An I18NStringWithFillIns is resolved with the messages; if its key is not in the bundle but key + ".Text" is,
	 * that text is taken (property keys such as "Game.Unit.Type" are labels with the ".Text" suffix).
	 */
	private String cellContent(Object content) {
		if (null == content) {
			return "";
		}
		if (content instanceof I18NStringWithFillIns) {
			I18NStringWithFillIns i18n = (I18NStringWithFillIns) content;
			if (null != i18n.key && !messages.hasKey(i18n.key) && messages.hasKey(i18n.key + ".Text")) {
				return messages.getString(i18n.key + ".Text", i18n.pattern, i18n.fillIns);
			}
			return messages.getString(i18n);
		}
		return String.valueOf(content);
	}

	private static String nonEmpty(String html) {
		return null == html || html.isEmpty() ? "&nbsp;" : html;
	}

	// ------------------------------------------------------------------------

	/** Ends the document; result() then gives it. */
	public void endDocument() {
		endTable();
		result = assemble();
	}

	/** The document (ended now if endDocument was not called). */
	public String result() {
		if (null == result) {
			endDocument();
		}
		return result;
	}

	private String assemble() {
		StringBuilder doc = new StringBuilder(body.length() + 4096);
		String headingText = null == heading ? title
				: (messages.hasKey(heading + ".Text") ? messages.getText(heading) : heading);
		if (!isEmbedded) {
			doc.append(textDocumentType.docTypeDeclaration).append('\n');
			doc.append("<html>\n<head>\n<title>").append(TextFormatter.escapeHtml(title)).append("</title>\n");
			doc.append("<style type=\"text/css\">").append(STYLE).append("</style>\n");
			doc.append("</head>\n<body>\n");
		}
		if (null != headingText) {
			doc.append("<h1>");
			if (null != heading) {
				doc.append("<a ").append(TextFormatter.htmlAttribute("name", heading)).append("></a>");
			}
			doc.append(TextFormatter.escapeHtml(headingText)).append("</h1>\n");
		}
		appendInventory(doc);
		doc.append(body);
		if (!isEmbedded) {
			doc.append("</body>\n</html>\n");
		}
		return doc.toString();
	}

	/** The inventory as nested lists of links to the anchors of the content parts. */
	private void appendInventory(StringBuilder doc) {
		if (inventory.isEmpty()) {
			return;
		}
		int baseLevel = Integer.MAX_VALUE;
		for (InventoryEntry entry : inventory) {
			baseLevel = Math.min(baseLevel, entry.level);
		}
		doc.append("<div class=\"inventory\">\n");
		int depth = 0; // open lists; each but the innermost has an open item
		boolean isItemOpen = false;
		for (InventoryEntry entry : inventory) {
			int wanted = entry.level - baseLevel + 1;
			if (depth < wanted) {
				while (depth < wanted) {
					doc.append("<ul>\n");
					depth++;
				}
			} else {
				if (isItemOpen) {
					doc.append("</li>\n");
				}
				while (depth > wanted) {
					doc.append("</ul>\n</li>\n");
					depth--;
				}
			}
			doc.append("<li>").append(tf.href("#" + entry.anchor, entry.title));
			isItemOpen = true;
		}
		if (isItemOpen) {
			doc.append("</li>\n");
		}
		while (depth > 1) {
			doc.append("</ul>\n</li>\n");
			depth--;
		}
		if (depth > 0) {
			doc.append("</ul>\n");
		}
		doc.append("</div>\n");
	}

	private static class InventoryEntry {
		final int level;
		final String anchor;
		final String title;

		InventoryEntry(int level, String anchor, String title) {
			this.level = level;
			this.anchor = anchor;
			this.title = title;
		}
	}
}
