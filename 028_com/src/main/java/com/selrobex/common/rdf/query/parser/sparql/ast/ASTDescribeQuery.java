/*
 * Node for a DESCRIBE query that adds, to the inherited query structure, a lookup of its
 * ASTDescribe child by type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A DESCRIBE query.
 */
public class ASTDescribeQuery extends ASTQuery {

	public ASTDescribeQuery(final int theId) {
		super(theId);
	}

	public ASTDescribeQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTDescribe getDescribe() {
		// Found by class rather than by position, like the template of a CONSTRUCT query.
		return jjtGetChild(ASTDescribe.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
