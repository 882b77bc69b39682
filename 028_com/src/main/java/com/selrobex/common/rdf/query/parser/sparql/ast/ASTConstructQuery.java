/*
 * Node for a CONSTRUCT query that adds, to the inherited query structure, a lookup of its
 * ASTConstruct template child by type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A CONSTRUCT query.
 */
public class ASTConstructQuery extends ASTQuery {

	public ASTConstructQuery(final int theId) {
		super(theId);
	}

	public ASTConstructQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTConstruct getConstruct() {
		// Selects the child by its class, not by a fixed index.
		return jjtGetChild(ASTConstruct.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
