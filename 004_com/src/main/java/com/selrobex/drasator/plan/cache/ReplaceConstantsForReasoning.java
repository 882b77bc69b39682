package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.Lists;

import org.openrdf.model.vocabulary.RDF;

/**
 * Replaces constants like {@link ReplaceConstantsNodeVisitor}, but leaves the predicates of scans and the objects of
 * rdf:type patterns unchanged.
 */
class ReplaceConstantsForReasoning extends ReplaceConstantsNodeVisitor {

	@Override
	protected void canonicalizeScanConstants(ScanNode theScan, ScanNode.ScanNodeBuilder aBuilder) {
		if (theScan.getSubject().isConstant()) {
			aBuilder.subject(getCanonicalVariable(theScan.getSubject()));
		}

		// Scan predicates are never replaced here. Objects of rdf:type patterns stay constant as
		// well, while the subject is replaced whatever the predicate is.
		boolean isRDFType = RDF.TYPE.equals(theScan.getPredicate().getValue());
		if (!isRDFType && theScan.getObject().isConstant()) {
			aBuilder.object(getCanonicalVariable(theScan.getObject()));
		}
	}

	@Override
	protected PlanNode transform(ReasoningPlanNode theNode) {
		final ReasoningNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);
		// Terms go through the same mapping as the scans, in the direction set by mReverse.
		return aBuilder.terms(Lists.transform(theNode.getTerms(), mReverse ? this::getOriginalFromCanonical
				: this::getCanonicalVariable))
		               .build();
	}
}
