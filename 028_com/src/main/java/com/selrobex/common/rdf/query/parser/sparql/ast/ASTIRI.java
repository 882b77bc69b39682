/*
 * Leaf node holding an IRI string exactly as the parser set it; toString appends that value for
 * tree dumps.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An IRI.
 */
public class ASTIRI extends SimpleNode {

	public ASTIRI(final int theId) {
		super(theId);
	}

	public ASTIRI(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(final String theValue) {
		value = theValue;
	}

	@Override
	public String toString() {
		// Prints "(null)" if setValue has not been called, because string concatenation renders
		// null that way.
		return super.toString() + " (" + value + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
