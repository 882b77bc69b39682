/*
 * Rewrites variable ids throughout a plan tree using a map from old id to new id. Each rename
 * entry point builds a visitor over the map, lets the root node accept it and returns the
 * transformed tree from getNode. Scans, filters, joins and property paths are rebuilt from their
 * builders with renamed terms, and filter and join constraints are rewritten by
 * RenameVariablesInCondition.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Pair;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * <p>A PlanNodeVisitor for renaming variables. If a variable is namespace <tt>a</tt> should be renamed to namespace <tt>b</tt> then the Map
 * {@code theVars} should contain <tt><a, b></tt>.</p>
 */
public final class RenameVariables extends TransformingPlanNodeVisitor {

	/**
	 * Each term is looked up once, so renames do not chain: with 1 to 2 and 2 to 3, variable 1
	 * becomes 2, not 3.
	 */
	private final Map<Integer, Integer> mVars;

	RenameVariables(final Map<Integer, Integer> theVars) {
		mVars = theVars;
	}

	public static PlanNode rename(final PlanNode theNode, final Map<Integer, Integer> theMap) {
		RenameVariables aRenamer = new RenameVariables(theMap);
		theNode.accept(aRenamer);
		return aRenamer.getNode();
	}

	public static PlanNode rename(final PlanNode theNode, final List<Pair<Integer, Integer>> theVars) {
		final Map<Integer, Integer> aVars = Maps.newHashMap();
		
		// A later pair with the same first value overwrites an earlier one, so the pairs (1,4)
		// then (1,5) rename 1 to 5.
		for (Pair<Integer, Integer> aVarPair : theVars) {
			aVars.put(aVarPair.first, aVarPair.second);
		}
		
		RenameVariables aRenamer = new RenameVariables(aVars);
		theNode.accept(aRenamer);
		return aRenamer.getNode();
	}
	
	@Override
	protected PlanNode transform(final ScanNode theNode) {
		final ScanNode.ScanNodeBuilder aBuilder = theNode.toBuilder();
		// A term is renamed only when its name is a key and it is a variable, so a constant whose
		// name matches a key is left alone.
		if (mVars.containsKey(aBuilder.getSubject().getName()) && aBuilder.getSubject().isVariable()) {
			aBuilder.subject(PlanNodes.var(mVars.get(aBuilder.getSubject().getName())));
		}
		if (mVars.containsKey(aBuilder.getPredicate().getName()) && aBuilder.getPredicate().isVariable()) {
			aBuilder.predicate(PlanNodes.var(mVars.get(aBuilder.getPredicate().getName())));
		}
		if (mVars.containsKey(aBuilder.getObject().getName()) && aBuilder.getObject().isVariable()) {
			aBuilder.object(PlanNodes.var(mVars.get(aBuilder.getObject().getName())));
		}
		// The context is optional, so it is checked for null before the lookup.
		if (aBuilder.getContext() != null && mVars.containsKey(aBuilder.getContext().getName()) && aBuilder.getContext().isVariable()) {
			aBuilder.context(PlanNodes.var(mVars.get(aBuilder.getContext().getName())));
		}
		
		// Sort keys are remapped too, keeping keys absent from the map: keys {1, 2} under 1 to 4
		// become {4, 2}. Because the result is a set, keys that map together merge, so {1, 2}
		// under 1 to 2 becomes {2}.
		aBuilder.sortType(SortType.by(ImmutableSet.copyOf(Iterators.transform(theNode.getSortType().getSortKeys().iterator(), new Function<Integer, Integer>() {
			@Override
			public Integer apply(final Integer input) {
				final Integer aRenamed = mVars.get(input);
				return aRenamed != null ? aRenamed : input;
			}
		}))));
		
		return aBuilder.build();
	}
	
	@Override
	protected PlanNode transform(final FilterPlanNode theNode) {
		FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
		
		unaryVisit(theNode, aBuilder);
		
		// The constraint taken from the builder is rewritten by the condition visitor, which
		// replaces each matching variable binding through its parent expression.
		aBuilder.getConstraint().accept(new RenameVariablesInCondition(mVars));
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(final JoinPlanNode theNode) {
		JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
		
		binaryVisit(theNode, aBuilder);
		
		// A join may have no constraint, so renaming is skipped when it is null.
		if (aBuilder.getConstraint() != null) {
			aBuilder.getConstraint().accept(new RenameVariablesInCondition(mVars));
		}
		return aBuilder.build();
	}
	
	@Override
	protected PlanNode transform(final PropertyPathPlanNode theNode) {
		PropertyPathPlanNode.PropertyPathPlanNodeBuilder aPathPlanNode = theNode.toBuilder();
		
		pathVisit(theNode, aPathPlanNode);		
		
		// Endpoints are read from the original node rather than the builder, and they pass the
		// same variable-and-key test as scan terms.
		if (mVars.containsKey(theNode.getPathStart().getName()) && theNode.getPathStart().isVariable()) {
			aPathPlanNode.pathStart(PlanNodes.var(mVars.get(theNode.getPathStart().getName())));
		}
		if (mVars.containsKey(theNode.getPathEnd().getName()) && theNode.getPathEnd().isVariable()) {
			aPathPlanNode.pathEnd(PlanNodes.var(mVars.get(theNode.getPathEnd().getName())));
		}
		
		return aPathPlanNode.build();
	}
}
