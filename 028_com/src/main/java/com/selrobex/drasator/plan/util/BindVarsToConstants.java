/*
 * Rewrites a plan tree so that variables whose index is a map key become constants. Term positions
 * on scan, property path and reasoning nodes go through rename. Expressions on join, filter and
 * bind nodes are wrapped in a Root and run through a sub-visitor, which swaps matching variable
 * bindings for constant expressions. For Exists, the sub-visitor re-enters this visitor on the
 * nested plan, so the same map also applies inside subqueries. Each node is rebuilt through its
 * builder after its children are transformed.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Constant;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * A {@link TransformingPlanNodeVisitor} that replaces any variable {@link QueryTerm}'s whose index is a key of the
 * given map with the mapped {@link Constant}.
 */
public final class BindVarsToConstants extends TransformingPlanNodeVisitor {
	private final Map<Integer, Constant> mMap;
    /**
     * A single inner-class instance is reused for every expression; it reads mMap and passes this
     * outer visitor into Exists subplans.
     */
    private final ReplaceConstantsSubVisitor mSubVisitor = new ReplaceConstantsSubVisitor();

	/**
	 * Create a new visitor which replaces the variables keyed in the given map with the mapped {@link Constant}
	 * @param theMap the map to use for replacements
	 */
	public BindVarsToConstants(Map<Integer, Constant> theMap) {
		mMap = theMap;
	}

	@Override
	protected PlanNode transform(JoinPlanNode theNode) {
		JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

		// A join may have no constraint, and then only its children are transformed.
		if (aBuilder.getConstraint() != null) {
            // Rewrites the constraint, under a Root so a bare variable can be swapped too, before
            // the children are visited.
            Root aRoot = new Root(aBuilder.getConstraint());
            aRoot.accept(mSubVisitor);
            aBuilder.constraint(aRoot.getArg());
		}

		// Transforms both children into the builder after the constraint has been rewritten.
		binaryVisit(theNode, aBuilder);

		return aBuilder.build();
	}

    @Override
	protected PlanNode transform(FilterPlanNode theNode) {
		FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

        // Unlike the join case, the filter constraint is wrapped without a null check.
        Root aRoot = new Root(aBuilder.getConstraint());
        aRoot.accept(mSubVisitor);
        aBuilder.constraint(aRoot.getArg());

        unaryVisit(theNode, aBuilder);

		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(ScanNode theScan) {
		return theScan.toBuilder()
			.subject(rename(theScan.getSubject()))
			.predicate(rename(theScan.getPredicate()))
			.object(rename(theScan.getObject()))
			.context(rename(theScan.getContext()))
			.sortType(theScan.getSortType())
			.build();
	}

    @Override
    protected PlanNode transform(BindPlanNode theNode) {
        BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();

        // The child is transformed before the bindings are rewritten.
        unaryVisit(theNode, aBuilder);

        Map<Integer, Expression> aMap = aBuilder.getBindings();
        Map<Integer, Expression> aNewMap = Maps.newHashMap();
        for (Map.Entry<Integer, Expression> aEntry : aMap.entrySet()) {
            // Each value is copied before the sub-visitor replaces parts of it in place, so the
            // rewrite acts on the copy and not on the original node's expression.
            Root aValueProvider = new Root((Expression) aEntry.getValue().copy());

            aValueProvider.accept(mSubVisitor);

            aNewMap.put(aEntry.getKey(), aValueProvider.getArg());
        }

        // Returns the rewritten expressions to the builder under their original keys.
        aBuilder.bindAll(aNewMap);

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        // The path is transformed recursively by this visitor, while the endpoints and context are
        // renamed directly.
        return theNode.toBuilder()
                .path(transform(theNode.getPath(), this))
                .context(rename(theNode.getContext()))
                .pathStart(rename(theNode.getPathStart()))
                .pathEnd(rename(theNode.getPathEnd()))
                .build();
    }

    @Override
    protected PlanNode transform(ReasoningPlanNode theNode) {
        // Renames the term list and transforms the argument subtree in a single builder chain.
        return theNode.toBuilder().terms(rename(theNode.getTerms())).arg(transform(theNode.getArg(), this)).build();
    }

    /**
     * With map {2 -> c}, a variable named 2 becomes c; a null term, a non-variable term or a
     * variable named 7 comes back unchanged.
     */
    private QueryTerm rename(QueryTerm theVar) {
		Constant aNewVar = theVar != null && theVar.isVariable() ? mMap.get(theVar.getName()) : null;
		return aNewVar != null ? aNewVar : theVar;
	}

	/**
	 * Returns a new list of the same size and order; null elements pass through, but a null list
	 * throws.
	 */
	private List<QueryTerm> rename(List<QueryTerm> theVars) {
		List<QueryTerm> aVars = Lists.newArrayList();
		for (QueryTerm aVar : theVars) {
			aVars.add(rename(aVar));
		}
		return aVars;
	}

    final class ReplaceConstantsSubVisitor extends ParentAwareExpressionVisitor implements ExpressionVisitor {
        @Override
        public void visit(Exists theExpr) {
            // Transforms the nested plan with the outer visitor, so the substitution reaches
            // inside it.
            theExpr.setNode(transform(theExpr.getNode(), BindVarsToConstants.this));
        }

        @Override
        public void visit(VariableBinding theExpr) {
            // Bindings whose name is not a map key are left in place.
            if (mMap.containsKey(theExpr.getBindingName())) {
                Expression aParent = getParent();
                Constant aVar = mMap.get(theExpr.getBindingName());
                // Replacement goes through the parent, which the Root wrapper guarantees exists
                // even when the variable is the whole expression; the new constant takes the
                // mapped Constant's value and index.
                aParent.replaceArg(theExpr, Expressions.constant(aVar.getValue(), aVar.getIndex()));
            }
        }
    }
}
