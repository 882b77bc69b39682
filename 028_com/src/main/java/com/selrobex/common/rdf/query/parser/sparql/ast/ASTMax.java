/*
 * Aggregate node for MAX with no state of its own; visitors reach it through the visit overload
 * chosen in jjtAccept.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * MAX([DISTINCT] expression).
 */
public class ASTMax extends ASTAggregate {

	public ASTMax(final int theId) {
		super(theId);
	}

	public ASTMax(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
