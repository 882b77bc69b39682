package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The WHERE clause of a query; the child is the group graph pattern.
 */
public class ASTWhereClause extends SimpleNode {

	public ASTWhereClause(final int theId) {
		super(theId);
	}

	public ASTWhereClause(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTGraphPatternGroup getGraphPatternGroup() {
		return jjtGetChild(ASTGraphPatternGroup.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
