package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A step of a property path: child 0 is the IRI, nested path or negated property set, an optional path modifier follows.
 */
public class ASTPathElt extends SimpleNode {

	public ASTPathElt(final int theId) {
		super(theId);
	}

	public ASTPathElt(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private boolean inverse;

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(final boolean theInverse) {
		inverse = theInverse;
	}

	public ASTPathMod getPathMod() {
		return jjtGetChild(ASTPathMod.class);
	}

	public boolean isNegatedPropertySet() {
		return jjtGetChild(0) instanceof ASTPathNegatedPropertySet;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
