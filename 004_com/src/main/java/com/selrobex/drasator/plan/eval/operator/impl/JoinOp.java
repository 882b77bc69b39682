package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Throwables;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract superclass for join operators, which require a left and right hand side
 * and may have an optional {@link #getCondition() condition}.
 */
abstract class JoinOp extends AbstractBinaryOperator implements JoinOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoinOp.class);

    /**
     * Internal states for the state machine.
     */
    protected static enum JoinState {
        Init,
        Ready,
        Done
    }

    // current machine state
    protected JoinState mState;

    // true if doing an outer join
    protected final boolean mIsOuter;

    // solution joiner
    protected final SolutionJoiner<?> mJoiner;

    // optional condition for this join, NULL if not present
    protected final Expression mCondition;

    // temporary solution used for evaluating the condition
    private final ValueSolution mValueSolution;

    protected JoinOp(ExecutionContext theExecutionContext, Operator theLeft, Operator theRight, boolean theOuter, Expression theCondition, SortType theSortType) {
        super(theExecutionContext, theLeft, theRight, theSortType);
        mIsOuter = theOuter;
        mCondition = theCondition;
        mState = JoinState.Init;
        mJoiner = getExecutionContext().getSolutionFactory().createSolutionJoiner(theLeft.getVars(), theRight.getVars());
        // The scratch ValueSolution exists only when there is a condition. Each canAdd call
        // overwrites it.
        mValueSolution = (theCondition != null) ? new ValueSolution(null, theExecutionContext.getMappings()) : null;
    }

    protected JoinOp(ExecutionContext theExecutionContext, Operator theLeft, Operator theRight, boolean theOuter, Expression theCondition) {
        // By default the join keeps the left input's sort order.
        this(theExecutionContext, theLeft, theRight, theOuter, theCondition, theLeft.getSortType());
    }

    protected Solution join(final Solution theLeft, final Solution theRight) {
        Solution aJoined = mJoiner.join(theLeft, theRight);
        // Returns null when the two solutions are incompatible. The condition is applied here only
        // for outer joins; for inner joins this method does not check it.
        return aJoined != null && (!mIsOuter || (mCondition == null || canAdd(aJoined))) ? aJoined : null;
    }

    @Override
    public final Expression getCondition() {
        return mCondition;
    }

    @Override
    public final boolean isOuter() {
        return mIsOuter;
    }

    /**
     * Test whether this solution can be added to the result of an optional join.
     * @return true, if there is no condition or the condition evaluates to TRUE
     */
    protected final boolean canAdd(final Solution theSoln) {
        if (mCondition == null) {
            return true;
        }
        try {
            mValueSolution.set(theSoln, mExecutionContext.getMappings());
            // The solution is accepted only if the condition's effective boolean value is true.
            return EvalUtil.ebv(mCondition.evaluate(mValueSolution)).isTrue();
        } catch (IllegalArgumentException e) {
            // a value evaluation error in a condition for an optional join
            // makes the condition effectively false
            LOGGER.warn("Uncaught exception in an OPTIONAL expression {}", mCondition, e);
            return false;
        }
    }

    @Override
    public void close() throws OperatorException {
        // The exception from super.close is held so the condition's closeables are still closed.
        Mutable<Exception> aCloseException = new MutableObject<>();

        try {
            super.close();
        } catch (Exception e) {
            aCloseException.setValue(e);
        } finally {
            if (mCondition != null) {
                // The handler may record exceptions raised while closing the expression into
                // aCloseException.
                Expressions.closeCloseables(mCondition, getExpressionClosureExceptionHandler(aCloseException));
            }

            if (aCloseException.getValue() != null) {
                // An OperatorException or an unchecked exception is rethrown here.
                Throwables.throwIfInstanceOf(aCloseException.getValue(), OperatorException.class);
                Throwables.throwIfUnchecked(aCloseException.getValue());
            }
        }
    }
}
