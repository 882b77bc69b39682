/*
 * Rewrites a plan tree so that each variable id that is a key of an old-to-new integer map is
 * replaced by its mapped id, and every other id is left as it is. Most overrides copy the node
 * into its builder, let the base visitor rebuild the children through unaryVisit or binaryVisit,
 * and then rename the node's own variables. Expressions are renamed through ValueProviders.rename
 * with the same map, while Variable-typed slots go through the nested VariableRename function.
 * Both fields are built from the one map passed to the constructor, so they always agree. Node
 * types without an override here are handled by the inherited transform.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>A plan transformer which renames variables in the plan
 * tree to a new name.</p>
 */
public final class PlanNodeVarRenamer extends TransformingPlanNodeVisitor {
	/**
	 * Function form of the rename map, applied to the Variable slots of scan, property path,
	 * property function and reasoning nodes.
	 */
	private final VariableRename mVarRename;

	// what variables to rename
	private final Map<Integer, Integer> mVarsToRename;

	/**
	 * Construct a renamer for the given old-to-new variable mapping
	 */
	public PlanNodeVarRenamer(final ImmutableMap<Integer, Integer> theVarsToRename) {
		mVarsToRename = theVarsToRename;

		mVarRename = new VariableRename(theVarsToRename);
	}

	@Override
	protected PlanNode transform(BindPlanNode theNode) {
		BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
		// The child is visited first, and the bindings are then read back from the builder rather
		// than from the original node.
		unaryVisit(theNode, aBuilder);
		ImmutableMap.Builder<Integer, ValueProvider> aBindBuilder = ImmutableMap.builder();
		// Both the bound variable and its expression are renamed. For example, with the map
		// {3->7}, a binding 3 := f(?3, ?4) becomes 7 := f(?7, ?4).
		for (Map.Entry<Integer, ValueProvider> aEntry : aBuilder.getBindings().entrySet()) {
			int aVar = aEntry.getKey().intValue();
			ValueProvider aExpr = ValueProviders.rename(aEntry.getValue(), mVarsToRename);
			if (mVarsToRename.containsKey(aVar)) {
				aVar = mVarsToRename.get(aVar).intValue();
			}
			aBindBuilder.put(aVar, aExpr);
		}
		// Guava's ImmutableMap.Builder.build() throws IllegalArgumentException on a duplicate key.
		// This happens if two bindings end up under the same id, as with the map {3->5} and
		// bindings on both 3 and 5.
		aBuilder.bindAll(aBindBuilder.build());
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(final GroupPlanNode theNode) {
		GroupPlanNode.GroupPlanNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);

		// need to rename the components
		IntRename aIntRename = new IntRename();
		// Iterables.transform returns a lazy view, so IntRename runs only when by() iterates over
		// it.
		aBuilder.by(Iterables.transform(aBuilder.getGroupVars(),aIntRename));
		// A plain HashMap is used here, so if two aggregate keys rename to the same id, the later
		// entry overwrites the earlier one.
		Map<Integer, Aggregate<?>> aNewAggs = Maps.newHashMap();
		for (Map.Entry<Integer, Aggregate<?>> aEntry : aBuilder.getAggregates().entrySet()) {
			int aVar = aIntRename.apply(aEntry.getKey());
			ValueProvider aExpr = ValueProviders.rename(aEntry.getValue().getExpression(), mVarsToRename);
			aNewAggs.put(aVar, newAggregate(aEntry.getValue(), aExpr));
		}
		aBuilder.withAggregates(aNewAggs);
		return aBuilder.build();
	}

	/**
	 * Create a new aggregate with a new expression
	 */
	public static Aggregate<?> newAggregate(Aggregate<?> theOldValue, ValueProvider theNewExpr) {
		// Goes through the old aggregate's builder and replaces only the expression, keeping its
		// other settings.
		return theOldValue.toBuilder().expression(theNewExpr).build();
	}

	/**
	 * Acts as the identity for ids not in the map. With {3->7}, 3 gives 7 and 4 gives 4.
	 */
	private final class IntRename implements Function<Integer, Integer> {
		@Override
		public Integer apply(Integer theInteger) {
			return mVarsToRename.containsKey(theInteger) ? mVarsToRename.get(theInteger) : theInteger;
		}
	}

	@Override
	protected PlanNode transform(final PropertyPathPlanNode theNode) {
		// The path's own sub-plan goes through the inherited transform with this same visitor, so
		// it is renamed by the same rules. The context, start and end variables go through
		// VariableRename.
		return theNode.toBuilder()
		           .path(transform(theNode.getPath(), this))
		           .context(mVarRename.apply(theNode.getContext()))
		           .pathStart(mVarRename.apply(theNode.getPathStart()))
		           .pathEnd(mVarRename.apply(theNode.getPathEnd()))
		           .build();
	}

	@Override
	protected PlanNode transform(final ValuesPlanNode theNode) {
		ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = theNode.toBuilder();
		// Bindings are rebuilt only when at least one of the node's variables is in the map;
		// otherwise the builder copy is returned unchanged.
		if (!Sets.intersection(theNode.getVars(), mVarsToRename.keySet()).isEmpty()) {
			Set<Integer> aNewVars = Sets.newHashSetWithExpectedSize(theNode.getVars().size());
			for (Integer aVar : theNode.getVars()) {
				if (mVarsToRename.containsKey(aVar)) {
					aNewVars.add(mVarsToRename.get(aVar));
				}
				else {
					aNewVars.add(aVar);
				}
			}

			// The rows are collected into a HashSet, so their order is not kept and rows that
			// become equal merge.
			Set<ValuesPlanNode.Bindings> aNewBindings = Sets.newHashSet();
			for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
				PlanNodes.BindingsBuilder aNewBinding = PlanNodes.bindingsBuilder();
				Iterator<ValuesPlanNode.Binding> aIter = aBinding.iterator();
				while (aIter.hasNext()) {
					ValuesPlanNode.Binding aCursor = aIter.next();
					// Each cell keeps its value and gets the mapped id, or its own id when that id
					// is not in the map.
					aNewBinding.add(mVarsToRename.containsKey(aCursor.getVariable()) ? mVarsToRename.get(aCursor.getVariable()) : aCursor.getVariable(), aCursor.getValue());
				}
				aNewBindings.add(aNewBinding.build());
			}
			aBuilder.setBindings(aNewVars, aNewBindings);		
		}
		return aBuilder.build();

	}

	@Override
	protected PlanNode transform(FilterPlanNode theNode) {
		FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);
		// The condition is renamed from the original node after the child has been rebuilt.
		aBuilder.condition(ValueProviders.rename(theNode.getCondition(), mVarsToRename));
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(JoinPlanNode theNode) {
		// A join with no condition has nothing of its own to rename, so the superclass only
		// rebuilds its children.
		if (theNode.getCondition() != null) {
			JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			binaryVisit(theNode, aBuilder);
			aBuilder.condition(ValueProviders.rename(theNode.getCondition(), mVarsToRename));
			return aBuilder.build();
		}
		else {
			return super.transform(theNode);
		}
	}

	@Override
	protected PlanNode transform(final OrderPlanNode theNode) {
		OrderPlanNode.OrderPlanNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);
		List<OrderBy> aNewOrders = Lists.newArrayList();
		for (OrderBy aOrder : theNode.getOrder()) {
			ValueProvider aExpr = ValueProviders.rename(aOrder.getProvider(), mVarsToRename);
			// The sort direction of each entry is kept; only its expression is renamed.
			aNewOrders.add(aOrder.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
		}

		return aBuilder.orderBy(aNewOrders).build();
	}

	@Override
	protected PlanNode transform(final PropertyFunctionPlanNode theNode) {
		return theNode.toBuilder()
		           .subjects(transformList(theNode.getSubjects(), mVarRename))
		           .objects(transformList(theNode.getObjects(), mVarRename))
		           .context(mVarRename.apply(theNode.getContext()))
		           .build();
	}

	@Override
	protected PlanNode transform(final ReasoningPlanNode theNode) {
		ReasoningNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);
		// The inputs and outputs go through transformSet, which keeps their order but merges any
		// two variables that map to the same id.
		return aBuilder
				       .inputs(transformSet(theNode.getInputs(), mVarRename))
				       .outputs(transformSet(theNode.getOutputs(), mVarRename))
				       .build();
	}

	@Override
	protected PlanNode transform(final ScanNode theNode) {
		// All four positions are passed through VariableRename, which returns a null context or a
		// variable that has a value unchanged.
		return theNode.toBuilder()
		           .subject(mVarRename.apply(theNode.getSubject()))
		           .predicate(mVarRename.apply(theNode.getPredicate()))
		           .object(mVarRename.apply(theNode.getObject()))
		           .context(mVarRename.apply(theNode.getContext()))
		           .build();
	}

	@Override
	protected PlanNode transform(final SortPlanNode theNode) {
		// Only the sort type's single key is consulted. With the map {2->9}, a sort on key 2
		// becomes a sort on 9; otherwise the superclass handles the node.
		if (mVarsToRename.containsKey(theNode.getSortType().getSingleSortKey())) {
			SortPlanNode.SortNodeBuilder aBuilder = theNode.toBuilder();
			unaryVisit(theNode, aBuilder);
			return aBuilder
					       .sort(mVarsToRename.get(theNode.getSortType().getSingleSortKey()))
					       .build();
		}
		else {
			return super.transform(theNode);
		}	
	}

	/**
	 * Keeps insertion order in a LinkedHashSet. The result can be smaller than the input when the
	 * function maps two elements to the same value.
	 */
	private static <In, Out> LinkedHashSet<Out> transformSet(Set<In> theCollection, Function<In, Out> theFunction) {
		LinkedHashSet<Out> aResult = Sets.newLinkedHashSet();
		for (In aIn : theCollection) {
			aResult.add(theFunction.apply(aIn));
		}
		return aResult;
	}

	/**
	 * Keeps the size and order of the input list, including any duplicates the function produces.
	 */
	private static <In, Out> List<Out> transformList(List<In> theList, Function<In, Out> theFunction) {
		List<Out> aResult = Lists.newArrayList();
		for (In aIn : theList) {
			aResult.add(theFunction.apply(aIn));
		}
		return aResult;
	}

	/**
	 * Its constructor is private, so only the enclosing renamer creates instances, always sharing
	 * the renamer's map.
	 */
	public static final class VariableRename implements Function<Variable, Variable> {
		private final ImmutableMap<Integer, Integer> mVarsToRename;

		private VariableRename(ImmutableMap<Integer, Integer> theVarsToRename) {
			mVarsToRename = theVarsToRename;
		}

		@Override
		public Variable apply(Variable theVar) {
			// Null and variables that already carry a value are returned as they are; only unbound
			// variables are looked up by name.
			if ((theVar == null)
				|| (theVar.hasValue())) {
				return theVar;
			}
			else {
				Integer aResult =  mVarsToRename.get(theVar.getName());

				if (aResult != null) {
					// A new variable is built from the mapped id through PlanNodes.var.
					return PlanNodes.var(aResult);
				}
				else {
					return theVar;
				}
			}
		}
	}
}
