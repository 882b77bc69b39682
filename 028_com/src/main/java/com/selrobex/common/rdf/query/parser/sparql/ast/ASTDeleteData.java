/*
 * Node for DELETE DATA, whose quad data sits in an ASTUnparsedQuadDataBlock child fetched by type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * DELETE DATA { quads }.
 */
public class ASTDeleteData extends ASTUpdate {

	public ASTDeleteData(final int theId) {
		super(theId);
	}

	public ASTDeleteData(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTUnparsedQuadDataBlock getDataBlock() {
		// This is the same lookup as in INSERT DATA, so a visitor can tell the two operations
		// apart only by the node class.
		return jjtGetChild(ASTUnparsedQuadDataBlock.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
