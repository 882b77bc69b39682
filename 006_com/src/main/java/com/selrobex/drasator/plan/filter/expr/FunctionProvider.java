/*
 * Applies a Function to the values of an ordered list of argument providers. setSolution and
 * setArgs push the current solution down to every argument, and get evaluates the arguments in
 * order into a reused array and hands it to the function. initializeFunction swaps the function
 * for its initialized form, and function evaluation errors are rethrown as ValueProviderException.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractNaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.List;

import org.openrdf.model.Value;

public final class FunctionProvider extends AbstractNaryValueProvider {

    private Function mFunction;

    /**
     * The values are preallocated, rather than allocating a new array for each computation. This
     * makes the provider non-thread safe.
     */
    private Value[] mValues;

    public FunctionProvider(final Function theFunc, final List<ValueProvider> theArgs) {
        super(theArgs);
        mFunction = theFunc;
        mValues = new Value[theArgs.size()];
    }

    public FunctionProvider(final Function theFunc, final ValueProvider... theArgs) {
        super(Lists.newArrayList(theArgs));
        mFunction = theFunc;
        mValues = new Value[theArgs.length];
    }

    FunctionProvider(FunctionProvider theFunc) {
        super(theFunc);
        mFunction = theFunc.mFunction;
        // A copy starts with an empty value array, which get reallocates to the argument count on
        // first use, e.g. length 0 becomes 3 for three arguments.
        mValues = new Value[0];
    }

    public Range<Integer> getArity() {
        return mFunction.getArity();
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        StringBuilder aArgs = new StringBuilder();
        for (ValueProvider aArg : getArgs()) {
            if (aArgs.length() > 0) {
                aArgs.append(", ");
            }

            aArgs.append(aArg);
        }

        return mFunction + "(" + aArgs + ")";
    }

    @Override
    public void setArgs(final List<ValueProvider> theArgs) {
        super.setArgs(theArgs);

        // New arguments receive the solution already set on this provider, so a replacement made
        // after setSolution still sees the current bindings.
        if (getSolution() != null) {
            for (ValueProvider aProvider : getArgs()) {
                aProvider.setSolution(getSolution());
            }
        }
    }

    public void initializeFunction() {
        // Replaces the held function with whatever initialize returns; copies made earlier keep
        // the old function reference.
        mFunction = mFunction.initialize();
    }

    @Override
    public void setSolution(final ValueSolution theBinding) {
        super.setSolution(theBinding);

        final List<ValueProvider> aArgs = getArgs();
        final int n = aArgs.size();

        for (int i = 0; i < n; i++) {
            aArgs.get(i).setSolution(theBinding);
        }
    }

    @Override
    public Value get() throws ValueProviderException {
        final List<ValueProvider> aArgs = getArgs();
        final int aArity = aArgs.size();

        // Resizes when the argument count no longer matches the array, as after a copy or after a
        // setArgs with a different length.
        if (mValues.length != aArity) {
            mValues = new Value[aArity];
        }

        // An exception from any argument stops evaluation here and propagates unwrapped before the
        // function runs. The function is passed this same array on every call, so its contents are
        // overwritten by the next get.
        for (int i = 0; i < aArity; i++) {
            mValues[i] = aArgs.get(i).get();
        }

        try {
            return mFunction.evaluate(mValues);
        }
        catch (FunctionEvaluationException e) {
            throw new ValueProviderException(e);
        }
    }

    @Override
    public FunctionProvider copy() {
        return new FunctionProvider(this);
    }

    @Override
    public boolean canEquals(Object theObj) {
        return theObj instanceof FunctionProvider;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (super.equals(theObj)) {
            FunctionProvider aProvider = (FunctionProvider) theObj;

            return mFunction.equals(aProvider.mFunction) && getArgs().equals(aProvider.getArgs());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A null function contributes 0, and the argument list's own hash covers the providers in
        // order.
        return (mFunction == null ? 0 : mFunction.hashCode()) + getArgs().hashCode();
    }

    @Override
    public void replaceChildNode(ValueProvider theOldChild, ValueProvider theNewChild) {
        super.replaceChildNode(theOldChild, theNewChild);
    }
}
