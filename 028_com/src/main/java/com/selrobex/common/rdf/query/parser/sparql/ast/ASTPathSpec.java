/*
 * Carries two flags that choose the kind of path search, set after construction and read through
 * isShortest and isCyclic, and routes visitors to the ASTPathSpec overload of visit.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The kind of a path query: shortest (the default) or all paths, and whether cyclic.
 */
public class ASTPathSpec extends SimpleNode {

	public ASTPathSpec(final int theId) {
		super(theId);
	}

	public ASTPathSpec(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Starts true, so shortest paths are asked for unless setShortest(false) is called.
	 */
	private boolean shortest = true;

	public boolean isShortest() {
		return shortest;
	}

	public void setShortest(final boolean theShortest) {
		shortest = theShortest;
	}

	/**
	 * Starts false.
	 */
	private boolean cyclic;

	public boolean isCyclic() {
		return cyclic;
	}

	public void setCyclic(final boolean theCyclic) {
		cyclic = theCyclic;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
