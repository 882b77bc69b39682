/*
 * Node for the CLEAR update, holding the SILENT flag set by the parser and finding its graph
 * reference among the children by type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * CLEAR [SILENT] graph; the child is the graph reference.
 */
public class ASTClear extends ASTUpdate {

	public ASTClear(final int theId) {
		super(theId);
	}

	public ASTClear(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * A Java boolean field defaults to false, so CLEAR without SILENT needs no setter call.
	 */
	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(final boolean theSilent) {
		silent = theSilent;
	}

	public ASTGraphRefAll getGraphRef() {
		return jjtGetChild(ASTGraphRefAll.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
