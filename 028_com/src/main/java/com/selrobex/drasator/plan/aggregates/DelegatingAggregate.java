/*
 * Wraps another Aggregate and forwards every Aggregate method to it, so subclasses override only
 * the behaviour they change. Construction registers the wrapper with Disposables, and close marks
 * it released before closing the wrapped aggregate. computeAggregateValueID reads the solution's
 * index for the wrapped aggregate's argument variable.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.List;

/**
 * Delegates every {@link Aggregate} method to the delegate instance such that implementations may find it easier to only override specific methods.
 */
/* package */ abstract class DelegatingAggregate implements Aggregate {

    /**
     * Package-visible so subclasses can reach the wrapped aggregate directly.
     */
    final Aggregate mAggregate;

    DelegatingAggregate(final Aggregate theAggregate) {
        mAggregate = theAggregate;
        // Pairs with markReleased in close; a wrapper that is never closed stays marked as
        // created.
        Disposables.markCreated(this);
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        // The visitor sees the wrapped aggregate, not this wrapper.
        mAggregate.accept(theVisitor);
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {
        return mAggregate.evaluate(theValueSolution);
    }

    @Override
    public ValueOrError get() {
        return mAggregate.get();
    }

    @Override
    public String getName() {
        return mAggregate.getName();
    }

    @Override
    public boolean isDistinct() {
        return mAggregate.isDistinct();
    }

    @Override
    public List<String> getNames() {
        return mAggregate.getNames();
    }

    @Override
    public void initialize() {
        mAggregate.initialize();
    }

    @Override
    public void replaceArg(final Expression theOldChild, final Expression theNewChild) {
        mAggregate.replaceArg(theOldChild, theNewChild);
    }

    @Override
    public void setArgs(final List<Expression> theArgs) {
        mAggregate.setArgs(theArgs);
    }

    @Override
    public List<Expression> getArgs() {
        return mAggregate.getArgs();
    }

    @Override
    public Expression getArg() {
        return mAggregate.getArg();
    }

    /**
     * The argument must be a Variable, or the cast throws ClassCastException; wildcard arguments
     * are not handled here.
     */
    long computeAggregateValueID(final ValueSolution theSolution) {
        Expression aExpr = mAggregate.getArg();
        return theSolution.getIndex(((Variable)aExpr).getName());
    }

    @Override
    public void reset() {
        mAggregate.reset();
    }

    @Override
    public void close() {
        // Marked released before delegating, so the release is recorded even if the wrapped close
        // throws.
        Disposables.markReleased(this);
        mAggregate.close();
    }
}
