/*
 * Holds the count of an OFFSET clause as a long, set after construction, and prints it after the
 * node name so tree dumps show it, as in Offset (10).
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * OFFSET n.
 */
public class ASTOffset extends SimpleNode {

	public ASTOffset(final int theId) {
		super(theId);
	}

	public ASTOffset(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Defaults to 0 until setValue is called.
	 */
	private long value;

	public long getValue() {
		return value;
	}

	public void setValue(final long theValue) {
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
