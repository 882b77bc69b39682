/*
 * Read-only view over a map holding one property per key; lookups and iteration go straight to the
 * map, and nothing here modifies it.
 */
package com.selrobex.drasator.graph.memory;

import com.selrobex.drasator.graph.PropertyContainer;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>An immutable PropertyContainer that delegates to a map to store the properties.</p>
 */
public class MemoryPropertyContainer<K, V, P extends RDFProperty> implements PropertyContainer<K, P> {

    protected final Map<K,P> mPropertyMap;

    public MemoryPropertyContainer(Map<K,P> theMap) {
        mPropertyMap = theMap;
    }

    @Override
    public P property(K theKey) {
        // Null when the key is absent.
        return mPropertyMap.get(theKey);
    }

    @Override
    public Iterator<P> propertyIterator(Set<K> theKeys) {
        // Walks every value lazily and keeps those whose own key() is in the set, rather than
        // looking up map keys.
        return Iterators.filter(propertyIterator(), prop -> theKeys.contains(((RDFProperty)prop).key()));
    }

    @Override
    public Iterator<P> propertyIterator() {
        return mPropertyMap.values().iterator();
    }

    @Override
    public String toString() {
        return mPropertyMap.toString();
    }
}
