/*
 * Rewrites constants in a query plan for reasoning through the parent visitor's replace, while
 * keeping scan predicates and, for constant rdf:type predicates, the scan object as written. Scans
 * and reasoning nodes are rebuilt from builders rather than changed in place.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.collect.Lists;

import com.drasator.stark.vocabs.RDF;

import java.util.function.UnaryOperator;

/**
 * Replaces constants like {@link ReplaceConstantsNodeVisitor}, but leaves the predicates of scans and the objects of
 * rdf:type patterns unchanged.
 */
class ReplaceConstantsForReasoning extends ReplaceConstantsNodeVisitor {

	/**
	 * Passes all three arguments unchanged to the parent.
	 */
	ReplaceConstantsForReasoning(MappingDictionary theDictionary, UnaryOperator<Constant> theReplacements, boolean thePerformValidation) {
		super(theDictionary, theReplacements, thePerformValidation);
	}

	@Override
	protected ScanNode replaceScanConstants(ScanNode theScan) {
		final ScanNode.ScanNodeBuilder aBuilder = theScan.toBuilder();
		if (theScan.getSubject().isConstant()) {
			aBuilder.subject(replace((Constant) theScan.getSubject()));
		}

		// The predicate is never passed to replace; when it is the constant rdf:type, the object
		// (the class in ?x rdf:type C) also stays untouched.
		boolean isRDFType = theScan.getPredicate().isConstant() && RDF.TYPE.equals(theScan.getPredicate().getValue().value());
		if (!isRDFType && theScan.getObject().isConstant()) {
			aBuilder.object(replace((Constant) theScan.getObject()));
		}
		// Sort, cardinality and cost values are copied from the original scan onto the rebuilt
		// one.
		return aBuilder.sortTypes(theScan.getSortTypes())
		               .sortType(theScan.getSortType())
		               .cardinality(theScan.getCardinality())
		               .cost(theScan.getCost())
		               .build();
	}

	/**
	 * Lists.transform gives a lazy view, so replace runs on each access; the child is visited with
	 * this same visitor, so nested scans follow the reasoning rules.
	 */
	@Override
	public ReasoningPlanNode transform(ReasoningPlanNode theNode) {
		// Terms go through the same mapping as the scans.
		return theNode.toBuilder()
		              .terms(Lists.transform(theNode.getTerms(), (QueryTerm theTerm) -> theTerm.isConstant() ? replace((Constant) theTerm) : theTerm))
		              .arg(transform(theNode.getArg(), this))
		              .build();
	}
}
