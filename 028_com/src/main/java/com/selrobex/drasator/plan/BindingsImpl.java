package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.drasator.plan.ValuesPlanNode.Binding;
import com.selrobex.drasator.plan.ValuesPlanNode.Bindings;
import com.google.common.base.Objects;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.Value;

import java.util.Iterator;

/**
 * Bindings backed by an HPPC int-to-Value map, keyed by variable id.
 */
final class BindingsImpl implements Bindings {
	/**
	 * The variables that are bound
	 */
	private final IntObjectMap<Value> mBindings;

	/**
	 * Constructs a {@link BindingsImpl} with the provided storage.  It is up to the caller
	 * to make sure that the values in the {@link IntObjectMap} are immutable, otherwise bad
	 * things may happen with regard to {@link #hashCode()} and {@link #equals(Object)}
	 *
	 * @param theBindings map from each variable to its associated value.
	 */
	public BindingsImpl(final IntObjectMap<Value> theBindings) {
		// The map is kept as given, not copied, so later changes by the caller show through get,
		// isBound, equals and hashCode.
		mBindings = theBindings;
	}

	/**
	 * Constructs a copy of the provided {@link BindingsImpl}
	 *
	 * @param theObj the bindings to copy
	 */
	BindingsImpl(final BindingsImpl theObj) {
		// A fresh map, so the copy and the source can change independently. The Value objects
		// themselves are shared.
		mBindings = CarrotUtil.newIntObjectMap();
		for (IntObjectCursor<Value> theCursor : theObj.mBindings) {
			mBindings.put(theCursor.key, theCursor.value);
		}
	}

	@Override
	public Bindings copy() {
		return new BindingsImpl(this);
	}

	@Override
	public Value get(final int theVar) {
		// An absent variable yields the map's default value, so use isBound to tell an unbound
		// variable from one bound to that default.
		return mBindings.get(theVar);
	}

	@Override
	public boolean isBound(final int theVar) {
		return mBindings.containsKey(theVar);
	}

	@Override
	public Iterator<Binding> iterator() {
		final Iterator<IntObjectCursor<Value>> aIter = mBindings.iterator();

		return new AbstractIterator<Binding>() {
			@Override
			protected Binding computeNext() {
				if (aIter.hasNext()) {
					IntObjectCursor<Value> aCursor = aIter.next();
					// HPPC reuses one cursor across next() calls, so its key and value are copied
					// into a new Binding on each step.
					return new BindingImpl(aCursor.key, aCursor.value);
				}

				return endOfData();
			}
		};
	}

	@Override
	public int hashCode() {
		// Hashes the map's contents, which matches equals comparing the maps by content.
		return Objects.hashCode(mBindings);
	}

	@Override
	public boolean equals(final Object theObject) {
		if (theObject == null) {
			return false;
		}
		else if (theObject == this) {
			return true;
		}
		else if (theObject instanceof BindingsImpl) {
			BindingsImpl aBinding = (BindingsImpl) theObject;
			return mBindings.equals(aBinding.mBindings);
		}

		return false;
	}

	@Override
	public String toString() {
		return mBindings.toString();
	}
}
