package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * State used to estimate the cardinality of a query.
 * This class contains the plan nodes for the scope as well as any zero length path nodes
 * that are part of the scope.
 */
final class CardinalityScope extends AlgebraicBaseVisitor.Scope{

	/**
	 * {@link AllNodesPlanNode} nodes in the scope.
	 */
	private List<AllNodesPlanNode> mZLPNodes = Collections.emptyList();
	/**
	 * An upper bound on the size of the free join that can be generated when combining
	 * the scope and all consequent scopes.
	 */
	double mCardinalityCoefficient = 1.0;

	CardinalityScope(final Set<PlanNode> theNodes) {
		super(theNodes);
	}

	CardinalityScope(final Set<PlanNode> theNodes, final AllNodesPlanNode theZLP){
		// A scope holding a single zero length path node starts with coefficient 1.0, which leaves
		// products unchanged when scopes are combined.
		this(theNodes, Collections.singletonList(theZLP), 1.0);
	}

	CardinalityScope(final Set<PlanNode> theNodes, final double theCoefficient){
		super(theNodes);
		mCardinalityCoefficient = theCoefficient;
	}

	private CardinalityScope(final Set<PlanNode> theNodes, final List<AllNodesPlanNode> theZLPNodes, final double theCoefficient){
		super(theNodes);
		mCardinalityCoefficient = theCoefficient;
		mZLPNodes = theZLPNodes;
	}

	/**
	 * Returns the coefficient or upper bound on the size of the free join that can be generated when combining
	 * the cardinality of this scope and all consequent scopes. Used to test if this scope can be combined or
	 * if the resulting cardinality will be too large. Calculated by multiplying the cardinalities of each individual
	 * node in the group together.
	 */
	double getCardinalityCoefficient(){
		return mCardinalityCoefficient;
	}

	/**
	 * Returns the nodes in this scope with any necessary modifications applied.
	 * This includes appending all zero length path nodes to this scope even if
	 * they are not associated with any of the plan nodes or in cases where the plan
	 * nodes do not have the subject or object value bound.
	 */
	Iterable<PlanNode> nodes(){
		if (mZLPNodes.isEmpty()){
			//fast path
			return mNodes;
		}
		//if one of the zlp nodes in the scope is not associated with any of the other plan nodes,
		//then the plan nodes will not return those results, so it is necessary to append the node
		//back to this scope.

		//if the zlp does not share any variables with the plan nodes then it must be an unbound
		//zero length path node, using it to cross product with any of the values the
		//zero length path is unbound on could produce the incorrect results.
		//To prevent that from happening, the variables in the zero length node must all be made
		//equivilent, so a join will be created between the indiviual bindings.

		final PlanNodeVarReplacer replacer = PlanNodeVarReplacer.create().insertBind(false);
		// Works on a copy, so any renaming applies only to the returned list and mNodes stays
		// unchanged.
		final ArrayList<PlanNode> nodes = Lists.newArrayList(mNodes);
		// Fixed before the loop, so zero length path nodes appended below are never scanned or
		// renamed for later zero length path nodes.
		int length = nodes.size();
		for (AllNodesPlanNode zlp : mZLPNodes){
			boolean sharesVar = false;
			boolean rename = false;
			int canonicalVar = -1;
			// Clears the renames set up for the previous zero length path node.
			replacer.reset();
			for (int var : zlp.getAllVars()){
				// The first variable in iteration order becomes canonical. For vars {3,5},
				// variable 5 is replaced by 3 in every node that shares 3 or 5.
				if (canonicalVar == -1){
					canonicalVar = var;
				}
				else{
					replacer.var(var, Expressions.variable(canonicalVar));
					// Renaming happens only when the node has two or more variables. A
					// single-variable zero length path node leaves the other nodes unchanged.
					rename = true;
				}
			}

			for (int i = 0; i < length; i++){
				PlanNode node = nodes.get(i);
				if (!Sets.intersection(zlp.getAllVars(), node.getAllVars()).isEmpty()){
					sharesVar = true;
					if (rename){
						// Carries the original cardinality estimate over to the renamed node.
						nodes.set(i, replacer.replace(node).setCardinality(node.getCardinality()));
					}
				}
			}

			// A zero length path node that shares no variable with any plan node is appended
			// unchanged.
			if (!sharesVar){
				nodes.add(zlp);
			}
		}

		return nodes;
	}

	/**
	 * Returns a combined cardinality scope created by appending the provided cardinality scopes plan nodes to each other.
	 */
	static CardinalityScope combine(final CardinalityScope theFirst, final CardinalityScope theSecond) {
		// Nodes present in both scopes appear once. The coefficients multiply, so 10.0 and 4.0
		// give 40.0.
		final CardinalityScope result = new CardinalityScope(ImmutableSet.<PlanNode>builder()
		                                                        .addAll(theFirst.mNodes).addAll(theSecond.mNodes)
		                                                        .build(), theFirst.getCardinalityCoefficient() * theSecond.getCardinalityCoefficient());
		if (!theFirst.mZLPNodes.isEmpty() || !theSecond.mZLPNodes.isEmpty()){
			if (theFirst.mZLPNodes.isEmpty()){
					// The other scope's list is shared by reference. mergeZLP works on a fresh
					// list, so neither input list is modified there.
					result.mZLPNodes = theSecond.mZLPNodes;
			}
			else if (theSecond.mZLPNodes.isEmpty()){
					result.mZLPNodes = theFirst.mZLPNodes;
				}
			else{
				result.mZLPNodes = mergeZLP(theFirst.mZLPNodes, theSecond.mZLPNodes);
			}
		}

		return result;
	}

	/**
	 * Starts from the second list. Each node of the first list that shares a variable with an
	 * entry widens that entry to the union of their variables; otherwise it is appended. For
	 * second [{1,2}] and first [{2,3},{5}], the result is [{1,2,3},{5}].
	 */
	private static List<AllNodesPlanNode> mergeZLP(final List<AllNodesPlanNode> zlpFirst, final List<AllNodesPlanNode> zlpSecond){
		final ArrayList<AllNodesPlanNode> result = Lists.newArrayList(zlpSecond);

		for (AllNodesPlanNode zlp : zlpFirst){
			// Taken per outer step, so a node appended earlier from the first list can absorb
			// later ones. A node that overlaps several entries widens all of them.
			int length = result.size();
			boolean merged = false;
			for (int i = 0; i < length; i++){
				AllNodesPlanNode other = result.get(i);
				if (!Sets.intersection(zlp.getAllVars(), other.getAllVars()).isEmpty()){
					merged = true;
					result.set(i, other.toBuilder().vars(ImmutableSet.<Integer>builder().addAll(other.getAllVars()).addAll(zlp.getAllVars()).build()).build());
				}
			}

			if (!merged){
				result.add(zlp);
			}
		}

		return result;
	}

	List<AllNodesPlanNode> getZeroLengthPathNodes(){
		return mZLPNodes;
	}

	@Override
	public String toString(){
		return Joiner.on(',').join(Iterables.concat(mNodes, mZLPNodes));
	}
}
