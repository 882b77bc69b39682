/*
 * Common base of aggregate nodes such as ASTAvg, holding only the DISTINCT flag, which is false
 * until the parser sets it.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An aggregate function call; the children are its arguments.
 */
public abstract class ASTAggregate extends SimpleNode {

	public ASTAggregate(final int theId) {
		super(theId);
	}

	public ASTAggregate(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private boolean distinct;

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(final boolean theDistinct) {
		distinct = theDistinct;
	}
}
