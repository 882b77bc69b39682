package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.collections.FailSafeIterationMultimap;
import com.selrobex.drasator.graph.collections.Multimap;

import java.util.Collection;
import java.util.Iterator;

/**
 * This is the collection of all the incoming edges of a given vertex. These
 * edges belong to other collections of course. This represents them in the
 * context of that vertex only.
 *
 */
abstract class CachedIncomingRDFEdges extends MinimalAbstractCachedDictionaryCollection<String, CachedRDFEdge, FailSafeIterationMultimap<String,CachedRDFEdge>>{

    CachedIncomingRDFEdges() {
        super(null);
    }

    @Override
    public String keyOf(final CachedRDFEdge theElement) {
        // Edges are keyed by label, so several incoming edges may share one key in the multimap.
        return theElement.getLabel();
    }

    @Override
    public Iterator<CachedRDFEdge> created(Collection<String> theKeys) {
        // Searches only mNew, so only created edges are returned, never loaded ones.
        return CachedCollectionUtils.lookup((Multimap<String, CachedRDFEdge>) mNew, theKeys);
    }

    /**
     * Returns every created incoming edge with this label.
     */
    public Iterator<CachedRDFEdge> lookup(String theLabel) {
        return CachedCollectionUtils.lookup((Multimap<String, CachedRDFEdge>) mNew, theLabel);
    }

    public Iterator<CachedRDFEdge> lookup(Collection<String> theLabels) {
        return CachedCollectionUtils.lookup((Multimap<String, CachedRDFEdge>) mNew, theLabels);
    }
}
