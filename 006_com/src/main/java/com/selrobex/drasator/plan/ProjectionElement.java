/*
 * Pairs a value source, which must both provide values and yield a long, with the integer slot of
 * the output solution that it writes to. apply points the source at an input solution and copies
 * its long value into the target slot. The of factories make either a variable source that
 * projects a variable onto the same id, or a constant source.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.openrdf.model.Value;

/**
 * <p>
 * Element of a projection; an expression and the target binding.
 * </p>
 *
 */
public final class ProjectionElement<T extends ValueProvider & ProvidesLong> {

    private final int mProjectionTarget;
    private final T mProjectionSource;
    
    public ProjectionElement(T theProjectionSource, int theProjectionTarget) {
        mProjectionSource = Preconditions.checkNotNull(theProjectionSource);
        mProjectionTarget = Preconditions.checkNotNull(theProjectionTarget);
    }
    
    /**
     * The source reads variable theVar and writes back to slot theVar, so of(4) copies binding 4
     * unchanged.
     */
    public static ProjectionElement<VarBindingProvider> of(int theVar) {
        return new ProjectionElement<VarBindingProvider>(ValueProviders.variable(theVar), theVar);
    }

    public static ProjectionElement<ConstantValueProvider> of(Value theValue, int theVar) {
        return new ProjectionElement<ConstantValueProvider>(ValueProviders.constant(Preconditions.checkNotNull(theValue)), theVar);
    }

    /**
     * setSolution runs before longValue so that the value is read against the current input
     * solution.
     */
    public void apply(ValueSolution theSourceSolution, Solution theSolution) {
        mProjectionSource.setSolution(theSourceSolution);
        theSolution.set(mProjectionTarget, mProjectionSource.longValue());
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
            return mProjectionTarget == aObj.mProjectionTarget &&
                    mProjectionSource.equals(aObj.mProjectionSource);
        }
        else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();
        // An identity variable element prints only its id, such as 4. Any other element prints the
        // source, then " as ", then the target: a variable 2 source with target 4 ends in " as 4".
        if (mProjectionSource instanceof VarBindingProvider) {
            int aSource = ((VarBindingProvider)mProjectionSource).getBindingName();
            if (aSource == mProjectionTarget) {
                return String.valueOf(aSource);
            }
        }
        return aBuilder.append(mProjectionSource).append(" as ").append(mProjectionTarget).toString();
    }
    
}
