/*
 * Read-only view over a multimap of properties: a key lookup returns the first property stored
 * under that key, and iteration yields all stored values or only those whose key is in a requested
 * set; nothing here changes the multimap.
 */
package com.selrobex.drasator.graph.memory;

import com.selrobex.drasator.graph.PropertyContainer;
import com.selrobex.drasator.graph.collections.Multimap;
import com.selrobex.drasator.graph.collections.Multimaps;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.Set;

/**
 * <p>An immutable PropertyContainer that delegates to a multimap to store the properties.</p>
 */
public class MemoryMultiPropertyContainer<K, V, P extends RDFProperty> implements PropertyContainer<K, P> {

    protected final Multimap<K,P> mPropertyMap;

    public MemoryMultiPropertyContainer(Multimap<K,P> theMap) {
        mPropertyMap = theMap;
    }

    @Override
    public P property(K theKey) {
        // Returns null when the key has no values; with several values, only the first in the
        // multimap's order is returned.
        return Iterables.getFirst(mPropertyMap.get(theKey), null);
    }

    @Override
    public Iterator<P> propertyIterator(Set<K> theKeys) {
        return Multimaps.forKeys(mPropertyMap, theKey -> theKeys.contains(theKey));
    }

    @Override
    public Iterator<P> propertyIterator() {
        return mPropertyMap.values();
    }

    @Override
    public String toString() {
        return mPropertyMap.toString();
    }
}
