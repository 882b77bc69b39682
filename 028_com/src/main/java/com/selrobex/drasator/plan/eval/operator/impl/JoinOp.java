package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract operator for top-level join operators.
 */
abstract class JoinOp extends AbstractBinaryOperator implements JoinOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoinOp.class);

    /**
     * The operator state.
     */
    protected enum JoinState {
        /**
         * The operator initial state.
         */
        Init,
        /**
         * The operator initialized state. It will advance the right operator to the first solution unless solution have
         * been completed.
         */
        Ready,
        /**
         * All solutions have been computed.
         */
        Done;
    }

    /**
     * The join state.
     */
    protected JoinState mState;

    /**
     * Whether this join operator should be executed as an OPTIONAL join.
     */
    protected final boolean mIsOuter;

    /**
     * An optional join condition, or <code>null</code>
     */
    protected final Expression mCondition;

    /**
     * Instance responsible for joining solutions.
     */
    protected final SolutionJoiner mJoiner;

    /**
     * The solution to evaluate expressions against, if necessary.
     */
    private final ValueSolution mValueSolution;

    /**
     * Creates a new join node.
     *  @param theExecutionContext the execution context.
     * @param theLeft           the left operator.
     * @param theRight          the right operator.
     * @param theOuter          whether this is an OPTIONAL join.
     */
    protected JoinOp(final ExecutionContext theExecutionContext, final Operator theLeft, final Operator theRight, boolean theOuter, Expression theCondition, SortType theSortType) {
        super(theExecutionContext, theLeft, theRight, theSortType);

        mIsOuter = theOuter;
        mCondition = theCondition;
        mState = JoinState.Init;
        // The joiner is built once from both children's variable sets.
        mJoiner = getExecutionContext().getSolutionFactory().createSolutionJoiner(theLeft.getVars(), theRight.getVars());

        // A ValueSolution exists exactly when a condition does; canAdd relies on this and never
        // touches it when mCondition is null.
        if (theCondition != null) {
            mValueSolution = new ValueSolution(null, theExecutionContext.getMappings());
        } else {
            mValueSolution = null;
        }
    }

    /**
     * Creates a new join node.
     *  @param theExecutionContext the execution context.
     * @param theLeft           the left operator.
     * @param theRight          the right operator.
     * @param theOuter          whether this is an OPTIONAL join.
     */
    protected JoinOp(final ExecutionContext theExecutionContext, final Operator theLeft, final Operator theRight, boolean theOuter, Expression theCondition) {
        // Without an explicit sort type the join takes the left operand's sort order.
        this(theExecutionContext, theLeft, theRight, theOuter, theCondition, theLeft.getSortType());
    }

    /**
     * Join two solutions and return the joined solution if they could be joined.
     *
     * @param theLeft Left-side solution
     * @param theRight Right-side solution
     * @return joined solution or null if they could not be joined
     */
    protected Solution join(Solution theLeft, Solution theRight) {
        Solution aJoined = mJoiner.join(theLeft, theRight);
        // The condition is checked here only for outer joins; for inner joins it is not evaluated
        // in this method. Null means the joiner rejected the pair or the condition failed.
        return aJoined != null && (!mIsOuter || mCondition == null || canAdd(aJoined)) ? aJoined
                                                                                   : null;
    }

    /**
     * Returns the join condition, if it exists.
     *
     * @return the join condition, if it exists
     */
    @Override
    public final Expression getCondition() {
        return mCondition;
    }

    /**
     * Return the indicator of whether this operator is executed as an OPTIONAL join.
     *
     * @return The indicator of whether this operator is executed as an OPTIONAL join.
     */
    @Override
    public final boolean isOuter() {
        return mIsOuter;
    }

    /**
     * Returns if the specified solution can be added to the operator
     *
     * @param theSoln the solution to be checked
     * @return if the solution should by included in the operator
     */
    protected final boolean canAdd(Solution theSoln) {
        if (mCondition == null) {
            return true;
        }

        try {
            // The single ValueSolution is rebound on every call, so each check overwrites the
            // previous one.
            mValueSolution.set(theSoln, mExecutionContext.getMappings());

            // A solution is kept only when the condition's effective boolean value is true.
            return EvalUtil.ebv(mCondition.evaluate(mValueSolution)).isTrue();
        } catch (IllegalArgumentException expected) {
            // may be type errors
            LOGGER.warn("Uncaught exception in an OPTIONAL expression {}", mCondition,
                        expected);

            // An IllegalArgumentException during evaluation, such as a type error, counts as
            // false: the solution is dropped and a warning logged instead of failing the query.
            return false;
        }
    }

    @Override
    public void close() throws OperatorException {
        if (mCondition == null) {
            super.close();
        } else {
            // With a condition, the base close and the expression's closeables are registered on
            // one AutoCloser and closed together.
            AutoCloser autoCloser = AutoCloser.create();
            autoCloser.register(() -> JoinOp.super.close());
            Expressions.registerCloseables(mCondition, autoCloser);
            try {
                autoCloser.close();
            } catch (Throwable e) {
                // An OperatorException is rethrown as is; any other throwable, Errors included, is
                // wrapped.
                Throwables.throwIfInstanceOf(e, OperatorException.class);
                throw new OperatorException(e);
            }
        }
    }
}
