package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A FROM or FROM NAMED clause (USING and USING NAMED in updates); the child is the graph IRI.
 */
public class ASTDatasetClause extends SimpleNode {

	public ASTDatasetClause(final int theId) {
		super(theId);
	}

	public ASTDatasetClause(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private boolean named;

	public boolean isNamed() {
		return named;
	}

	public void setNamed(final boolean theNamed) {
		named = theNamed;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
