package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.BaseRDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFElement;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.google.common.collect.Sets;
import com.drasator.stark.Resource;

import java.util.Iterator;
import java.util.Set;

/**
 * PropertySetter implementation with the ability to check with active caches if the given element is modified in memory.
 */
class PropertySetterImpl implements CacheAwarePropertySetter {

    /**
     * Ids of elements that were neither UNMODIFIED nor REMOVED in a cache flushed earlier. Only
     * flushedBefore adds to this set, and nothing here ever clears it.
     */
    private final Set<Resource> mModifiedElementUris = Sets.newHashSet();

    /**
     * Checks if the given element is modified in memory.
     *
     * @param theId element id
     * @return true if the element is modified in memory in an active cache by prior setProperty() operations, false otherwise.
     */
    protected boolean isElementModified(Resource theId) {
        return mModifiedElementUris.contains(theId);
    }

    @Override
    public void setProperty(BaseRDFPropertyGraph theGraph, CachedRDFProperty<RDFProperty> theProperty) throws DrasatorException {
        switch (theProperty.getState()) {
            case MODIFIED:
            case NEW:
                // Graph-level properties are always written with overwrite, whether the cached
                // state is NEW or MODIFIED.
                theGraph.setProperty(theProperty.key(), theProperty.value(), true);
                break;

            case REMOVED:
                theGraph.removeProperty(theProperty.key(), theProperty.value());
                break;

            default:
                // Do nothing, previous state anyway
                break;
        }
    }

    @Override
    public <P extends RDFProperty> void setProperty(RDFElement<P> theElement, CachedRDFProperty<? extends P> theProperty) throws DrasatorException {
        final boolean aElementModified = isElementModified(theElement.getId());

        switch (theProperty.getState()) {
            case MODIFIED:
                theElement.setProperty(theProperty.key(), theProperty.value(), /*overwriteProperty=*/true);
                break;
            case NEW:
                // A NEW property overwrites only if its element was modified in a cache flushed
                // earlier. Otherwise it is added next to the values already stored.
                theElement.setProperty(theProperty.key(), theProperty.value(), /*overwriteProperty=*/aElementModified);
                break;
            case REMOVED:
                theElement.removeProperty(theProperty.key(), theProperty.value());
                break;

            default:
                // Do nothing, previous state anyway
                break;
        }
    }

    @Override
    public void flushedBefore(RDFPropertyGraphCache theCache) {
        final Iterator<? extends CachedRDFElement<?, ?>> aCachedElementIter = theCache.cachedElements();
        while (aCachedElementIter.hasNext()) {
            CachedRDFElement<?, ?> aCachedElement = aCachedElementIter.next();
            // Elements in the UNMODIFIED or REMOVED state are not recorded, so they never force
            // overwrites later.
            if (aCachedElement.getState() != Cached.State.UNMODIFIED && aCachedElement.getState() != Cached.State.REMOVED) {
                mModifiedElementUris.add(aCachedElement.getElement().getId());
            }
        }
    }


}
