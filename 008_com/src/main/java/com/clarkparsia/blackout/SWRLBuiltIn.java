/*
 * Represents a call to a SWRL built-in function as a FunctionalTerm, with its predicate ID derived
 * from the function name and the SWRL_BUILTIN type. Each term carries the Function and a bind
 * flag. Substitution, variable offsetting and renaming each build a new instance over transformed
 * arguments. With bind set, the first argument is printed as the output of a BIND form.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.function.Function;
import com.google.common.collect.Iterables;

import java.util.Map;

public class SWRLBuiltIn extends FunctionalTerm {

    private final Function mFunction;
    private final boolean mBind;

    protected SWRLBuiltIn(final Function theFunction, final boolean theBind, final Iterable<Term> theArguments) {
        // The ID is derived from the function name and the SWRL_BUILTIN type alone, so built-ins
        // with the same function name share a predicate ID.
        super(TermFactory.atomID(theFunction.getName(), TermType.SWRL_BUILTIN), theFunction.getName(), TermType.SWRL_BUILTIN, theArguments);

        mFunction = theFunction;
        mBind = theBind;
    }

    /**
     * The copy shares the same Function object as the source.
     */
    protected SWRLBuiltIn(final SWRLBuiltIn theTerm) {
        super(theTerm);

        mFunction = theTerm.mFunction;
        mBind = theTerm.mBind;
    }

    @Override
    public SWRLBuiltIn copy() {
        return new SWRLBuiltIn(this);
    }

    public Function getFunction() {
        return mFunction;
    }

    public boolean isBind() {
        return mBind;
    }

    /**
     * Beyond the parent's equality, only the bind flag is compared, and mFunction is not.
     */
    @Override
    public boolean equals(final Object theObject) {
        if (this == theObject) {
            return true;
        }
        else if (super.equals(theObject)) {
            return mBind == ((SWRLBuiltIn) theObject).mBind;
        }
        else {
            return false;
        }
    }

    @Override
    public Term apply(final Substitution substitution) {
        // With no arguments or an empty substitution, a new instance over the same arguments is
        // still returned rather than this.
        if ((mArguments.size() == 0) || (substitution.isEmpty())) {
            return new SWRLBuiltIn(mFunction, mBind, mArguments);
        }

        return new SWRLBuiltIn(mFunction, mBind, Iterables.transform(mArguments, Terms.substitution(substitution)));
    }

    @Override
    public Term offsetVariables(final int offset) {
        return new SWRLBuiltIn(mFunction, mBind, Iterables.transform(mArguments, Terms.offsetVariables(offset)));
    }

    @Override
    protected Term renameVariables(final Map<Variable, Integer> mapping) {
        return new SWRLBuiltIn(mFunction, mBind, Iterables.transform(mArguments, Terms.renameVariables(mapping)));
    }

    @Override
    public String toString() {
        // In the bind form, argument 0 is the bound target and the rest are inputs. For example,
        // name add with arguments [?x, ?a, ?b] prints BIND(add(?a, ?b) AS ?x), and with a single
        // argument it prints BIND(add AS ?x).
        if (mBind) {
            final StringBuilder buffer = new StringBuilder();

            buffer.append("BIND(");
            buffer.append(getName());
            if (mArguments.size() > 1) {
                buffer.append("(");

                for (int index = 1; index < mArguments.size(); index++) {
                    if (index != 1) {
                        buffer.append(", ");
                    }

                    buffer.append(mArguments.get(index)
                            .toString());
                }

                buffer.append(")");
            }

            buffer.append(" AS " + mArguments.get(0) + ")");

            return buffer.toString();
        }

        return super.toString();
    }
}
