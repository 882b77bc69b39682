package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Set;

/**
 * A base class for implementing {@link ProjectionOperator} to hold common methods and fields.
 */
abstract class AbstractProjectionOp extends AbstractUnaryOperator implements ProjectionOperator {

	/** The projection this operates on */
	protected final Projection 	mProjection;

	/** The internal solution */
    protected Solution mSolution = null;

    /** The internal {@code ValueSolution} */
	protected final ValueSolution mValueSolution;
	
	/**
	* Create a new {@code AbstractProjectionOp}
	* 
	* @param theIndex the execution context
	* @param theArg the argument operator
	* @param theProj the {@code Projection} this operates on
	* @param theSortType the sort type of the operator
	*/
	AbstractProjectionOp(ExecutionContext theIndex, Operator theArg, Projection theProj, SortType theSortType) {
		// The sort type is passed through unchanged.
		super(theIndex, theArg, theSortType);
		mProjection = theProj;
		// The internal solution holds exactly the projected variables.
		mSolution = theIndex.getSolutionFactory().variables(mProjection.getProjectedVariables()).newSolution();
		// Created once with null arguments and kept for the operator's lifetime.
		mValueSolution = new ValueSolution(null, null);
	}

	@Override
	public Projection getProjection() {
		return mProjection;
	}

    @Override
    public Set<Integer> getVars() {
    	// Only projected variables are reported, regardless of what the argument binds.
    	return mProjection.getProjectedVariables();
    }
	
}
