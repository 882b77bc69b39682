/*
 * Maps one value into one slot of an output solution. A source expression that yields a long,
 * either a variable lookup or a constant, is evaluated against a source ValueSolution and written
 * at an integer target position of a Solution. The static factories build the two common shapes:
 * an identity copy of a variable, and a constant bound to a variable. Equality, hashing and
 * rendering depend only on the source and target pair.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ConstantExpression;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.openrdf.model.Value;

/**
 * An element in a {@link ProjectionExpression} that represents the binding from the source solution to target solution.
 */
public final class ProjectionElement<T extends Expression & ProvidesLong> {

    /**
     * Index in the output Solution that apply writes to.
     */
    private final int mProjectionTarget;
    private final T mProjectionSource;

    public ProjectionElement(T theProjectionSource, int theProjectionTarget) {
        mProjectionSource = Preconditions.checkNotNull(theProjectionSource);
        mProjectionTarget = Preconditions.checkNotNull(theProjectionTarget);
    }

    public static ProjectionElement<VariableBinding> of(int theVar) {
        // The variable is both source binding and target, so the element copies the binding
        // unchanged, and toString renders it as the bare number.
        return new ProjectionElement<VariableBinding>(Expressions.variable(theVar), theVar);
    }

    public static ProjectionElement<ConstantExpression> of(Value theValue, int theVar) {
        // The value is checked for null before it is wrapped as a constant expression, so a null
        // fails here rather than at apply time.
        return new ProjectionElement<ConstantExpression>(Expressions.constant(Preconditions.checkNotNull(theValue)), theVar);
    }

    public void apply(ValueSolution theSourceSolution, Solution theSolution) {
        // The long comes from the source expression's own longValue, so what is read from
        // theSourceSolution depends on the kind of source expression.
        theSolution.set(mProjectionTarget, mProjectionSource.longValue(theSourceSolution));
    }

    public T getProjectionSource() {
        return mProjectionSource;
    }

    public int getProjectionTarget() {
        return mProjectionTarget;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mProjectionSource, mProjectionTarget);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof ProjectionElement<?>) {
            ProjectionElement<?> aObj = (ProjectionElement<?>) obj;
            // The instanceof test is on the wildcard type, so elements declared with different T
            // compare equal when their target and source are equal.
            return mProjectionTarget == aObj.mProjectionTarget
                && mProjectionSource.equals(aObj.mProjectionSource);
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();

        // An identity projection (variable n into target n) renders as just "n". Every other
        // element renders as the source's toString followed by " as " and the target, e.g. the
        // source text then " as 5".
        if (mProjectionSource instanceof VariableBinding) {
            int aSource = ((VariableBinding) mProjectionSource).getBindingName();

            if (aSource == mProjectionTarget) {
                return String.valueOf(aSource);
            }
        }

        return aBuilder.append(mProjectionSource).append(" as ").append(mProjectionTarget).toString();
    }
}
