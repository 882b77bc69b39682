/*
 * Constant replacer used when the reasoning rewrite is active. It differs from the base replacer
 * in two ways: a scan's predicate is never replaced, and the object of an rdf:type scan keeps its
 * real value. Constant terms of reasoning nodes are replaced as well.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.collect.Lists;
import com.drasator.stark.vocabs.RDF;

import java.util.function.UnaryOperator;

class ReplaceConstantsForReasoning extends ReplaceConstantsNodeVisitor {

	ReplaceConstantsForReasoning(MappingDictionary dictionary,
	                             UnaryOperator<Constant> replacements,
	                             boolean performValidation) {
		super(dictionary, replacements, performValidation);
	}

	@Override
	protected ScanNode replaceScanConstants(final ScanNode theScan) {
		final ScanNode.ScanNodeBuilder aBuilder = theScan.toBuilder();
		if (theScan.getSubject().isConstant()) {
			aBuilder.subject(replace((Constant) theScan.getSubject()));
		}
		// The predicate is only read here, never replaced, and an rdf:type object stays as
		// written.
		final boolean isRDFType = theScan.getPredicate().isConstant() && RDF.TYPE.equals(theScan.getPredicate().getValue().value());
		if (!isRDFType && theScan.getObject().isConstant()) {
			aBuilder.object(replace((Constant) theScan.getObject()));
		}
		// Sort type, cardinality and cost are copied, so the rebuilt scan keeps the original's
		// estimates, which cardinality comparisons depend on.
		return aBuilder.sortType(theScan.getSortType())
		               .cardinality(theScan.getCardinality())
		               .cost(theScan.getCost())
		               .build();
	}

	@Override
	public ReasoningPlanNode transform(final ReasoningPlanNode theNode) {
		final ReasoningNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);
		// Each constant term goes through replace, and variables are passed through unchanged.
		return aBuilder
			.terms(Lists.transform(theNode.getTerms(), (QueryTerm theTerm) -> theTerm instanceof Constant ? replace((Constant) theTerm) : theTerm))
			.build();
	}
}
