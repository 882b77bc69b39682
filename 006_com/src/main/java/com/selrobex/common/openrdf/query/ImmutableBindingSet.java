/*
 * Snapshots a binding set into a Guava ImmutableMap when built, keeping only bindings whose value
 * is non-null, and answers every lookup from that map. ImmutableMap keeps insertion order, so
 * iteration follows the source's order.
 */
package com.selrobex.common.openrdf.query;

import java.util.Iterator;
import java.util.Set;

import com.google.common.collect.ImmutableMap;

import org.openrdf.model.Value;
import org.openrdf.query.AbstractBindingSet;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.impl.SimpleBinding;

/**
 * A copy of a binding set that can't be changed. Equal to any binding set with the same bindings.
 */
public final class ImmutableBindingSet extends AbstractBindingSet {

	private static final long serialVersionUID = -4311287950127362914L;

	private final ImmutableMap<String, Value> mBindings;

	public ImmutableBindingSet(final BindingSet theBindings) {
		final ImmutableMap.Builder<String, Value> aBuilder = ImmutableMap.builder();
		// Two bindings with the same name make build() below throw IllegalArgumentException, since
		// ImmutableMap.Builder rejects duplicate keys.
		for (Binding aBinding : theBindings) {
			// Dropping null values keeps an unbound variable out of getBindingNames and makes
			// hasBinding false for it.
			if (aBinding.getValue() != null) {
				aBuilder.put(aBinding.getName(), aBinding.getValue());
			}
		}
		mBindings = aBuilder.build();
	}

	@Override
	public Iterator<Binding> iterator() {
		// A new SimpleBinding is made for each entry on every call; none are stored.
		return mBindings.entrySet().stream().map(e -> (Binding) new SimpleBinding(e.getKey(), e.getValue())).iterator();
	}

	@Override
	public Set<String> getBindingNames() {
		return mBindings.keySet();
	}

	@Override
	public Binding getBinding(final String theName) {
		final Value aValue = mBindings.get(theName);
		return aValue == null ? null : new SimpleBinding(theName, aValue);
	}

	@Override
	public boolean hasBinding(final String theName) {
		return mBindings.containsKey(theName);
	}

	@Override
	public Value getValue(final String theName) {
		return mBindings.get(theName);
	}

	@Override
	public int size() {
		return mBindings.size();
	}
}
