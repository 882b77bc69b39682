/*
 * Aggregate node for MIN with no state of its own; visitors reach it through the visit overload
 * chosen in jjtAccept.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * MIN([DISTINCT] expression).
 */
public class ASTMin extends ASTAggregate {

	public ASTMin(final int theId) {
		super(theId);
	}

	public ASTMin(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
