/*
 * Keeps cached edges keyed by label, split into newly created edges and other edges. Label lookups
 * search the new edges first and then the rest; created returns only the new ones.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.collections.FailSafeIterationMultimap;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;

abstract class CachedRDFEdges
          extends AbstractCachedDictionaryCollection2<String, CachedRDFEdge, FailSafeIterationMultimap<String, CachedRDFEdge>> {

    @Override
    public String keyOf(CachedRDFEdge theElement) {
        return theElement.getLabel();
    }

    @Override
    public Iterator<CachedRDFEdge> created(Collection<String> theKeys) {
        return CachedCollectionUtils.lookup(mNew, theKeys);
    }

    /**
     * Results come from mNew before mOther, so edges created in this session come ahead of
     * retrieved ones.
     */
    public Iterator<CachedRDFEdge> lookup(String theLabel) {
        return Iterators.concat(CachedCollectionUtils.lookup(mNew, theLabel),
                                CachedCollectionUtils.lookup(mOther, theLabel));
    }

    public Iterator<CachedRDFEdge> lookup(Collection<String> theLabels) {
        return Iterators.concat(CachedCollectionUtils.lookup(mNew, theLabels),
                                CachedCollectionUtils.lookup(mOther, theLabels));
    }

}
