/*
 * Target graph of CLEAR or DROP, kept as four boolean flags set by the parser plus an optional IRI
 * child.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The graph of CLEAR or DROP: GRAPH iri (the child), DEFAULT, NAMED, LOCAL, VIRTUAL or ALL.
 */
public class ASTGraphRefAll extends SimpleNode {

	public ASTGraphRefAll(final int theId) {
		super(theId);
	}

	public ASTGraphRefAll(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The getter is isDefault but the setter is setDefaultGraph, so the two names do not pair up
	 * as one bean property.
	 */
	private boolean defaultGraph;

	public boolean isDefault() {
		return defaultGraph;
	}

	public void setDefaultGraph(final boolean theDefaultGraph) {
		defaultGraph = theDefaultGraph;
	}

	/**
	 * Each flag is false until its setter is called, and the flags are independent of each other:
	 * nothing here stops several from being set together.
	 */
	private boolean named;

	public boolean isNamed() {
		return named;
	}

	public void setNamed(final boolean theNamed) {
		named = theNamed;
	}

	private boolean local;

	public boolean isLocal() {
		return local;
	}

	public void setLocal(final boolean theLocal) {
		local = theLocal;
	}

	private boolean virtual;

	public boolean isVirtual() {
		return virtual;
	}

	public void setVirtual(final boolean theVirtual) {
		virtual = theVirtual;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
