/*
 * Node for DELETE/INSERT updates: the optional WITH graph is recognized only as the first child,
 * while the other clauses are found among the children by type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * [WITH iri] DELETE { ... } INSERT { ... } USING ... WHERE { ... }.
 */
public class ASTModify extends ASTUpdate {

	public ASTModify(final int theId) {
		super(theId);
	}

	public ASTModify(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The graph of the WITH clause, an IRI or a prefixed name, or null.
	 */
	public Node getWithClause() {
		// The child-count guard makes a node with no children yield null instead of reading child
		// 0.
		final Node aFirst = jjtGetNumChildren() > 0 ? jjtGetChild(0) : null;
		// The WITH graph must be the first child; for example, if child 0 is an ASTDeleteClause,
		// the result is null.
		return aFirst instanceof ASTIRI || aFirst instanceof ASTQName ? aFirst : null;
	}

	public ASTDeleteClause getDeleteClause() {
		return jjtGetChild(ASTDeleteClause.class);
	}

	public ASTInsertClause getInsertClause() {
		return jjtGetChild(ASTInsertClause.class);
	}

	public java.util.List<ASTDatasetClause> getDatasetClauseList() {
		return jjtGetChildren(ASTDatasetClause.class);
	}

	public ASTWhereClause getWhereClause() {
		return jjtGetChild(ASTWhereClause.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
