/*
 * Aggregate node for COUNT; the wildcard flag records COUNT(*) as opposed to COUNT of an
 * expression.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * COUNT([DISTINCT] * | expression).
 */
public class ASTCount extends ASTAggregate {

	public ASTCount(final int theId) {
		super(theId);
	}

	public ASTCount(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Defaults to false, which means an expression is counted rather than *.
	 */
	private boolean wildcard;

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(final boolean theWildcard) {
		wildcard = theWildcard;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
