/*
 * Emits one solution per row of an inline list of variable bindings, in list order, each with
 * multiplicity 1. The constructor gathers every variable bound in any row so that one solution
 * object can hold them all. computeNext clears and refills that object for each row. performReset
 * restarts the iteration from the immutable list.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.ValuesOperator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Set;

final class ValuesOp extends AbstractOperator implements ValuesOperator {

    private final ImmutableList<ValuesPlanNode.Bindings> mBindings;

    private final Set<Integer> mVars;

    private final Solution mSolution;

    private UnmodifiableIterator<ValuesPlanNode.Bindings> mIter;

    public ValuesOp(ExecutionContext theContext,
                    ImmutableList<ValuesPlanNode.Bindings> theBindings) {
        super(theContext, SortType.UNSORTED);
        mBindings = theBindings;
        mIter = theBindings.iterator();

        mVars = Sets.newHashSet();
        // Rows may bind different variables, so the set is their union; for example, rows binding
        // {x} and {y} give {x, y}.
        theBindings.forEach(theValueBindings -> theValueBindings.forEach(theBinding -> mVars.add(theBinding.getVariable())));

        mSolution = theContext.getSolutionFactory().variables(mVars).newSolution();
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    public String toString() {
        return "Values";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (mIter.hasNext()) {
            ValuesPlanNode.Bindings aBindings = mIter.next();
            // Clearing first keeps a variable from the previous row from leaking into a row that
            // does not bind it.
            mSolution.clear();
            for (ValuesPlanNode.Binding aBinding : aBindings) {
                // Each value is added to the mappings, and the returned result is stored as the
                // binding.
                mSolution.set(aBinding.getVariable(), getMappings().add(aBinding.getValue()));
            }
            mSolution.setMultiplicity(1);
            // The same object is returned for every row, so its contents change on the next call.
            return mSolution;
        }

        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected void performReset() throws OperatorException {
        mIter = mBindings.iterator();
    }
}
