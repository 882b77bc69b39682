/*
 * Records the direction of one ORDER BY key beside its expression child, which getExpr reads by
 * position, and routes visitors to the ASTOrderCondition overload of visit.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An ORDER BY key; the child is the expression.
 */
public class ASTOrderCondition extends SimpleNode {

	public ASTOrderCondition(final int theId) {
		super(theId);
	}

	public ASTOrderCondition(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Starts true, so a key is ascending unless setAscending(false) is called.
	 */
	private boolean ascending = true;

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(final boolean theAscending) {
		ascending = theAscending;
	}

	/**
	 * Throws IndexOutOfBoundsException when the node has no child yet.
	 */
	public Node getExpr() {
		return jjtGetChild(0);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
