/*
 * Expression node contract with four child arguments, each with a getter and setter; it extends
 * ValueProvider directly, not BinaryValueProvider as TernaryValueProvider does.
 */
package com.selrobex.drasator.plan.filter;

public interface QuaternaryValueProvider extends ValueProvider {

    public void setFirstArg(ValueProvider theFirstArg);

    public void setSecondArg(ValueProvider theSecondArg);

    public ValueProvider getFirstArg();

    public ValueProvider getSecondArg();

    public void setThirdArg(ValueProvider theThirdArg);

    public ValueProvider getThirdArg();

    public void setFourthArg(ValueProvider theFourthArg);

    public ValueProvider getFourthArg();

}
