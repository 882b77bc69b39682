/*
 * Writes cached property changes to the base graph and its elements, choosing the write per cached
 * state. Before a cache flushes, flushedBefore is called once for each earlier cache flushing
 * ahead of it, and the ids of elements those caches changed are collected. When an element
 * property in state NEW is written, that collected set decides the third argument passed to
 * setProperty. Graph properties ignore the set.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.BaseRDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFElement;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.Resource;

/**
 * Default implementation of the property setter
 */
class PropertySetterImpl implements CacheAwarePropertySetter {
    /**
     * Ids of elements that an earlier flushed cache left in a state other than UNMODIFIED or
     * REMOVED; it only grows.
     */
    private final Set<Resource> mModifiedElementUris = Sets.newHashSet();

    protected boolean isElementModified(final Resource theId) {
        return mModifiedElementUris.contains(theId);
    }

    /**
     * For graph properties, NEW and MODIFIED both call setProperty with true, and REMOVED removes
     * the key and value pair; any other state writes nothing.
     */
    @Override
    public void setProperty(final BaseRDFPropertyGraph theGraph,
                            final CachedRDFProperty<RDFProperty> theProperty) throws DrasatorException {
        switch (theProperty.getState()) {
            case MODIFIED: // same as new
            case NEW:
                theGraph.setProperty(theProperty.key(),
                                     theProperty.value(),
                                     true);
                break;
            case REMOVED:
                theGraph.removeProperty(theProperty.key(),
                                        theProperty.value());
                break;
        }
    }

    @Override
    public <P extends RDFProperty> void setProperty(final RDFElement<P> theElement,
                                                    final CachedRDFProperty<? extends P> theProperty) throws DrasatorException {
        // whether the element was changed by a cache flushed before this one
        final boolean aElementModified = isElementModified(theElement.getId());
        // MODIFIED always passes true, while NEW passes true only if the element's id was
        // collected from an earlier cache; REMOVED removes the key and value pair, and other
        // states are ignored.
        switch (theProperty.getState()) {
            case MODIFIED:
                theElement.setProperty(theProperty.key(),
                                       theProperty.value(),
                                       true);
                break;
            case NEW:
                theElement.setProperty(theProperty.key(),
                                       theProperty.value(),
                                       aElementModified);
                break;
            case REMOVED:
                theElement.removeProperty(theProperty.key(),
                                          theProperty.value());
                break;
        }
    }

    /**
     * Walks every cached vertex, vertex property and outgoing edge of the earlier cache and
     * records its element id unless that element is UNMODIFIED or REMOVED, so NEW and MODIFIED
     * elements are both recorded.
     */
    @Override
    public void flushedBefore(final RDFPropertyGraphCache theCache) {
        Iterator<? extends CachedRDFElement<?, ?>> aCachedElementIter = theCache.cachedElements();
        while (aCachedElementIter.hasNext()) {
            CachedRDFElement<?, ?> aCachedElement = aCachedElementIter.next();
            if (aCachedElement.getState() != Cached.State.UNMODIFIED &&
                    aCachedElement.getState() != Cached.State.REMOVED) {
                mModifiedElementUris.add(aCachedElement.getElement().getId());
            }
        }
    }
}
