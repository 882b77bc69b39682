/*
 * Read-only BindingSet view over a caller-supplied map from variable name to Binding and a
 * separate set of variable names, both held by reference without copying. Every lookup goes
 * straight to the map, so size, binds, binding and iteration reflect only bound entries, while
 * variables() hands back the given set as is.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.Value;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public final class BindingSetImpl implements BindingSet {

	/**
	 * All bindings.
	 */
	private final Map<String, Binding> mBindings;

	/**
	 * Variable names.
	 */
	private final Set<String> mVariables;

	/**
	 * Both arguments are stored as given, so later changes the caller makes to them show through,
	 * and the variable set is not checked against the map's keys.
	 */
	public BindingSetImpl(final Map<String, Binding> theBindings, final Set<String> theVars) {
		mBindings = theBindings;
		mVariables = theVars;
	}

	@Override
	@Nonnull
	public Set<String> variables() {
		return mVariables;
	}

	@Override
	public int size() {
		return mBindings.size();
	}

	@Override
	@Nonnull
	public Optional<Value> value(@Nonnull final String theVar) {
		// Empty when the variable has no entry; otherwise the stored Binding's value.
		return Optional.ofNullable(mBindings.get(theVar)).map(Binding::value);
	}

	@Override
	public Value get(@Nonnull final String theVar) {
        final Binding aBinding = mBindings.get(theVar);
        return aBinding != null ? aBinding.get() : null;
    }

	@Override
	public boolean binds(@Nonnull final String theVar) {
		return mBindings.containsKey(theVar);
	}

	@Override
	@Nonnull
	public Optional<Binding> binding(@Nonnull final String theVar) {
		return Optional.ofNullable(mBindings.get(theVar));
	}

	@Override
	@Nonnull
	public Iterator<Binding> iterator() {
		return mBindings.values().iterator();
	}

	@Override
	public String toString() {
		return mBindings.values().stream().map(Object::toString).collect(Collectors.joining(", ", "[", "]"));
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (theObj == null || !((theObj instanceof BindingSet))) {
			return false;
		}
		// Equality accepts any BindingSet implementation: the sizes must match and every binding
		// of the other set must have an equal value here under the same name.
		final BindingSet aBindings = (BindingSet) theObj;
		if (size() != aBindings.size()) {
			return false;
		}
        for (final Binding aBinding : aBindings) {
            if (!aBinding.value().equals(get(aBinding.name()))) {
                return false;
            }
        }
		return true;
	}

	@Override
	public int hashCode() {
		// XOR of the name and value hashes of each binding, so the result does not depend on
		// iteration order; MapBindingSet uses the same formula, keeping hashes consistent across
		// the two kinds of set.
		int hashCode = 0;
		for (final Binding binding : this) {
			hashCode ^= binding.name().hashCode() ^ binding.value().hashCode();
		}
		return hashCode;
	}
}
