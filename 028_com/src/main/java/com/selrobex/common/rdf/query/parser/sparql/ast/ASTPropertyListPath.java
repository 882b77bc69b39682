package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A verb (a path or a variable) and its object list, then the properties of the edge, { ... }, if any, and the property list after ";" if any.
 */
public class ASTPropertyListPath extends SimpleNode {

	public ASTPropertyListPath(final int theId) {
		super(theId);
	}

	public ASTPropertyListPath(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private boolean edgeProperties;

	/**
	 * Whether this list holds the properties of the edge of the list it is a child of.
	 */
	public boolean isEdgeProperties() {
		return edgeProperties;
	}

	public void setEdgeProperties(final boolean theEdgeProperties) {
		edgeProperties = theEdgeProperties;
	}

	public Node getVerb() {
		return jjtGetChild(0);
	}

	public ASTObjectList getObjectList() {
		return (ASTObjectList) jjtGetChild(1);
	}

	/**
	 * The properties of the edge, or null.
	 */
	public ASTPropertyListPath getEdgePropertyList() {
		for (int i = 2; i < jjtGetNumChildren(); i++) {
			if (jjtGetChild(i) instanceof ASTPropertyListPath && ((ASTPropertyListPath) jjtGetChild(i)).isEdgeProperties()) {
				return (ASTPropertyListPath) jjtGetChild(i);
			}
		}
		return null;
	}

	/**
	 * The property list after ";", or null.
	 */
	public ASTPropertyListPath getNextPropertyList() {
		for (int i = 2; i < jjtGetNumChildren(); i++) {
			if (jjtGetChild(i) instanceof ASTPropertyListPath && !((ASTPropertyListPath) jjtGetChild(i)).isEdgeProperties()) {
				return (ASTPropertyListPath) jjtGetChild(i);
			}
		}
		return null;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
