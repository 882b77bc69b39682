/*
 * Adapts a single Function as a FunctionDefinition, taking its names from that function. The held
 * function serves as a prototype: each getExpression call returns a fresh copy with the given
 * arguments set, so call sites never share its arguments or cached values.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;

import java.util.List;

/**
 * A Function/FunctionDefinition implementation for "atomic" function implementations. Mostly used for builtin functions.
 */
public final class AtomicFunctionDefinition implements FunctionDefinition {
    private final Function mFunction;

    AtomicFunctionDefinition(final Function theFunction) {
        mFunction = theFunction;
    }

    @Override
    public Expression getExpression(final List<Expression> theArgs) {
        Expression aFunc = mFunction.copy();
        aFunc.setArgs(theArgs);
        return aFunc;
    }

    @Override
    public String getName() {
        return mFunction.getName();
    }

    public Function getFunction() {
        return mFunction;
    }

    @Override
    public List<String> getNames() {
        return mFunction.getNames();
    }
}
