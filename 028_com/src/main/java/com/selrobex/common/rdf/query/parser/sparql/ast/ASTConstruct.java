package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The template of a CONSTRUCT: its children are the triple patterns. In CONSTRUCT WHERE { ... } the template is the pattern itself: the node is a wildcard and has no children.
 */
public class ASTConstruct extends SimpleNode {

	public ASTConstruct(final int theId) {
		super(theId);
	}

	public ASTConstruct(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private boolean wildcard;

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(final boolean theWildcard) {
		wildcard = theWildcard;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
