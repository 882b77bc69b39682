package com.drasator.stark.query;

import com.drasator.stark.Value;
import com.drasator.stark.query.impl.MapBindingSet;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Factories and functions of {@link BindingSet}s.
 */
public final class BindingSets {

    private static final BindingSet EMPTY = new MapBindingSet(0);

    private BindingSets() {
        throw new AssertionError();
    }

    /**
     * The solution with no bindings.
     */
    @Nonnull
    public static BindingSet empty() {
        return EMPTY;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The solution binding the variable to the value.
     */
    @Nonnull
    public static BindingSet of(@Nonnull final String theVar, @Nonnull final Value theValue) {
        return new MapBindingSet(1).add(theVar, theValue);
    }

    @Nonnull
    public static BindingSet of(@Nonnull final String theVar1, @Nonnull final Value theValue1, @Nonnull final String theVar2,
                                @Nonnull final Value theValue2) {
        return new MapBindingSet(2).add(theVar1, theValue1).add(theVar2, theValue2);
    }

    /**
     * The bindings of both solutions; where both bind a variable, the second one's value is kept.
     */
    @Nonnull
    public static BindingSet union(@Nonnull final BindingSet theFirst, @Nonnull final BindingSet theSecond) {
        final MapBindingSet aResult = new MapBindingSet(theFirst.size() + theSecond.size());
        theFirst.forEach(aBinding -> aResult.add(aBinding.name(), aBinding.value()));
        theSecond.forEach(aBinding -> aResult.add(aBinding.name(), aBinding.value()));
        return aResult;
    }

    /**
     * A function giving the value of the variable in a solution, if it is bound.
     */
    @Nonnull
    public static Function<BindingSet, Optional<Value>> select(@Nonnull final String theVar) {
        return theBindings -> theBindings.value(theVar);
    }

    /**
     * Builds a solution.
     */
    public static final class Builder {

        private final MapBindingSet mBindings = new MapBindingSet();

        public Builder add(@Nonnull final String theVar, @Nonnull final Value theValue) {
            mBindings.add(theVar, theValue);
            return this;
        }

        public Builder addAll(@Nonnull final BindingSet theBindings) {
            theBindings.forEach(aBinding -> mBindings.add(aBinding.name(), aBinding.value()));
            return this;
        }

        @Nonnull
        public BindingSet build() {
            return copy();
        }

        private BindingSet copy() {
            final MapBindingSet aCopy = new MapBindingSet(mBindings.size());
            mBindings.forEach(aBinding -> aCopy.add(aBinding.name(), aBinding.value()));
            return aCopy;
        }
    }
}
