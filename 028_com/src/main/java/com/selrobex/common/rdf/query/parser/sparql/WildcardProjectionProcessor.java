/*
 * Expands SELECT * and DESCRIBE * in a parsed SPARQL tree into explicit projection elements, one
 * per variable the query binds. Nested subselects in the WHERE clause are expanded first, then the
 * top-level query. Each expansion runs a QueryVariableCollector over the relevant clauses, appends
 * variable nodes under the wildcard node and clears its wildcard flag. The inner-first order
 * matters because the collector reads a nested subselect's projection, not its body.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBind;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstraint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribe;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribeQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinusGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelectQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.query.MalformedQuery;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Convert wild-card selects and describes into the set of values they encompass.
 */
public class WildcardProjectionProcessor extends AbstractASTVisitor {
	/**
	 * Process the variables in projections of the query container.
	 *
	 * @param  qc              the query to process
	 * @throws MalformedQuery  if there is a nested subselect with variables which cannot be resolve
	 */
	public static void process(final ASTQueryContainer qc) throws MalformedQuery {
		ASTQuery queryNode = qc.getQuery();
		if (queryNode != null) {
			ASTWhereClause queryBody = queryNode.getWhereClause();
			if (queryBody != null) {
				try {
					queryBody.jjtAccept(new AbstractASTVisitor() {
						@Override
						public Object visit(ASTSelectQuery node, Object data) throws VisitorException {
							// process nested scopes
							super.visit(node.getWhereClause(), data);

							ASTSelect select = node.getSelect();

							if (select.isWildcard()) {
								addQueryVars(select, node.getWhereClause(), node.getBindingsClause());
								select.setWildcard(false);
							}
							return null;
						}
					}, null);
				} catch (VisitorException e) {
					throw new MalformedQuery(e);
				}
			}
		}

		if (queryNode instanceof ASTSelectQuery) {
			ASTSelectQuery selectQuery = (ASTSelectQuery)queryNode;
			ASTSelect selectClause = selectQuery.getSelect();

			if (selectClause.isWildcard()) {
				// The bindings clause is collected after the WHERE clause, so its variables come
				// after those in the projection order.
				addQueryVars(selectClause, selectQuery.getWhereClause(), selectQuery.getBindingsClause());
				selectClause.setWildcard(false);
			}
		}
		else if (queryNode instanceof ASTDescribeQuery) {
			ASTDescribeQuery describeQuery = (ASTDescribeQuery)queryNode;
			ASTDescribe describeClause = describeQuery.getDescribe();

			// A DESCRIBE * without a WHERE clause has nothing to collect, so it keeps its wildcard
			// flag.
			if (describeClause.isWildcard() && describeQuery.getWhereClause() != null) {
				addQueryVars(describeClause, describeQuery.getWhereClause());
				describeClause.setWildcard(false);
			}
		}
	}

	private static void addQueryVars(Node wildcardNode, Node... queryNodes)
			throws MalformedQuery
	{
		QueryVariableCollector visitor = new QueryVariableCollector();

		try {
			for (Node n : queryNodes) {
				if (n != null) {
					n.jjtAccept(visitor, null);
				}
			}
			// Elements are appended in set order after any existing children, and both the child
			// list and the parent pointer are set on each side.
			for (String varName : visitor.getVariableNames()) {
				// parser tree node ids for a variable and a projection element
				ASTVar varNode = new ASTVar(64);
				ASTProjectionElem projectionElemNode = new ASTProjectionElem(17);

				varNode.setName(varName);
				projectionElemNode.jjtAppendChild(varNode);
				varNode.jjtSetParent(projectionElemNode);

				wildcardNode.jjtAppendChild(projectionElemNode);
				projectionElemNode.jjtSetParent(wildcardNode);
			}
		} catch (VisitorException e) {
			throw new MalformedQuery(e);
		}
	}

	private static class QueryVariableCollector extends AbstractASTVisitor {
		/**
		 * LinkedHashSet drops duplicates and keeps first-seen order, so ?x used three times yields
		 * one projection element at its first position.
		 */
		private Set<String> variableNames = new LinkedHashSet<String>();

		Set<String> getVariableNames() {
			return variableNames;
		}

		/**
		 * A nested subselect contributes only what it projects, not the variables used inside its
		 * body.
		 */
		@Override
		public Object visit(ASTSelectQuery node, Object data) throws VisitorException {
			return visit(node.getSelect(), data);
		}

		/**
		 * A FILTER, the right side of a MINUS and the expression of a BIND bind no variable in scope (SPARQL 1.1, 18.2.1).
		 */
		@Override
		public Object visit(ASTBind node, Object data) throws VisitorException {
			// Only the second child is walked, so variables inside the first child are not
			// collected.
			return node.jjtGetChild(1).jjtAccept(this, data);
		}

		/**
		 * Returning without visiting children drops every variable that appears only inside the
		 * FILTER.
		 */
		@Override
		public Object visit(ASTConstraint node, Object data) throws VisitorException {
			return null;
		}

		/**
		 * The whole MINUS subtree is skipped, so variables seen only there are not projected.
		 */
		@Override
		public Object visit(ASTMinusGraphPattern node, Object data) throws VisitorException {
			return null;
		}

		@Override
		public Object visit(ASTProjectionElem node, Object data) throws VisitorException {
			// Named expression
			String alias = node.getAlias();
			// With an alias such as (?a + ?b AS ?sum) only ?sum is added; ?a and ?b count only if
			// they occur elsewhere.
			if (alias != null) {
				variableNames.add(alias);
				// Don't visit child nodes to avoid adding all variables
				return null;
			}
			else {
				return super.visit(node, data);
			}
		}

		@Override
		public Object visit(ASTVar node, Object data) throws VisitorException {
			if (!node.isAnonymous()) {
				variableNames.add( node.getName() );
			}
			return super.visit(node, data);
		}
	}
}
