/*
 * Top-level container for one IF/THEN rule that reuses the operation-container base for the
 * prologue and exposes the rule node through a lookup by type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A rule, IF { pattern } THEN { template }, with its prologue.
 */
public class ASTIfThenQueryContainer extends ASTOperationContainer {

	public ASTIfThenQueryContainer(final int theId) {
		super(theId);
	}

	public ASTIfThenQueryContainer(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTIfThenQuery getQuery() {
		// Selects the ASTIfThenQuery child by class.
		return jjtGetChild(ASTIfThenQuery.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
