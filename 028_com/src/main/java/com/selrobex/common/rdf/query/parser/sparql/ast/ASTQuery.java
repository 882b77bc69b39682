/*
 * Gives every query form typed access to its clauses. Each clause is found by type among the
 * children rather than by position, so these getters do not depend on clause order in the tree.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A query: its dataset, pattern and solution modifiers are children of the node.
 */
public abstract class ASTQuery extends SimpleNode {

	public ASTQuery(final int theId) {
		super(theId);
	}

	public ASTQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The only getter here that returns a list: it is empty, not null, when no dataset clause was
	 * given.
	 */
	public java.util.List<ASTDatasetClause> getDatasetClauseList() {
		return jjtGetChildren(ASTDatasetClause.class);
	}

	/**
	 * Each single-clause getter returns the first matching child, or null when the clause is
	 * absent, so callers must check for null.
	 */
	public ASTWhereClause getWhereClause() {
		return jjtGetChild(ASTWhereClause.class);
	}

	public ASTGroupClause getGroupClause() {
		return jjtGetChild(ASTGroupClause.class);
	}

	public ASTHavingClause getHavingClause() {
		return jjtGetChild(ASTHavingClause.class);
	}

	public ASTOrderClause getOrderClause() {
		return jjtGetChild(ASTOrderClause.class);
	}

	public ASTLimit getLimit() {
		return jjtGetChild(ASTLimit.class);
	}

	public ASTOffset getOffset() {
		return jjtGetChild(ASTOffset.class);
	}

	public ASTBindingsClause getBindingsClause() {
		return jjtGetChild(ASTBindingsClause.class);
	}
}
