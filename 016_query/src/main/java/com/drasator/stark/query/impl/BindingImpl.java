package com.drasator.stark.query.impl;

import com.drasator.stark.Value;
import com.drasator.stark.query.Binding;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Simple {@link Binding} implements.
 *
 */
public final class BindingImpl implements Binding {

	/*
	 * Fields
	 */

	/**
	 * The simple local name of the variable, e.g. 'x'
	 */
	private final String mVar;

	/**
	 * A value.
	 */
	private final Value mValue;

	/*
	 * Constructors
	 */

	/**
	 * Create a new Binding.
	 * 
	 * @param theVar
	 *            A variable name.
	 * @param theValue
	 *            A value.
	 */
	public BindingImpl(final String theVar, final Value theValue) {
		// Arguments are stored as given; nothing here rejects null.
		mVar = theVar;
		mValue = theValue;
	}

	/*
	 * Methods
	 */

	@Override
	@Nonnull
	public String name() {
		return mVar;
	}

	@Override
	@Nonnull
	public Value value() {
		return mValue;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		// Accepts any Binding implementation, so this can equal a binding from another class with
		// the same name and value.
		if (theObj == null || !((theObj instanceof Binding))) {
			return false;
		}
		final Binding aBinding = (Binding) theObj;
		return Objects.equals(mVar, aBinding.name()) &&
                   Objects.equals(mValue, aBinding.value());
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, keeping equal bindings at equal hashes.
		return Objects.hash(mVar, mValue);
	}

	@Override
	public String toString() {
		// Renders as "?x=" followed by the value's own string form.
		return String.format("?%s=%s", mVar, mValue);
	}
}
