/*
 * Marks a SAMPLE aggregate, with all its state inherited from ASTAggregate. Overriding jjtAccept
 * is what lets visitors tell it apart from other aggregates.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * SAMPLE([DISTINCT] expression).
 */
public class ASTSample extends ASTAggregate {

	public ASTSample(final int theId) {
		super(theId);
	}

	public ASTSample(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
