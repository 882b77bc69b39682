/*
 * Adds the projection to the clauses of ASTQuery. getSelect returns the first ASTSelect child or
 * null, and jjtAccept routes visitors to the ASTSelectQuery overload of visit.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A SELECT query, or a sub-select in a group.
 */
public class ASTSelectQuery extends ASTQuery {

	public ASTSelectQuery(final int theId) {
		super(theId);
	}

	public ASTSelectQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTSelect getSelect() {
		return jjtGetChild(ASTSelect.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
