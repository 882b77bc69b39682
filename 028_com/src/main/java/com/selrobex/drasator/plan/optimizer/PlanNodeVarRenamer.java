/*
 * Rewrites a query plan tree so that each variable id that is a key in a fixed integer map is
 * replaced by its mapped id, while ids absent from the map stay unchanged. Most overrides copy the
 * node into its builder, let the base visitor rewrite the children through unaryVisit or
 * binaryVisit, and then rename the node's own variables. Bare QueryTerms go through
 * VariableRename, expressions go through Expressions.rename, and plain int ids are looked up
 * directly in the map. The outer visitor and its VariableRename share one immutable map, so both
 * apply the same renames.
 */
package com.selrobex.drasator.plan.optimizer;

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
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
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
 * A visitor to rename query variables inside plan nodes.
 */
public final class PlanNodeVarRenamer extends TransformingPlanNodeVisitor {

	/**
	 * Renames QueryTerm fields such as scan subjects, contexts and path endpoints; it is built
	 * once in the constructor from the same map as mVarsToRename.
	 */
	private final VariableRename mVarRename;

	/**
	 * Maps an old variable id to its new id; an id that is not a key keeps its value.
	 */
	private final Map<Integer, Integer> mVarsToRename;

	/**
	 * Creates a new PlanNodeVarRenamer using the specified variable map
	 *
	 * @param theVarsToRename the variables to rename
	 */
	public PlanNodeVarRenamer(ImmutableMap<Integer, Integer> theVarsToRename) {
		mVarsToRename = theVarsToRename;
		mVarRename = new VariableRename(theVarsToRename);
	}

	@Override
	protected PlanNode transform(BindPlanNode theNode) {
        BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
		// Children are rewritten into the builder first; the bindings are then read back from the
		// builder and replaced as a whole by bindAll.
		unaryVisit(theNode, aBuilder);

		ImmutableMap.Builder<Integer, Expression> aBindBuilder = ImmutableMap.builder();

		for (Map.Entry<Integer, Expression> aEntry : aBuilder.getBindings().entrySet()) {
			int aVar = aEntry.getKey();
			// The bound expression and the target variable are renamed separately, e.g. with map
			// {3->7} a binding ?3 := ?3 + 1 becomes ?7 := ?7 + 1.
			Expression aExpr = Expressions.rename(aEntry.getValue(), mVarsToRename);

			if (mVarsToRename.containsKey(aVar)) {
				aVar = mVarsToRename.get(aVar);
			}

			// ImmutableMap.Builder rejects duplicate keys when build is called, so two bound
			// variables that map to the same new id make build throw.
			aBindBuilder.put(aVar, aExpr);
		}

		aBuilder.bindAll(aBindBuilder.build());

		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(GroupPlanNode theNode) {
        GroupPlanNode.GroupPlanNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);

		IntRename aIntRename = new IntRename();

		// Group variables are renamed with the same lookup as aggregate result variables, so a
		// group variable and the aggregates keyed on it stay aligned.
		aBuilder.by(Iterables.transform(aBuilder.getGroupVars(), aIntRename));

		Map<Integer, Aggregate> aNewAggs = Maps.newHashMap();

		for (Map.Entry<Integer, Aggregate> aEntry : aBuilder.getAggregates().entrySet()) {
			// The aggregate's result variable and each of its argument expressions are renamed
			// independently.
			int aVar = aIntRename.apply(aEntry.getKey());

			List<Expression> aExprs = Lists.newArrayListWithExpectedSize(aEntry.getValue().getArgs().size());
			for (Expression aExpr : aEntry.getValue().getArgs()) {
				aExprs.add(Expressions.rename(aExpr, mVarsToRename));
			}

			// The arguments are placed on a copy of the aggregate, so the aggregate held by the
			// original node is not given the new arguments.
			aNewAggs.put(aVar, newAggregate(aEntry.getValue(), aExprs));
		}

		aBuilder.withAggregates(aNewAggs);

		return aBuilder.build();
	}

	/**
	 * Creates a new aggregate copying all information from the old one and replacing the arguments
	 *
	 * @param theOldValue  the old value to copy
	 * @param theNewExprs  the new expressions
	 */
	public static Aggregate newAggregate(Aggregate theOldValue, List<Expression> theNewExprs) {
		// setArgs is called on the copy returned here, not on theOldValue.
		Aggregate aAggregate = theOldValue.copy();
		aAggregate.setArgs(theNewExprs);
		return aAggregate;
	}

    /*
	 * Renames int vars, e.g. group variables
	 */
	private final class IntRename implements Function<Integer, Integer> {
		@Override
		public Integer apply(Integer theInteger) {
			// With map {2->5}, id 2 becomes 5 and id 4 stays 4.
			return mVarsToRename.containsKey(theInteger)?mVarsToRename.get(theInteger):theInteger;
		}
	}

	@Override
	protected PlanNode transform(PropertyPathPlanNode theNode) {
        // No unaryVisit is done here; the path itself is rewritten by recursing with this visitor,
        // and the context and both endpoints are renamed through mVarRename, which passes null or
        // constant terms through unchanged.
        return theNode.toBuilder().path(transform(theNode.getPath(), this))
				                      .context(mVarRename.apply(theNode.getContext()))
				                      .pathStart(mVarRename.apply(theNode.getPathStart()))
				                      .pathEnd(mVarRename.apply(theNode.getPathEnd()))
				                      .build();
	}

	@Override
	protected PlanNode transform(ValuesPlanNode theNode) {
		ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = theNode.toBuilder();

		// If none of the node's variables is renamed, the builder is built without changes.
		if (!Sets.intersection(theNode.getVars(), mVarsToRename.keySet()).isEmpty()) {
			// The variable set and every row's bindings are renamed together so they keep naming
			// the same ids, e.g. vars {1,2} with map {2->9} become {1,9} and a row (1=a, 2=b)
			// becomes (1=a, 9=b).
			Set<Integer> aNewVars = Sets.newHashSetWithExpectedSize(theNode.getVars().size());

			for (Integer aVar : theNode.getVars()) {
				if (mVarsToRename.containsKey(aVar)) {
					aNewVars.add(mVarsToRename.get(aVar));
				}
				else {
					aNewVars.add(aVar);
				}
			}

			Set<ValuesPlanNode.Bindings> aNewBindings = Sets.newHashSet();
			for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
				PlanNodes.BindingsBuilder aNewBinding = PlanNodes.bindingsBuilder();
				Iterator<ValuesPlanNode.Binding> aIter = aBinding.iterator();
				while (aIter.hasNext()) {
					ValuesPlanNode.Binding aCursor = aIter.next();
					aNewBinding.add(mVarsToRename.containsKey(aCursor.getVariable()) ? mVarsToRename.get(aCursor.getVariable()) : aCursor.getVariable(),
					                aCursor.getValue()
					);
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

		// The constraint is taken from the original node, renamed, and set on the builder after
		// the child has been rewritten.
		aBuilder.constraint(Expressions.rename(theNode.getConstraint(), mVarsToRename));

		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(JoinPlanNode theNode) {
		// Only a join with a constraint needs work of its own; without one, the base transform
		// handles the children.
		if (theNode.getConstraint() != null) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			binaryVisit(theNode, aBuilder);

			aBuilder.constraint(Expressions.rename(theNode.getConstraint(), mVarsToRename));

			return aBuilder.build();
		}
		else {
			return super.transform(theNode);
		}
	}

	@Override
	protected PlanNode transform(OrderPlanNode theNode) {
        OrderPlanNode.OrderPlanNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);
		List<OrderBy> aNewOrders = Lists.newArrayList();
		for (OrderBy aOrder : theNode.getOrder()) {
			Expression aExpr = Expressions.rename(aOrder.getExpression(), mVarsToRename);
			// Each ordering keeps its direction; only its expression is renamed.
			aNewOrders.add(aOrder.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
		}

		return aBuilder.orderBy(aNewOrders).build();
	}

	@Override
	protected PlanNode transform(PropertyFunctionPlanNode theNode) {
        // Subjects and objects are renamed element by element into new lists that keep their
        // order.
        return theNode.toBuilder().subjects(transformList(theNode.getSubjects(), mVarRename))
				                      .objects(transformList(theNode.getObjects(), mVarRename))
				                      .context(mVarRename.apply(theNode.getContext()))
				                      .build();
	}

	@Override
	protected PlanNode transform(ReasoningPlanNode theNode) {
        ReasoningNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);

		// Reasoning terms are renamed after the child has been rewritten into the builder.
		return aBuilder.terms(transformList(theNode.getTerms(), mVarRename)).build();
	}

	@Override
	protected PlanNode transform(ScanNode theNode) {
        // All four terms are renamed; constant or null terms come back from mVarRename unchanged.
        return theNode.toBuilder().subject(mVarRename.apply(theNode.getSubject()))
				                      .predicate(mVarRename.apply(theNode.getPredicate()))
				                      .object(mVarRename.apply(theNode.getObject()))
				                      .context(mVarRename.apply(theNode.getContext()))
				                      .build();
	}

	@Override
	protected PlanNode transform(SortPlanNode theNode) {
		// Only the single sort key is checked; when it is not renamed, the superclass transform
		// handles the node.
		if (mVarsToRename.containsKey(theNode.getSortType().getSingleSortKey())) {
			SortPlanNode.SortNodeBuilder aBuilder = theNode.toBuilder();
			
			unaryVisit(theNode, aBuilder);

			return aBuilder.sort(mVarsToRename.get(theNode.getSortType().getSingleSortKey())).build();
		}
		else {
			return super.transform(theNode);
		}
	}

	/**
	 * Keeps the input's iteration order; inputs that map to the same output collapse into one
	 * element.
	 */
	private static <In, Out> LinkedHashSet<Out> transformSet(Set<In> theCollection, Function<In, Out> theFunction) {
		LinkedHashSet<Out> aResult = Sets.newLinkedHashSet();

		for (In aIn : theCollection) {
			aResult.add(theFunction.apply(aIn));
		}

		return aResult;
	}

	/**
	 * Returns a new list with one result per input, in the same order.
	 */
	private static <In, Out> List<Out> transformList(List<In> theList, Function<In, Out> theFunction) {
		List<Out> aResult = Lists.newArrayList();

		for (In aIn : theList) {
			aResult.add(theFunction.apply(aIn));
		}

		return aResult;
	}

	/**
	 * A {@code Function} to rename the variables within a {@link QueryTerm}
	 *
	 */
	public static final class VariableRename implements Function<QueryTerm, QueryTerm> {

		private final ImmutableMap<Integer, Integer> mVarsToRename;

		private VariableRename(ImmutableMap<Integer, Integer> theVarsToRename) {
			mVarsToRename = theVarsToRename;
		}

		@Override
		public QueryTerm apply(QueryTerm theVar) {
			// Constants and null carry no variable, so they are returned as they are.
			if (theVar == null || theVar.isConstant()) {
				return theVar;
			}
			else {
				Integer aResult = mVarsToRename.get(theVar.getName());

				if (aResult != null) {
					// A renamed variable becomes a fresh var term, e.g. a term named 3 with map
					// {3->7} becomes var 7.
					return PlanNodes.var(aResult);
				}
				else {
					return theVar;
				}
			}
		}
	}
}
