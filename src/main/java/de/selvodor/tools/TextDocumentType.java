package de.selvodor.tools;

/**
 * The kinds of documents a TextDocumentBuilder writes.
 */
public enum TextDocumentType {
	/** HTML 4.01 transitional, as shown by Swing's HTML editor kit. */
	HTML401_TRANSITIONAL("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");

	/** The document type declaration that starts a complete document. */
	final String docTypeDeclaration;

	TextDocumentType(String docTypeDeclaration) {
		this.docTypeDeclaration = docTypeDeclaration;
	}
}
