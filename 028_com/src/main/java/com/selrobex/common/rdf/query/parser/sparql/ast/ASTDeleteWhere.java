/*
 * Node for DELETE WHERE with no fields or getters of its own: its quad patterns are simply its
 * children, and visitors reach it through jjtAccept.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * DELETE WHERE { quads }; the children are the quad patterns.
 */
public class ASTDeleteWhere extends ASTUpdate {

	public ASTDeleteWhere(final int theId) {
		super(theId);
	}

	public ASTDeleteWhere(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
