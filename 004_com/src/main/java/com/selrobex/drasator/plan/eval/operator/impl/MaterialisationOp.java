/*
 * Passes its argument's solutions through unchanged while copying each into a builder, so a join
 * can iterate them again without rerunning the argument. Two counters let repeated passes after a
 * reset copy only solutions beyond those already stored. getSolutions builds the stored sequence
 * once, lazily, and refuses to do so before any solution has been read.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;
import java.util.Set;

class MaterialisationOp extends AbstractUnaryOperator {
    /**
     * Closable solution iterable passed in and re-used during multiple iterations over the outer
     * of a join operation.
     */
    private SolutionSequence mSolutions;

    private final SolutionSequence.Builder mSolnListBuilder;

    /**
     * Set on the first computeNext; getSolutions uses it to reject use before materialisation
     * began.
     */
    private boolean started = false;
    /**
     * iterationOffset is the position in the current pass; materializeOffset is how many solutions
     * have been copied across all passes.
     */
    private long iterationOffset = 0;
    private long materializeOffset = 0;

    MaterialisationOp(final ExecutionContext theIndex,
                      final Operator theArg,
                      final SolutionSequence.Builder theBuilder) {
        super(theIndex, theArg, theArg.getSortType());

        mSolnListBuilder = theBuilder;
    }

    protected Iterator<Solution> getSolutions() throws OperatorException {
        // Built once; later calls iterate the same sequence.
        if (mSolutions == null) {
            if (!started) {
                throw new OperatorException("Requesting solutions for re-use before they were materialised! " +
                        "Probably incorrect use of materialisation operators");
            }
            mSolutions = mSolnListBuilder.build();
        }
        return mSolutions.iterator();
    }

    @Override
    public Set<Integer> getVars() {
        return mArg.getVars();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        // Visitors see the argument directly, not this operator.
        getArg().accept(theVisitor);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        return materialiseSolution();
    }

    protected Solution materialiseSolution() throws OperatorException {
        started = true;

        if (getArg().hasNext()) {
            final Solution aSoln = getArg().next();
            // Copies only past the stored prefix: if a first pass read 3 solutions and a reset
            // followed, a second pass copies only its 4th and later solutions.
            if (++iterationOffset > materializeOffset) {
                materializeOffset++;
                mSolnListBuilder.add(aSoln.copy());
            }
            return aSoln;
        }
        return endOfData();
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        // materializeOffset is kept, so already stored solutions are not copied twice.
        iterationOffset = 0;
    }

    @Override
    public String toString() {
        // The hash code tells apart instances that share this same label.
        return "MaterialisationOp(" + hashCode() +")";
    }
}
