package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * A group graph pattern, { ... }. Its child is a sub-select, or its elements are put into scopes when
 * the parser closes the node: consecutive triple patterns and filters share an {@link ASTScope}, and an
 * element that applies to all elements before it (OPTIONAL, MINUS, BIND, UNNEST, GRAPH, SERVICE,
 * VALUES, a nested group or a union) ends the scope as its terminator. Hints stay direct children of the group.
 */
public class ASTGraphPatternGroup extends SimpleNode {

	public ASTGraphPatternGroup(final int theId) {
		super(theId);
	}

	public ASTGraphPatternGroup(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public void jjtClose() {
		buildScopes();
	}

	/**
	 * Puts the elements of the group into scopes, as described above; a group holding a sub-select is
	 * left as it is.
	 */
	void buildScopes() {
		if (jjtGetChild(ASTSelectQuery.class) != null) {
			return;
		}

		final List<Node> aElements = new ArrayList<>(children);
		children.clear();

		ASTScope aScope = null;
		for (Node aElement : aElements) {
			if (aElement instanceof ASTHint || aElement instanceof ASTScope) {
				jjtAppendChild(aElement);
				continue;
			}
			if (aScope == null) {
				aScope = new ASTScope();
				jjtAppendChild(aScope);
			}
			aScope.jjtAppendChild(aElement);
			if (isTerminator(aElement)) {
				aScope.terminator = aElement;
				aScope = null;
			}
		}
	}

	private static boolean isTerminator(final Node theNode) {
		return theNode instanceof ASTOptionalGraphPattern
		       || theNode instanceof ASTMinusGraphPattern
		       || theNode instanceof ASTBind
		       || theNode instanceof ASTUnnest
		       || theNode instanceof ASTGraphGraphPattern
		       || theNode instanceof ASTServiceGraphPattern
		       || theNode instanceof ASTInlineData
		       || theNode instanceof ASTGraphPatternGroup
		       || theNode instanceof ASTUnionGraphPattern;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
