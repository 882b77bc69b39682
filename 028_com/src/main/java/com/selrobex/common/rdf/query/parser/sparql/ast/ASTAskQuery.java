/*
 * ASK query node that adds nothing to ASTQuery but a jjtAccept calling the visitor's ASTAskQuery
 * overload.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An ASK query.
 */
public class ASTAskQuery extends ASTQuery {

	public ASTAskQuery(final int theId) {
		super(theId);
	}

	public ASTAskQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
