/*
 * Stores the repetition bounds of a path modifier as two longs set after construction. The
 * defaults give the 0..unbounded form of *.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A path modifier as repetition bounds: ? is 0..1, * is 0..unbounded, + is 1..unbounded; unbounded is -1.
 */
public class ASTPathMod extends SimpleNode {

	public ASTPathMod(final int theId) {
		super(theId);
	}

	public ASTPathMod(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Defaults to 0, the lower bound of both ? and *.
	 */
	private long lowerBound;

	public long getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(final long theLowerBound) {
		lowerBound = theLowerBound;
	}

	/**
	 * Defaults to -1, unbounded, so a node whose upper bound is never set reads as 0..unbounded.
	 */
	private long upperBound = -1;

	public long getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(final long theUpperBound) {
		upperBound = theUpperBound;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
