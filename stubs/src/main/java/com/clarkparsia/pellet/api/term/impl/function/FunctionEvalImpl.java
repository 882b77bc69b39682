// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.function.FunctionEvalImpl
package com.clarkparsia.pellet.api.term.impl.function;

import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.List;

/**
 * Immutable value of FunctionEval; equal to any FunctionEval with equal components.
 */
public final class FunctionEvalImpl extends AbstractTerm implements FunctionEval {

    private final Function mFunction;
    private final List<Expression> mArgs;

    public FunctionEvalImpl(final Function theFunction, final List<Expression> theArgs) {
        mFunction = theFunction;
        mArgs = theArgs == null ? ImmutableList.of() : ImmutableList.copyOf(theArgs);
    }

    @Override
    public Function getFunction() {
        return mFunction;
    }

    @Override
    public List<Expression> getArgs() {
        return mArgs;
    }

    @Override
    public String getKind() {
        return "FunctionEval";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mFunction), componentOf(mArgs));
    }

    @Override
    public <T> T accept(final TermVisitor<T> theVisitor) {
        return theVisitor.visit(this);
    }

    @Override
    public void accept(final TermVisitorVoid theVisitor) {
        theVisitor.visit(this);
    }
}
