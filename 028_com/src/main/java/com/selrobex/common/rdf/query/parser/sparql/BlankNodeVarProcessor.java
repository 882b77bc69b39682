package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstruct;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteWhere;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns the blank nodes of graph patterns into anonymous variables: _:b becomes ?_anon_b, and [] a new
 * variable. In CONSTRUCT, INSERT and DELETE templates they become anonymous variables of the template
 * (_:b becomes ?_anon_template_b), which the plan binds to a new blank node for each solution. Blank
 * nodes of THEN and mapping templates and of data blocks stay blank nodes. Every [ ... ] and ( ... ) gets
 * the name of the variable that stands for it.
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
		aProcessor.collectLabels(theNode);
		aProcessor.process(theNode, false, false);
		return aProcessor.mLabels;
	}

	private static final class Processor {
		private final Set<String> mLabels = new LinkedHashSet<>();

		private int mCounter;

		private String newName() {
			String aName;
			do {
				aName = "bnode_" + (++mCounter);
			}
			while (mLabels.contains(aName));
			return ANON_VAR_PREFIX + aName;
		}

		private void collectLabels(final Node theNode) {
			if (theNode instanceof ASTBlankNode && ((ASTBlankNode) theNode).getID() != null) {
				mLabels.add(((ASTBlankNode) theNode).getID());
			}
			for (Node aChild : theNode.jjtGetChildren()) {
				collectLabels(aChild);
			}
		}

		private void process(final Node theNode, final boolean theInPattern, final boolean theInTemplate) {
			final boolean aInPattern = theInPattern
			                           || theNode instanceof ASTWhereClause
			                           || theNode instanceof ASTDeleteWhere
			                           || theNode instanceof ASTIfClause;
			final boolean aInTemplate = theInTemplate
			                            || theNode instanceof ASTConstruct
			                            || theNode instanceof ASTDeleteClause
			                            || theNode instanceof ASTInsertClause;

			if (theNode instanceof ASTBlankNode) {
				final String aID = ((ASTBlankNode) theNode).getID();
				if (aInPattern || aInTemplate) {
					final ASTVar aVar = new ASTVar(-1);
					aVar.setName(aID != null ? ANON_VAR_PREFIX + (aInPattern ? "" : "template_") + aID : newName());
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
				process(aChild, aInPattern, aInTemplate);
			}
		}
	}
}
