/*
 * Wraps one update together with the base and prefix declarations inherited from
 * ASTOperationContainer. getUpdate returns the first child of any ASTUpdate subtype, or null if
 * the container holds none.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * One update operation of an update sequence, with its prologue.
 */
public class ASTUpdateContainer extends ASTOperationContainer {

	public ASTUpdateContainer(final int theId) {
		super(theId);
	}

	public ASTUpdateContainer(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTUpdate getUpdate() {
		return jjtGetChild(ASTUpdate.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
