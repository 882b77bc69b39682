package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteWhere;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns the blank nodes of graph patterns into anonymous variables: _:b becomes ?_anon_b, and [] a new
 * variable. Blank nodes of templates (CONSTRUCT, INSERT, DELETE, THEN, mapping templates) and of data
 * blocks stay blank nodes. Every [ ... ] and ( ... ) gets the name of the variable that stands for it.
 */
public final class BlankNodeVarProcessor {

	/**
	 * The prefix of the names of the variables made for blank nodes.
	 */
	public static final String ANON_VAR_PREFIX = "_anon_";

	private BlankNodeVarProcessor() {
	}

	/**
	 * @return the labels of the blank nodes written as _:label in the tree
	 */
	public static Set<String> process(final Node theNode) {
		final Processor aProcessor = new Processor();
		aProcessor.process(theNode, false);
		return aProcessor.mLabels;
	}

	private static final class Processor {
		private final Set<String> mLabels = new LinkedHashSet<>();

		private int mCounter;

		private String newName() {
			return ANON_VAR_PREFIX + "bnode_" + (++mCounter);
		}

		private void process(final Node theNode, final boolean theInPattern) {
			final boolean aInPattern = theInPattern
			                           || theNode instanceof ASTWhereClause
			                           || theNode instanceof ASTDeleteWhere
			                           || theNode instanceof ASTIfClause;

			if (theNode instanceof ASTBlankNode) {
				final String aID = ((ASTBlankNode) theNode).getID();
				if (aID != null) {
					mLabels.add(aID);
				}
				if (aInPattern) {
					final ASTVar aVar = new ASTVar(-1);
					aVar.setName(aID != null ? ANON_VAR_PREFIX + aID : newName());
					aVar.setAnonymous(true);
					theNode.jjtReplaceWith(aVar);
				}
				return;
			}
			if (theNode instanceof ASTBlankNodePropertyList) {
				((ASTBlankNodePropertyList) theNode).setVarName(newName());
			}
			else if (theNode instanceof ASTCollection) {
				((ASTCollection) theNode).setVarName(newName());
			}

			for (Node aChild : theNode.jjtGetChildren()) {
				process(aChild, aInPattern);
			}
		}
	}
}
