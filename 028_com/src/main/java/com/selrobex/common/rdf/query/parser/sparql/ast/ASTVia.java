package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The VIA pattern of a path query, which is its where clause.
 */
public class ASTVia extends ASTWhereClause {

	public ASTVia(final int theId) {
		super(theId);
	}

	public ASTVia(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
