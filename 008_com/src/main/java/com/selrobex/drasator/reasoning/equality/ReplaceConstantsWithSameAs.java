/*
 * A plan optimizer whose visitor expands each scan's constant subject and object into their
 * equivalents from the reasoner's equality index, then unions one scan per combination. The
 * visitor looks up the reasoner connection once, when it is built; getReplacements opens and
 * closes an equality index connection for each constant it expands.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

/**
 * Rewrites constant subjects and objects of scans so that matches through owl:sameAs equivalents are found: each
 * constant is expanded into its equivalents, one scan for each combination, joined by a union.
 */
public class ReplaceConstantsWithSameAs extends VisitingPlanNodeOptimizer {

	static final String NAME = "reasoning.sameas.constants";

	@Override
	public String name() {
		return NAME;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor(theContext);
	}

	protected class Visitor extends OptimizingVisitor {

		private final OptimizationContext mContext;

		private final Optional<ReasonerConnection> mReasoner;

		private Visitor(final OptimizationContext theContext) {
			mContext = theContext;
			// Empty when the context has no connection or the connection cannot act as a reasoner;
			// then every term keeps only itself.
			mReasoner = theContext.getConnection().flatMap(theConn -> theConn.as(ReasonerConnection.class));
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			// Scans with no constants that have other equivalents are returned unchanged.
			PlanNode aResult = null;
			// This builds the cross product of replacements: a subject with one other equivalent
			// (2 terms) and an object with two (3 terms) give 6 scans.
			for (QueryTerm aSubject : getReplacements(theNode.getSubject())) {
				for (QueryTerm aObject : getReplacements(theNode.getObject())) {
					// The identity check holds only for the first entry of each list, which is the
					// original term, so that combination reuses the existing node.
					final PlanNode aScan = aSubject == theNode.getSubject() && aObject == theNode.getObject()
					                       ? theNode
					                       : theNode.toBuilder().subject(aSubject).object(aObject).build();
					aResult = aResult == null ? aScan : PlanNodes.union(aScan, aResult);
				}
			}
			// Never null, as each replacement list holds at least the term itself.
			return aResult;
		}

		/**
		 * The term and, for a constant, its other equivalents in the equality index.
		 */
		private List<QueryTerm> getReplacements(final QueryTerm theTerm) {
			final List<QueryTerm> aReplacements = Lists.newArrayList(theTerm);
			if (theTerm.isConstant() && mReasoner.isPresent()) {
				final EqualityIndexConnection aIndex = mReasoner.get().openEqualityIndexConnection();
				try (CloseableLongIterator aEqs = aIndex.getEquivalents(theTerm.getIndex())) {
					while (aEqs.hasNext()) {
						final long aEq = aEqs.next();
						// The term's own id is already first in the list, so skipping it avoids a
						// duplicate scan.
						if (aEq != theTerm.getIndex()) {
							aReplacements.add(Expressions.constant(aEq, mContext.getReader().getMappings()));
						}
					}
				}
				catch (IndexException e) {
					throw new RuntimeException(e);
				}
				finally {
					aIndex.close();
				}
			}
			return aReplacements;
		}
	}
}
