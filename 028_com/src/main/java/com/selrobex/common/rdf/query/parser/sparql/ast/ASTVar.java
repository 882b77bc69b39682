package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A variable.
 */
public class ASTVar extends SimpleNode {

	public ASTVar(final int theId) {
		super(theId);
	}

	public ASTVar(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(final String theName) {
		name = theName;
	}

	private boolean anonymous;

	/**
	 * Whether the variable stands for a blank node or another node the query does not name.
	 */
	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(final boolean theAnonymous) {
		anonymous = theAnonymous;
	}

	@Override
	public String toString() {
		return super.toString() + " (" + "?" + name + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
