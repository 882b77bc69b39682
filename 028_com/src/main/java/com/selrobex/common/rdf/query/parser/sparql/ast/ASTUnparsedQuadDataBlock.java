package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The quads of INSERT DATA or DELETE DATA. They are checked by the parser and kept as children, and their text is kept for parsing as TriG.
 */
public class ASTUnparsedQuadDataBlock extends SimpleNode {

	public ASTUnparsedQuadDataBlock(final int theId) {
		super(theId);
	}

	public ASTUnparsedQuadDataBlock(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String dataBlock;

	public String getDataBlock() {
		return dataBlock;
	}

	public void setDataBlock(final String theDataBlock) {
		dataBlock = theDataBlock;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
