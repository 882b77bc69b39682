/*
 * Reads a verb, an object list and an optional following property list by child position, so a
 * chain such as p1 o1; p2 o2 becomes nested nodes walked through getNextPropertyList.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A verb and its object list, and the property list after ";" if any.
 */
public class ASTPropertyList extends SimpleNode {

	public ASTPropertyList(final int theId) {
		super(theId);
	}

	public ASTPropertyList(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public Node getVerb() {
		return jjtGetChild(0);
	}

	public ASTObjectList getObjectList() {
		// Throws ClassCastException if child 1 is not an ASTObjectList.
		return (ASTObjectList) jjtGetChild(1);
	}

	public ASTPropertyList getNextPropertyList() {
		// Null when the node has only a verb and objects.
		return jjtGetNumChildren() > 2 ? (ASTPropertyList) jjtGetChild(2) : null;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
