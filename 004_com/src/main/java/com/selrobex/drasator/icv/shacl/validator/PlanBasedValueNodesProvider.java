/*
 * Lists the value nodes of a focus node by evaluating a path plan restricted to that focus. The
 * constructor wraps the context's plan in a projection of the focus and value variables plus a
 * distinct step. It then builds a lookup table keyed on the focus variable, using a copy of the
 * context. getValueNodes() rebinds one shared solution per call and maps each matching row's value
 * id to a Constant.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.Collections;

class PlanBasedValueNodesProvider extends AbstractValueNodesProvider {
    private final SolutionTable mLookupTable;
    private final Solution mLookupSolution;

    PlanBasedValueNodesProvider(int theFocusVar, int theValueVar, ExecutionContext theContext) {
        // The superclass constructor must run first, because mFocusVar and mValueVar are read from
        // it when the plan is built below.
        super(theFocusVar, theValueVar, theContext.getMappings());

        final PlanNode aPathNode = theContext.getPlan().getNode();
        // Projecting to focus and value and then applying distinct means a value reached over
        // several paths is returned once per focus node.
        final Plan aPlan = Plan.create(PlanNodes.distinct(PlanNodes.projection(Projection.of(new int[] {mFocusVar, mValueVar}), aPathNode)), theContext.getCachedActiveGraph().getQueryDataset());
        final ExecutionContext aExecContext = theContext.copyFor(aPlan);

        mLookupTable = new VariableReplacementSolutionTable(aPlan.getNode(), aExecContext, new int[] {theFocusVar});
        mLookupSolution = aExecContext.getSolutionFactory().variables(Collections.singleton(theFocusVar)).newSolution();
    }

    @Override
    public CloseableIterator<Constant> getValueNodes(Constant theFocusNode) {
        // A positive index is taken as the dictionary id; zero or below triggers a lookup of the
        // node's value.
        long aFocusId = theFocusNode.getIndex();

        aFocusId = aFocusId > 0 ? aFocusId : mMappings.getID(theFocusNode.getValue().value());

        mLookupSolution.set(mFocusVar, aFocusId);

        // The returned iterator reads from the table lazily, and the shared lookup solution is
        // overwritten by the next call.
        return CloseableIterator.map(mLookupTable.compatibleWith(mLookupSolution), s -> Expressions.constant(s.get(mValueVar), mMappings));
    }

    @Override
    public void close() {
        mLookupTable.close();
    }
}
