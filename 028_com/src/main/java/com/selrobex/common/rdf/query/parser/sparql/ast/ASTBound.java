/*
 * Parse-tree node for BOUND, whose tested variable is its first child.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * BOUND(?var).
 */
public class ASTBound extends SimpleNode {

	public ASTBound(final int theId) {
		super(theId);
	}

	public ASTBound(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTVar getArg() {
		// Casts child 0, so a first child other than ASTVar throws ClassCastException.
		return (ASTVar) jjtGetChild(0);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
