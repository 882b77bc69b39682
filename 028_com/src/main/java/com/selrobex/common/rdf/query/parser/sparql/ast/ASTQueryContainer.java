package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A query with its prologue.
 */
public class ASTQueryContainer extends ASTOperationContainer {

	public ASTQueryContainer(final int theId) {
		super(theId);
	}

	public ASTQueryContainer(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTQuery getQuery() {
		return jjtGetChild(ASTQuery.class);
	}

	/**
	 * Whether the container holds a query, as opposed to only a prologue.
	 */
	public boolean containsQuery() {
		return getQuery() != null;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
