/*
 * Blank node that keeps its label, which toString shows.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A blank node: _:id, or [] with no id.
 */
public class ASTBlankNode extends SimpleNode {

	public ASTBlankNode(final int theId) {
		super(theId);
	}

	public ASTBlankNode(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Null for [], which makes toString show "(null)"; BlankNodeVarProcessor turns a non-null ID b
	 * into ?_anon_b or ?_anon_template_b, and a null one into a new bnode_ name.
	 */
	private String ID;

	public String getID() {
		return ID;
	}

	public void setID(final String theID) {
		ID = theID;
	}

	@Override
	public String toString() {
		return super.toString() + " (" + ID + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
