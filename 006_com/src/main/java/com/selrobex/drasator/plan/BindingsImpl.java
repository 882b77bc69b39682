/*
 * Wraps an HPPC int-to-object map as the set of variable bindings for one row of a values node.
 * Lookups go straight to the map. Iteration turns each map entry into a BindingImpl, so the
 * Bindings interface exposes each binding as a plain object.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.selrobex.drasator.plan.ValuesPlanNode.Binding;
import com.selrobex.drasator.plan.ValuesPlanNode.Bindings;
import com.google.common.base.Objects;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

import org.openrdf.model.Value;

final class BindingsImpl implements Bindings {

    private final IntObjectMap<Value> mBindings;

    public BindingsImpl(IntObjectMap<Value> theBindings) {
        // The map is stored by reference and not copied.
        mBindings = theBindings;
    }

    @Override
    public Value get(int theVar) {
        return mBindings.get(theVar);
    }

    @Override
    public boolean isBound(int theVar) {
        // Tells an unbound variable apart from a bound one, which a caller cannot always do from
        // get's result alone.
        return mBindings.containsKey(theVar);
    }

    @Override
    public Iterator<Binding> iterator() {
        // A single cursor iterator over the map drives the returned iterator, and a fresh
        // BindingImpl is created for each entry as it is reached.
        final Iterator<IntObjectCursor<Value>> aIter = mBindings.iterator();

        return new AbstractIterator<Binding>() {
            @Override
            protected Binding computeNext() {
                if (aIter.hasNext()) {
                    IntObjectCursor<Value> aCursor = aIter.next();

                    // BindingImpl rejects null values, so an entry holding a null value makes this
                    // iteration throw when that entry is reached.
                    return new BindingImpl(aCursor.key, aCursor.value);
                }
                else {
                    return endOfData();
                }
            }
        };
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mBindings);
    }

    @Override
    public boolean equals(Object theObject) {
        if (theObject == null) {
            return false;
        }
        else if (theObject == this) {
            return true;
        }
        else if (theObject instanceof BindingsImpl) {
            BindingsImpl aBinding = (BindingsImpl) theObject;

            // Two instances are equal when their underlying maps are equal, and the hash is taken
            // from the same map so that hashing stays consistent with this check.
            return mBindings.equals(aBinding.mBindings);
        }
        else {
            return false;
        }
    }
}
