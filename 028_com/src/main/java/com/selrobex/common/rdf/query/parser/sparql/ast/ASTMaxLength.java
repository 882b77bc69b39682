/*
 * Leaf node holding the MAX LENGTH bound of a path query as an int, set by the parser and shown by
 * toString.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * MAX LENGTH n of a path query.
 */
public class ASTMaxLength extends SimpleNode {

	public ASTMaxLength(final int theId) {
		super(theId);
	}

	public ASTMaxLength(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Stored as an int, unlike the long used by LIMIT; the value is 0 until setValue is called.
	 */
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(final int theValue) {
		value = theValue;
	}

	@Override
	public String toString() {
		return super.toString() + " (" + value + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
