package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * Consecutive elements of a group graph pattern that are joined into one scope. When the elements end with a pattern that applies to all before it (OPTIONAL, MINUS, BIND, UNNEST, GRAPH, SERVICE, VALUES, a group or a union), that pattern is the terminator, the last child.
 */
public class ASTScope extends SimpleNode {

	public ASTScope(final int theId) {
		super(theId);
	}

	public ASTScope(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The last child when it applies to the scope of the children before it, or null.
	 */
	public Node terminator;

	public ASTScope() {
		this(-1);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
