package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Value;

import java.util.List;

/**
 * Base class that implements a few things that all aggregates will need.
 */
abstract class AbstractAggregate extends AbstractExpression implements Aggregate {

    private final boolean mDistinct;

    private final ImmutableList<String> mURIs;

    /**
     * Sticky failure flag: once aggregate() reports an error, evaluate and get return Error until
     * reset.
     */
    private boolean mFailed = false;


    /**
     * Name-only form: not distinct and has no args. At least one name is needed because getName
     * returns the first.
     */
    AbstractAggregate(final String... theURIs) {
        super();
        Preconditions.checkArgument(theURIs.length > 0, "Must have at least one name");
        mDistinct = false;
        mURIs = ImmutableList.copyOf(theURIs);
        // Paired with markReleased in close, so every instance, copies included, must be closed.
        Disposables.markCreated(this);
    }

    AbstractAggregate(final boolean theDistinct, List<Expression> theArgs, final String... theURIs) {
        super(theArgs);
        Preconditions.checkArgument(theURIs.length > 0, "Must have at least one name");
        // At least one arg is required because compute always evaluates the first arg and sizes
        // the rest as size minus 1.
        Preconditions.checkArgument(theArgs.size() > 0, "Must have at least one arg");
        mDistinct = theDistinct;
        mURIs = ImmutableList.copyOf(theURIs);
        Disposables.markCreated(this);
    }

    AbstractAggregate(AbstractAggregate theAggregate) {
        super(theAggregate);
        mDistinct = theAggregate.mDistinct;
        // The immutable name list is shared with the source.
        mURIs = theAggregate.mURIs;

        Disposables.markCreated(this);
    }

    @Override
    public void reset() {
        mFailed = false;
    }

    @Override
    public void close() {
        Disposables.markReleased(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().toUpperCase()
                + "("
                + (mDistinct ? "DISTINCT " : "")
                + Joiner.on(", ").join(mArgs)
                + ")";
    }

    @Override
    public final ValueOrError evaluate(final ValueSolution theValueSolution) {
        // After a failure, further solutions are not evaluated at all.
        if (mFailed) {
            return ValueOrError.Error;
        }

        return compute(theValueSolution);
    }

    /**
     * Evaluate the aggregate given the solution
     * @param theValueSolution the solution
     * @return the result of the evaluation
     */
    protected ValueOrError compute(final ValueSolution theValueSolution) {
        // An error in an argument is returned to the caller but does not set mFailed; only an
        // error from aggregate() does.
        ValueOrError aFirstArgument = getArg().evaluate(theValueSolution);

        if (aFirstArgument.isError()) {
            return aFirstArgument;
        }

        // For example, 3 args give an array of 2 holding args 1 and 2.
        Value[] aOtherArguments = new Value[mArgs.size() - 1];

        // evaluate all the other arguments
        for(int i=0;i< aOtherArguments.length;i++){
            ValueOrError aArg = mArgs.get(i + 1).evaluate(theValueSolution);

            if (aArg.isError()) {
                return aArg;
            }

            aOtherArguments[i] = aArg.value();
        }

        // The multiplicity is passed so that one solution standing for n identical rows is counted
        // n times.
        ValueOrError aIntermediate = aggregate(theValueSolution.getMultiplicity(), aFirstArgument.value(), aOtherArguments);

        // A null from aggregate() means no error.
        if(aIntermediate != null && aIntermediate.isError()){
            mFailed = true;
        }

        return aIntermediate;
    }

    /**
     * Perform an aggregation with the given set of parameters and the multiplicity of the solution. This multiplicity
     * is the number of times that this aggregate function should evaluate a function with the given parametrization.
     *
     * @param theMultiplicity the multiplicity of the solution being aggregated against
     * @param theValue the first argument
     * @param theOtherValues the other arguments
     * @return an error if one should be raised as a result of the solution being processed; by default, an error will not be raised.
     */
    protected abstract ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues);

    /**
     * Will be asked for ultimately if no error condition is ever reached
     *
     * @return the value of the aggregation
     */
    protected abstract ValueOrError _getValue();

    @Override
    public final ValueOrError get() {
        if (mFailed) {
            return ValueOrError.Error;
        }

        return _getValue();
    }

    @Override
    public final boolean isDistinct() {
        return mDistinct;
    }

    @Override
    public int hashCode() {
        // The names are not part of equality; equals also requires the exact same concrete class.
        return Objects.hashCode(getClass(), mDistinct, mArgs);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }

        if (obj instanceof AbstractAggregate
                && getClass() == obj.getClass()) {

            AbstractAggregate aFunc = (AbstractAggregate) obj;

            return mDistinct == aFunc.mDistinct
                    && super.equals(aFunc);
        }

        return false;
    }

    @Override
    public void initialize() {
        // Initialization is just a reset of accumulated state.
        reset();
    }

    @Override
    public final String getName() {
        return mURIs.get(0);
    }

    @Override
    public final List<String> getNames() {
        return mURIs;
    }

    @Override
    public final void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
