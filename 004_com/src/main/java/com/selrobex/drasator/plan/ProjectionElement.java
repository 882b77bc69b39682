/*
 * Pairs a source expression with the target variable it is written to, and copies that value from
 * an input solution into an output solution. Because the source must be both an Expression and a
 * ProvidesLong, apply can read it directly as a long. The factories cover three cases: a variable
 * onto itself, a constant Value, and an existing Constant.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Preconditions;
import com.drasator.stark.Value;

import java.util.Objects;

/**
 * A single element of a projection, which can be a variable, constant, or literal value.
 */
public final class ProjectionElement<T extends Expression & ProvidesLong> implements Copyable<ProjectionElement<T>>{

    private final T mProjectionSource;
    private final int mProjectionTarget;

    /**
     * A null source fails here, so apply, equals and toString need no null checks. The target is
     * not range-checked.
     */
    public ProjectionElement(final T source, final int target) {
        mProjectionSource = Preconditions.checkNotNull(source);
        mProjectionTarget = target;
    }

    /**
     * Identity element: variable theVar is projected onto the same id, and toString prints it as
     * just that number.
     */
    public static ProjectionElement<Variable> of(int theVar) {
        return new ProjectionElement<>(Expressions.variable(theVar), theVar);
    }

    /**
     * The target takes the variable's own id, so the element is an identity projection.
     */
    public static ProjectionElement<Variable> of(Variable theVar) {
        return new ProjectionElement<>(theVar, theVar.getName());
    }

    /**
     * Binds a constant Value to theVar. A null value fails before the constant is built.
     */
    public static ProjectionElement<Constant> of(Value theValue, int theVar) {
        return new ProjectionElement<>(Expressions.constant(Preconditions.checkNotNull(theValue)), theVar);
    }

    public static ProjectionElement<Constant> of(Constant theValue, int theVar) {
        return new ProjectionElement<>(theValue, theVar);
    }

    /**
     * Evaluates the source against the input solution as a long and writes the result into the
     * output at the target index.
     */
    public void apply(final ValueSolution input, final Solution output) {
        output.set(mProjectionTarget, mProjectionSource.longValue(input));
    }

    public T getProjectionSource() {
        return mProjectionSource;
    }

    public int getProjectionTarget() {
        return mProjectionTarget;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mProjectionSource, mProjectionTarget);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof ProjectionElement) {
            final ProjectionElement aObj = (ProjectionElement) obj;

            return mProjectionTarget == aObj.mProjectionTarget && mProjectionSource.equals(aObj.mProjectionSource);
        }

        return false;
    }

    /**
     * An identity variable projection prints just its id, such as 3. Anything else prints as the
     * source, then " as ", then the target, such as a source followed by " as 5".
     */
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();

        if (mProjectionSource instanceof Variable) {
            int aSource = ((Variable)mProjectionSource).getName();

            if (aSource == mProjectionTarget) {
                return String.valueOf(aSource);
            }
        }

        return aBuilder.append(mProjectionSource)
                       .append(" as ")
                       .append(mProjectionTarget)
                       .toString();

    }

    @Override
    public ProjectionElement<T> copy() {
        // Copies the source expression but keeps the target. The cast is unchecked and relies on
        // copy() returning the same expression type.
        return new ProjectionElement<T>((T) mProjectionSource.copy(), mProjectionTarget);
    }
}
