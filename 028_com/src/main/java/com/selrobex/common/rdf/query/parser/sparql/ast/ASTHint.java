package com.selrobex.common.rdf.query.parser.sparql.ast;

import org.apache.commons.lang3.StringUtils;

/**
 * A query hint, "#pragma key value"; the value is the rest of the line.
 */
public class ASTHint extends SimpleNode {

	public ASTHint(final int theId) {
		super(theId);
	}

	public ASTHint(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(final String theKey) {
		key = theKey;
	}

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(final String theValue) {
		value = theValue;
	}

	/**
	 * Sets the key and the value from the text after "#pragma".
	 */
	public void setHint(final String theText) {
		final String aText = theText.trim();
		final int aSpace = StringUtils.indexOfAny(aText, ' ', '\t');
		key = aSpace < 0 ? aText : aText.substring(0, aSpace);
		value = aSpace < 0 ? "" : aText.substring(aSpace + 1).trim();
	}

	@Override
	public String toString() {
		return super.toString() + " (" + key + " " + value + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
