/*
 * Node for INSERT DATA; its quad data sits in an ASTUnparsedQuadDataBlock child fetched by type,
 * the same shape as DELETE DATA.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * INSERT DATA { quads }.
 */
public class ASTInsertData extends ASTUpdate {

	public ASTInsertData(final int theId) {
		super(theId);
	}

	public ASTInsertData(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTUnparsedQuadDataBlock getDataBlock() {
		// Only the node class distinguishes this from DELETE DATA for a visitor.
		return jjtGetChild(ASTUnparsedQuadDataBlock.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
