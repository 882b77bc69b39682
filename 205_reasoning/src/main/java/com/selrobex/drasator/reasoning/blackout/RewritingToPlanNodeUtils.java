/*
 * Static helpers for turning Blackout clauses into plan nodes. They cover a balanced union of
 * per-clause plans, scans with optional graph context, bindings for repeated head arguments,
 * unification of view heads with query atoms, and SWRL builtins mapped to filter expressions.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseUtilities;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.selrobex.common.base.BinaryFunction;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.functions.rdfterm.UUIDFunction;
import com.selrobex.drasator.plan.filter.functions.string.Replace;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Implement helper methods for the translation from Blackout Clauses to Drasator plan nodes.</p>
 *
 */
abstract class RewritingToPlanNodeUtils {

	/**
	 * Creates a balanced union plan from an arbitrary collection of plans.
	 */
	static PlanNode createBalancedUnion(List<PlanNode> theNodes) {
		// Splits the list at size/2 and recurses, wrapping each half in its own scope, so the
		// union depth grows logarithmically. For 5 plans the halves are 2 and 3, then 1+1 and 1+2,
		// giving depth 3. An empty list is rejected, and a single plan is returned without any
		// union or scope.
		if (theNodes.isEmpty()) {
			throw new IllegalArgumentException("At least one plan is required to create a union");
		}
		if (theNodes.size() == 1) {
			return theNodes.get(0);
		}
		else {
			int aHalf = theNodes.size() / 2;
			return PlanNodes.union(PlanNodes.scope()
					.join(createBalancedUnion(theNodes.subList(0, aHalf)))
					.build(),
					PlanNodes.scope()
							.join(createBalancedUnion(theNodes.subList(aHalf, theNodes.size())))
							.build());
		}
	}

	/**
	 * Extracts bind expressions from a filter node.
	 */
	static Set<BindPlanNode> extractBindNodes(FilterPlanNode swrlFilter) {

		// Yields at most one bind node: the filter's argument must be a scope, and only the first
		// joined node of that scope is inspected. A null filter or a non-scope argument gives an
		// empty set, while a scope with no joined nodes makes iterator().next() throw
		// NoSuchElementException.
		Set<BindPlanNode> result = Sets.newHashSet();
		if (swrlFilter != null) {
			PlanNode anArg = swrlFilter.getArg();

			if (anArg != null && anArg.getType() == PlanNodeType.Scope) {
				PlanNode aBind = ((ScopeNode) anArg).toBuilder().getJoined().iterator().next();
				if (aBind.getType() == PlanNodeType.Bind) {
					result.add((BindPlanNode) aBind);
				}
			}
		}
		return result;
	}

	/**
	 * Create a {@link BindPlanNode} combining the bindings of all nodes in the path over the built scope,
	 * or the scope itself if there are no bindings.
	 */
	static PlanNode getNodeFromPath(List<BindPlanNode> path, ScopeNode.ScopeNodeBuilder aBuilder) throws DrasatorException {
		// The bindings of all path nodes are merged into one bind node in path order. Only their
		// bindings are kept, not their arguments, and the built scope becomes the new argument.
		BindPlanNode.BindPlanNodeBuilder myBindBinder = PlanNodes.bind();
		for (BindPlanNode node : path) {
			myBindBinder.bindAll(node.getBindings());
		}
		// With no bindings the plain scope is returned, so no empty bind node wraps it.
		return myBindBinder.getBindings().isEmpty() ? aBuilder.build() : myBindBinder.arg(aBuilder.build()).build();
	}

	/**
	 * Creates a ScanNode.
	 */
	static ScanNode createScan(Variable aSubj, Variable aPred, Variable aObj, Pair<Variable, List<Long>> theContext) {
		// The graph context and active graphs are set only when a context pair is given, and every
		// scan uses POS order.
		ScanNode.ScanNodeBuilder result = PlanNodes.scan().bgp(aSubj, aPred, aObj);
		if (theContext != null) {
			result.context(theContext.first).activeGraph(Longs.toArray(theContext.second));
		}
		result.order(IndexOrder.POS);
		return (ScanNode) result.build();
	}

	/**
	 * Compute a mapping that maps property atoms to the corresponding {@link Clause}s.
	 */
	static Multimap<String, Clause> computeIDBBinaryPredicateMap(RewritingResult aRewritingResult) {
		// Clauses with binary heads are grouped by head name. A name counts as recursive if at
		// least one of its clauses is not unfoldable. Example: p with one unfoldable and one
		// non-unfoldable clause keeps both clauses, while q with only unfoldable clauses is
		// removed.
		Multimap<String, Clause> result = HashMultimap.create();
		Set<String> mRecursive = Sets.newHashSet();

		for (Clause aClause : aRewritingResult.getAdditionalClauses()) {
			Term head = aClause.getHead();
			if (head.getArity() == 2) {
				result.put(head.getName(), aClause);
				if (!ClauseUtilities.isUnfoldable(aClause)) {
					mRecursive.add(head.getName());
				}
			}
		}

		/**
		 * Only keep recursive properties.
		 */
		result.keySet().retainAll(mRecursive);
		// retainAll on the multimap's key set removes every clause of a dropped name from the
		// multimap itself.
		return result;
	}

	/**
	 * Generate a {@link BindPlanNode} for a clause head.
	 */
	static BindPlanNode getBindNodesForHead(Term theHead, List<Variable> theSelectVariablesList) {

		// Head arguments are paired by position with the select variables, and a repeated argument
		// binds its select variable to the first one. For q(?x, ?y, ?x) with [a, b, c], c is bound
		// to a. The select list must be at least as long as the head, or get throws
		// IndexOutOfBoundsException.
		Map<Term, Variable> theDistinguishedTermMap = Maps.newHashMap();
		BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
		boolean nonEmptyBindPlanNode = false;

		int index = 0;
		for (Term arg : theHead.getArguments()) {
			if (theDistinguishedTermMap.get(arg) == null) {
				theDistinguishedTermMap.put(arg, theSelectVariablesList.get(index));
			}
			else {
				aBindBuilder.bindTo(theSelectVariablesList.get(index).getName(),
						ValueProviders.variable(theDistinguishedTermMap.get(arg).getName()));
				nonEmptyBindPlanNode = true;
			}
			index++;
		}

		// The bind sits over a singleton node; null is returned when all head arguments are
		// distinct.
		if (nonEmptyBindPlanNode) {
			aBindBuilder.arg(PlanNodes.singleton());
			return (BindPlanNode) aBindBuilder.build();
		}
		else {
			return null;
		}
	}

	/**
	 * Return the unifier of the given two terms. Query variables unified with non-variable terms are stored in the toBeBoundMap parameter.
	 */
	static Substitution getUnifier(Term theViewHead, Term theQueryAtom, Map<com.clarkparsia.blackout.Variable, Term> toBeBoundMap) {
		// Returns null if the terms do not unify. For a query variable mapped to a view variable
		// that has no mapping yet, the unifier is extended to map that view variable back to the
		// query variable. A query variable mapped to a non-variable term is recorded in
		// toBeBoundMap, for example ?y to a constant c.
		Substitution result = Substitution.mostGeneralUnifier(theViewHead, theQueryAtom);
		if (result != null) {
			for (com.clarkparsia.blackout.Variable queryVariable : theQueryAtom.getVariables()) {
				if (result.containsKey(queryVariable)) {
					Term viewArg = result.get(queryVariable);
					if(viewArg.getType() == TermType.VARIABLE) {
						com.clarkparsia.blackout.Variable newVar = (com.clarkparsia.blackout.Variable) viewArg;
						if(!result.containsKey(newVar)) {
							Substitution.extendSubstitution(result, newVar, queryVariable);
						}
					}
					else {
						toBeBoundMap.put(queryVariable, viewArg);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Combine the given value providers left to right with the given binary function.
	 */
	static ValueProvider flatten(List<ValueProvider> vps, BinaryFunction<ValueProvider, ValueProvider, ValueProvider> theFuncCreator) {
		// A left fold: [a, b, c] gives f(f(a, b), c). A single provider is returned without
		// calling the function, and an empty list throws IndexOutOfBoundsException.
		ValueProvider aExpr = vps.get(0);
		for (int i = 1; i < vps.size(); i++) {
			aExpr = theFuncCreator.apply(aExpr, vps.get(i));
		}
		return aExpr;
	}

	/**
	 * Find the corresponding expression from {@link Functions} predicates.
	 */
	static ValueProvider getSWRLBuiltin(Functions theFunction, List<ValueProvider> vps) {
		// AND, OR, ADD and MULTIPLY accept any number of arguments through the left fold. The
		// other builtins read fixed positions, so extra arguments are ignored and too few make get
		// throw. NEW_INDIVIDUAL ignores its arguments, and any builtin without a case yields null,
		// which the caller must handle.
		switch (theFunction) {
			case AND:
				return flatten(vps, new BinaryFunction<ValueProvider, ValueProvider, ValueProvider>() {
					@Override
					public ValueProvider apply(ValueProvider arg1, ValueProvider arg2) {
						return ValueProviders.and(arg1, arg2);
					}
				});
			case OR:
				return flatten(vps, new BinaryFunction<ValueProvider, ValueProvider, ValueProvider>() {
					@Override
					public ValueProvider apply(ValueProvider arg1, ValueProvider arg2) {
						return ValueProviders.or(arg1, arg2);
					}
				});
			case NOT:
				return ValueProviders.not(vps.get(0));
			case ADD:
				return flatten(vps, new BinaryFunction<ValueProvider, ValueProvider, ValueProvider>() {
					@Override
					public ValueProvider apply(ValueProvider arg1, ValueProvider arg2) {
						return ValueProviders.add(arg1, arg2);
					}
				});
			case MULTIPLY:
				return flatten(vps, new BinaryFunction<ValueProvider, ValueProvider, ValueProvider>() {
					@Override
					public ValueProvider apply(ValueProvider arg1, ValueProvider arg2) {
						return ValueProviders.multiply(arg1, arg2);
					}
				});
			case REPLACE:
				// REPLACE takes exactly three providers, in argument order.
				return new FunctionProvider(Replace.swrl(), vps.get(0), vps.get(1), vps.get(2));
			case MATCHES:
				return ValueProviders.matches(vps.get(0), vps.get(1));
			case EQUAL:
				return ValueProviders.eq(vps.get(0), vps.get(1));
			case LESS_THAN:
				return ValueProviders.lt(vps.get(0), vps.get(1));
			case LESS_THAN_OR_EQUAL:
				return ValueProviders.lte(vps.get(0), vps.get(1));
			case GREATER_THAN:
				return ValueProviders.gt(vps.get(0), vps.get(1));
			case GREATER_THAN_OR_EQUAL:
				return ValueProviders.gte(vps.get(0), vps.get(1));
			case NOT_EQUAL:
				return ValueProviders.ne(vps.get(0), vps.get(1));
			case NEW_INDIVIDUAL:
				return new FunctionProvider(new UUIDFunction());
			default:
				return null;
		}
	}

	/**
     * Returns a map of distinguished variables with their corresponding head terms.
     */
    public static Map<Term, Variable> computeDistinguishedTermMap(Term theHead, List<Variable> theSelectVariablesList) {
        // The first occurrence of each head argument wins and later positions are skipped. For
        // q(?x, ?y, ?x) with [a, b, c] the result is {?x→a, ?y→b}, and c is not included.
        Map<Term, Variable> result = Maps.newHashMap();

        int index = 0;
        for (Term arg : theHead.getArguments()) {
            if (result.get(arg) == null) {
                result.put(arg, theSelectVariablesList.get(index));
            }
            index++;
        }

        return result;
    }
}
