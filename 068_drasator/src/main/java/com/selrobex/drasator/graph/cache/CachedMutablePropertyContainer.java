package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.selrobex.drasator.graph.PropertyContainer;
import com.selrobex.drasator.graph.collections.FailSafeIterationMultimap;
import com.selrobex.drasator.graph.collections.FailSafeListMultimap;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

/**
 * Caches the properties of a base container and tracks a Cached.State for the container and for
 * each property. Properties are kept in a list multimap because one key can hold several values.
 */
abstract class CachedMutablePropertyContainer<P extends RDFProperty, CP extends CachedRDFProperty<P>>
                  implements Cached, MutablePropertyContainer<IRI, Literal, CP> {

    protected State mState;
    protected final CachedRDFProperties<CP> mCachedProperties;
    protected final PropertyContainer<IRI, P> mBaseContainer;
    protected boolean mAllPropertiesCached = false;

    CachedMutablePropertyContainer(State theState, PropertyContainer<IRI, P> theBaseContainer) {
        mState = theState;
        // A CachedRDFProperty has an associated key, which in a container can
        // have multiple values.
        mCachedProperties = new CachedRDFProperties<CP>(){
            @Override
            FailSafeIterationMultimap<IRI, CP> createCollection() {
                return new FailSafeListMultimap<>();
            }
        };
        mBaseContainer = theBaseContainer;
        // A NEW container has nothing stored in the base container, so its cache already holds
        // every property and base lookups are skipped.
        if (mState == State.NEW) {
           mAllPropertiesCached = true;
        }
    }

    abstract CP createCachedProperty(P theProperty, Cached.State theState);

    abstract P createNewBaseProperty(IRI theKey, Literal theValue);

    @Override
    public boolean isRemoved() {
        return mState == State.REMOVED ;
    }

    public CP cacheProperty(P theProperty, Cached.State theState) {
        CP aCached = createCachedProperty(theProperty, theState);
        mCachedProperties.add(aCached);
        return aCached;
    }

    @Override
    public void setRemoved() {
        // setModified runs before the state changes, so its check sees the prior state. A second
        // call does nothing.
        if (!isRemoved()) {
            setModified();
            mState = State.REMOVED;
        }
    }

    public void clear() {
        // Resetting the flag makes later reads go to the base container again.
        mAllPropertiesCached = false;
        mCachedProperties.clear();
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public void setModified() {
        // Only UNMODIFIED becomes MODIFIED. Every other state, including NEW, is left as is and
        // goes through assertModifiable.
        if (isUnmodified()) {
            mState = State.MODIFIED;
        }
        else {
            assertModifiable();
        }
    }

    @Override
    public void setUnmodified() {
        mState = State.UNMODIFIED;
    }

    /**
     *
     * @param theFilterRemoved If true, previously removed properties are ignored. If false, removed
     *                         properties are returned.
     * @return iterator over the cached properties.
     */
    public Iterator<CP> cachedProperties(boolean theFilterRemoved) {
        return (theFilterRemoved) ? mCachedProperties.notRemoved() : mCachedProperties.iterator();
    }

    @Override
    public CP addProperty(IRI theKey, Literal theVal)
            throws
            DrasatorException {
        // The value is matched by key and value, and removed entries are included in the search.
        CP aCached = mCachedProperties.lookup(theKey, theVal);
        P aBaseProperty = null;
        if (aCached != null) {
            // The property is cached. Either the property was New and has not yet been saved
            // so its base associate is null, or aCached was previously Removed.
            switch (aCached.getState()) {
                case REMOVED: {
                    // Remove the CachedProperty and add a new one in its
                    // place.
                    mCachedProperties.remove(aCached);
                    aBaseProperty = createNewBaseProperty(theKey, theVal);
                    break;
                }
                default: {
                    // Nothing to do. Use the existing assigned property.
                    // Note that we return here as we don't consider this a modification.
                    return aCached;
                }
            }
        }
        else {
            // Need to realize associated sdProperty
            aBaseProperty = createNewBaseProperty(theKey, theVal);
        }
        // Reached only when a value is added or a removed one is revived. Returning an existing
        // value does not mark the container modified.
        setModified();
        return cacheProperty(aBaseProperty, State.NEW);
    }

    @Override
    public void removeProperty(IRI theKey)
            throws
            DrasatorException {
        if (mAllPropertiesCached) {
            // Everything is cached. We don't need to query the base container in order
            // to find associated properties.
            Iterator<CP> aExisting = mCachedProperties.lookup(theKey);
            // A NEW property was never stored, so it is simply dropped. Others are marked REMOVED,
            // and only those mark the container modified.
            aExisting.forEachRemaining(theProperty -> {
                if (theProperty.isNew()) {
                    mCachedProperties.remove(theProperty);
                }
                else {
                    theProperty.setRemoved();
                    setModified();
                }
            });
        }
        else{
            // Not everything is cached, so every value of the key is fetched from the base
            // container if needed and marked REMOVED.
            Iterator<CP> aExisting = propertyIterator(Collections.singleton(theKey));
            aExisting.forEachRemaining(aCached -> {
                if (aCached.isNew()) {
                    mCachedProperties.remove(aCached);
                }
                else {
                    setModified();
                    aCached.setRemoved();
                    mCachedProperties.notifyRemoved(aCached);
                }
            });
        }
    }

    @Override
    public void removeProperty(IRI theKey, Literal theValue)
            throws
            DrasatorException {
        CP aCached = mCachedProperties.lookup(theKey, theValue);
        if (aCached != null) {
            if (aCached.isNew()) {
                mCachedProperties.remove(aCached);
            }
            else {
                aCached.setRemoved();
                mCachedProperties.notifyRemoved(aCached);
            }
        }
        else {
            // An uncached value is recorded as a REMOVED placeholder, so its deletion is tracked
            // without querying the base container.
            cacheProperty(createNewBaseProperty(theKey, theValue), State.REMOVED);
        }
        setModified();
    }

    @Override
    public CP property(IRI theKey) throws DrasatorException {
        return fetchAndCacheProperty(theKey, true);
    }

    /**
     * Returns the first cached non-removed value for the key. With filtering off, it returns the
     * first removed value instead. With filtering on, a key whose cached values are all removed
     * yields null and the base is not consulted. The base is asked only when nothing is cached for
     * the key and not everything is cached; its answer is cached as UNMODIFIED.
     */
    CP fetchAndCacheProperty(IRI theKey, boolean theFilterRemoved) throws DrasatorException {

        Iterator<CP> aCached = mCachedProperties.lookup(theKey);
        CP aResult = null;
        while (aCached.hasNext()) {
            aResult = aCached.next();
            if (!aResult.isRemoved()) {
                return aResult;
            }
            if (!theFilterRemoved) break;
        }
        if (aResult != null) {
            // aResult is removed
            return (theFilterRemoved) ? null : aResult;
        }
        else if (mAllPropertiesCached) {
            return null;
        }

        P aBaseProperty = mBaseContainer.property(theKey);
        return (aBaseProperty == null) ? null :
               cacheProperty(aBaseProperty, State.UNMODIFIED);
    }

    /**
     *
     * @param theKeys Return iterator over all properties with at least one key in {@code theKeys}.
     */
    @Override
    public Iterator<CP> propertyIterator(Set<IRI> theKeys)
            throws
            DrasatorException {
        // If everything is cached, the base container is not consulted.
        if (mAllPropertiesCached) {
            return Iterators.filter(mCachedProperties.lookup(theKeys),
                                    Cached.NOT_REMOVED);
        }
        else {
            // NEW properties come first because the base does not have them. Passing false keeps
            // this key-restricted pass from marking everything cached.
            return Iterators.concat(mCachedProperties.created(theKeys),
                                    new CachingPropertyIterator(mBaseContainer.propertyIterator(theKeys), false));
        }
    }

    @Override
    public Iterator<CP> propertyIterator()
            throws
            DrasatorException {
        if (mAllPropertiesCached) {
            // Only non-removed cached properties are returned.
            return cachedProperties(true);
        }
        else {
            // Passing true lets a fully consumed base iteration mark every property as cached.
            return Iterators.concat(mCachedProperties.created(),
                                        new CachingPropertyIterator(mBaseContainer.propertyIterator(), true));
        }
    }

    /**
     * Wraps a base iterator and reuses or creates cache entries for the base properties it
     * returns.
     */
    private class CachingPropertyIterator
        extends CachingIterator<P, CP> {

        private final boolean mUnrestrictedIterator;

        CachingPropertyIterator(Iterator<? extends P> theIter,
                                boolean theFullIterator) {
            super(theIter);
            mUnrestrictedIterator = theFullIterator;
        }

        @Override
        CP lookup(P theElement) {
            // The cached counterpart is found by key and value, so a base property that is already
            // cached is not added twice.
            return mCachedProperties.lookup(theElement.key(),
                                            theElement.value());
        }

        @Override
        CP cacheElement(P theElement) {
            return cacheProperty(theElement, State.UNMODIFIED);
        }

        @Override
        protected void iterationCompleted() {
            // Only exhausting an unrestricted iteration proves that the cache now holds every base
            // property.
            if (mUnrestrictedIterator) {
                mAllPropertiesCached = true;
            }
        }
    }
}
