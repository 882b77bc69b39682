package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * <p>
 * An abstract operator which projects variable values from its argument.
 * </p>
 *
 */
abstract class AbstractProjectionOp extends AbstractUnaryOperator implements ProjectionOperator {

    /**
     * The projection specification
     */
    protected final Projection mProjection;

    /**
     * Solution for calling classes to use if they wish to process things positionally.
     */
    protected Solution mSolution;

    /**
     * Solution provided by the argument.
     */
    protected Solution mArgSolution;

    /**
     * Construct a new projection operator with the given projection and argument
     */
    AbstractProjectionOp(ExecutionContext theIndex, Operator theArg, Projection theProj, SortType theSortType) {
        super(theIndex, theArg, theSortType);
        mProjection = theProj;
        // The positional solution holds exactly the projected variables.
        mSolution = theIndex.getSolutionFactory().variables(mProjection.getProjectedVariables()).newSolution();
    }

    @Override
    public Projection getProjection() {
        return mProjection;
    }

    @Override
    public Set<Integer> getVars() {
        return mProjection.getProjectedVariables();
    }

    @Override
    public Set<Integer> getBoundVars() {
        // Returns an immutable set, whereas getVars returns the projection's set directly.
        return ImmutableSet.copyOf(mProjection.getProjectedVariables());
    }

}
