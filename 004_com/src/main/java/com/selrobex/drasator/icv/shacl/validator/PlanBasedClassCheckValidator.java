/*
 * Checks whether a node belongs to a class by probing the plan held in an execution context. The
 * constructor wraps that plan in a solution table, and each validate call writes the node into a
 * single reused one-variable solution. It then asks the table for compatible solutions and returns
 * true as soon as one exists. close releases the table.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.OpBasedSolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.Collections;

/**
 * Class check validator based on plans.
 */
class PlanBasedClassCheckValidator implements ClassCheckValidator {
    /**
     * The columnar variable to check.
     */
    private final int mInstanceVar;

    /**
     * The instance lookup table to look for
     * the solution containing a particular node.
     */
    private final SolutionTable mLookupTable;

    /**
     * The lookup solution of size 1, containing
     * a mapping between the instance variable
     * and the node to find.
     */
    private final Solution mLookupSolution;

    PlanBasedClassCheckValidator(final int theInstanceVar, final ExecutionContext theExecContext) {
        this.mInstanceVar = theInstanceVar;

        // One single-slot solution serves every validate call, and each call overwrites its only
        // variable.
        this.mLookupSolution = theExecContext.getSolutionFactory()
                .variables(Collections.singleton(mInstanceVar))
                .newSolution();

        final PlanNode aRoot = theExecContext.getPlan().getNode();

        // When the plan is already sorted on the instance variable, its translated operator is
        // probed directly. Otherwise the table is built over the plan node, with the instance
        // variable passed as the variable to replace.
        if(aRoot.getSortType().isCompatible(theInstanceVar)) {
            this.mLookupTable = new OpBasedSolutionTable(theExecContext.translate(theExecContext.getPlan()));
        }
        else {
            this.mLookupTable = new VariableReplacementSolutionTable(
                    theExecContext.getPlan().getNode(),
                    theExecContext, new int[] {theInstanceVar}).replaceJoinKeysBySubstitution();
        }
    }

    @Override
    public boolean validate(final Constant theNode) {
        this.mLookupSolution.set(this.mInstanceVar, theNode.getIndex());

        // Only whether a solution exists matters, so the iterator is closed straight after the
        // first hasNext check.
        try (CloseableIterator<Solution> aSolutions = this.mLookupTable.compatibleWith(this.mLookupSolution)) {
            return aSolutions.hasNext();
        }
    }

    @Override
    public void close() {
        this.mLookupTable.close();
    }
}
