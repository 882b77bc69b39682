/*
 * Extends the binary expression contract with a third argument; the first and second accessors are
 * redeclared unchanged, so any ternary node works where a binary one is expected.
 */
package com.selrobex.drasator.plan.filter;

/**
 * <p>An expression with three arguments.</p>
 */
public interface TernaryValueProvider extends BinaryValueProvider {

    @Override
    public void setFirstArg(ValueProvider theFirstArg);

    @Override
    public void setSecondArg(ValueProvider theSecondArg);

    @Override
    public ValueProvider getFirstArg();

    @Override
    public ValueProvider getSecondArg();

    public void setThirdArg(ValueProvider theThirdArg);

    public ValueProvider getThirdArg();

}
