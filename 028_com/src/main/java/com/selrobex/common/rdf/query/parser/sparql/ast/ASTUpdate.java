/*
 * Base of the update operations, giving each one the list of its dataset clauses, found by type
 * among the children.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An update operation.
 */
public abstract class ASTUpdate extends SimpleNode {

	public ASTUpdate(final int theId) {
		super(theId);
	}

	public ASTUpdate(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Empty, not null, when there are none.
	 */
	public java.util.List<ASTDatasetClause> getDatasetClauseList() {
		return jjtGetChildren(ASTDatasetClause.class);
	}
}
