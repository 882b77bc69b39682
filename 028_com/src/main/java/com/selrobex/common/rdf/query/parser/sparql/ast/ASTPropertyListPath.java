package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A verb (a path or a variable) and its object list, and the property list after ";" if any.
 */
public class ASTPropertyListPath extends SimpleNode {

	public ASTPropertyListPath(final int theId) {
		super(theId);
	}

	public ASTPropertyListPath(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public Node getVerb() {
		return jjtGetChild(0);
	}

	public ASTObjectList getObjectList() {
		return (ASTObjectList) jjtGetChild(1);
	}

	public ASTPropertyListPath getNextPropertyList() {
		return jjtGetNumChildren() > 2 ? (ASTPropertyListPath) jjtGetChild(2) : null;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
