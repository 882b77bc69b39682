/*
 * AVG node that inherits DISTINCT from ASTAggregate and adds only a jjtAccept calling the
 * visitor's ASTAvg overload.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * AVG([DISTINCT] expression).
 */
public class ASTAvg extends ASTAggregate {

	public ASTAvg(final int theId) {
		super(theId);
	}

	public ASTAvg(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
