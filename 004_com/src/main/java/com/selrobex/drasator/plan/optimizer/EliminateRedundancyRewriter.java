/*
 * Drops children of a ScopeNode that also appear in some other scope, but only when dropping them
 * does not raise the cardinality estimate. Each child of a scope is rewritten by a fresh nested
 * Visitor. Every non-scope result is recorded in mChildNodes against the scope that holds it. A
 * nested visitor's records are merged into its parent's for filters, the left side of outer joins,
 * and nodes that occur in both branches of a union. reduce uses these records and the reader's
 * statistics to choose which children to remove before the scope is rebuilt.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReturnValuePlanNodeVisitor;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

class EliminateRedundancyRewriter extends AlgebraicRewriter {


	@Override
	public PlanNode optimizeNode(final PlanNode theNode, final OptimizationContext theOptimizationContext) throws DrasatorException {
		// The whole plan is handled by one visitor, and the rewritten root is read from it after
		// accept.
		final Visitor v = new Visitor(theOptimizationContext);
		theNode.accept(v);

		return v.getNode();
	}

	@Override
	public String name() {
		return "duplicates.eliminate";
	}

	@Override
	public boolean essential() {
		return false;
	}

	private static final class Visitor extends TransformingPlanNodeVisitor {

		private final OptimizationContext mContext;

		/**
		 *  Tracks the scopes in which each node is used, with the scope being the value
		 */
		private Multimap<PlanNode, ScopeNode> mChildNodes = HashMultimap.create();

		public Visitor(final OptimizationContext theContext) {
			mContext = theContext;
		}

		@Override
		protected void cleanup() {
			mChildNodes.clear();
		}

		@Override
		protected PlanNode transform(final ScopeNode theScope) {
			// Each direct child is rewritten by an anonymous visitor that decides how much of its
			// subtree's scope records this scope may see.
			final List<PlanNode> aChildren = Lists.newArrayListWithExpectedSize(theScope.getSize());

			for (PlanNode aChild : theScope.getAllNodes()) {
				// we want to find direct children of this scope block
				PlanNode aOptimizedChild = new ReturnValuePlanNodeVisitor<PlanNode>() {

					// A fresh Visitor keeps the subtree's records apart; theCopyChildNodes decides
					// whether they are merged here. Only non-scope results are registered under
					// theScope, so a nested ScopeNode never becomes a key and is never removed by
					// reduce.
					PlanNode recurse(final PlanNode theNode, boolean theCopyChildNodes) {
						Visitor aVisitor = new Visitor(mContext);

						PlanNode aResult = TransformingPlanNodeVisitor.transform(theNode, aVisitor);

						if (theCopyChildNodes) {
							mChildNodes.putAll(aVisitor.mChildNodes);
						}

						if (!(aResult instanceof ScopeNode)) {
							mChildNodes.put(aResult, theScope);
						}

						return aResult;
					}

					@Override
					protected void defaultVisit(final PlanNode theNode) {
						// For most node types, nodes inside the subtree are not merged and cannot
						// mark this scope's children as redundant.
						super.mValue = recurse(theNode, false);
					}

					@Override
					public void visitJoin(final JoinPlanNode theNode) {
						if (theNode.isOuter()) {
							// For an outer join, records from the left side are merged, but
							// records from the optional right side are not.
							PlanNode aLeft = recurse(theNode.getLeft(), true);
							PlanNode aOptional = recurse(theNode.getRight(), false);

							super.mValue = theNode.toBuilder().left(aLeft).right(aOptional).build();
						}
						else {
							defaultVisit(theNode);
						}
					}

					@Override
					public void visit(final UnionPlanNode theNode) {
						// Each union branch gets its own visitor. The union itself is never
						// registered under theScope, so reduce never removes it.
						Visitor aLeftVisitor = new Visitor(mContext);
						PlanNode aLeft = TransformingPlanNodeVisitor.transform(theNode.getLeft(), aLeftVisitor);
						Visitor aRightVisitor = new Visitor(mContext);
						PlanNode aRight = TransformingPlanNodeVisitor.transform(theNode.getRight(), aRightVisitor);

						mValue = theNode.toBuilder().left(aLeft).right(aRight).build();

						// anything shared on both sides should be kept "global"
						Sets.intersection(aLeftVisitor.mChildNodes.keySet(), aRightVisitor.mChildNodes.keySet()).forEach(theChildNode -> {
							aLeftVisitor.mChildNodes.get(theChildNode).forEach(theChildScope -> mChildNodes.put(theChildNode, theChildScope));
							aRightVisitor.mChildNodes.get(theChildNode).forEach(theChildScope -> mChildNodes.put(theChildNode, theChildScope));
						});
					}

					@Override
					public void visit(final FilterPlanNode theNode) {
						// filters need to source their filter expression from children
						mValue = recurse(theNode, true);
					}
				}
					.computeValue(aChild);

				aChildren.add(aOptimizedChild);
			}

			final ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder()
				                                            .clearNodes();

			// The scope is rebuilt from scratch by joining the surviving children in their
			// original order.
			reduce(theScope, aChildren).forEach(aBuilder::join);

			return aBuilder.build();
		}

		/**
		 * Try to reduce duplicated children, i.e. children which are also used in another scope. Each such
		 * child is dropped from the set unless its removal would increase the cardinality estimate for the set.
		 */
		private Stream<PlanNode> reduce(final ScopeNode theScope, final List<PlanNode> theOptimizedChildren) {
			// Candidates are children that are recorded under at least one scope other than this
			// one, with scopes compared by identity.
			Iterator<PlanNode> aRedundantIter = theOptimizedChildren.stream()
				.filter(theNode -> mChildNodes.get(theNode)
					.stream()
					.anyMatch(theChildScope -> theChildScope != theScope))
				.iterator();

			if (!aRedundantIter.hasNext()) {
				return theOptimizedChildren.stream();
			}

			Set<PlanNode> aToRemove = Sets.newHashSet();
			
			// Removal is greedy against a fixed baseline. For example, with a baseline of 100,
			// dropping A gives 80 so A stays removed; dropping B as well gives 120, so B is
			// restored.
			Cardinality aScopeCard = estimateCardinality(theOptimizedChildren);
			aRedundantIter.forEachRemaining(theScopeNode -> {
				aToRemove.add(theScopeNode);
				Cardinality aReducedCard = estimateCardinality(Iterables.filter(theOptimizedChildren, aNode -> !aToRemove.contains(aNode)));
				
				if (aReducedCard.value() > aScopeCard.value()) {
					aToRemove.remove(theScopeNode);
				}
			});

			// Removal matches by equals, so if the list holds two equal children, both are
			// dropped.
			return theOptimizedChildren.stream().filter(theNode -> !aToRemove.contains(theNode));
		}

		private Cardinality estimateCardinality(final Iterable<? extends PlanNode> theOperators) {
			return mContext.getReader().getStatistics().getCardinality(theOperators, mContext.getReader());
		}
	}
}
