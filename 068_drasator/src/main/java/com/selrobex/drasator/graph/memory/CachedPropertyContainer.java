/*
 * Serves property reads from a fixed in-memory snapshot until the first write, then sends every
 * read and write to the editable container. The snapshot is built from a Map (one property per
 * key) or a Multimap (several per key) and wrapped in the matching in-memory container. Writes
 * always go to the editable container and set a one-way flag that nothing here clears, so once any
 * write happens the snapshot is no longer consulted.
 */
package com.selrobex.drasator.graph.memory;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.selrobex.drasator.graph.PropertyContainer;
import com.selrobex.drasator.graph.collections.Multimap;
import com.selrobex.drasator.graph.impl.RDFProperty;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>A PropertyContainer that uses a cache until it's modified.</p>
 */
public class CachedPropertyContainer<K, V, P extends RDFProperty> implements MutablePropertyContainer<K, V, P> {

    private final PropertyContainer<K, P> mCachedProperties;
    private final MutablePropertyContainer<K, V, P> mEditableProperties;
    /**
     * Starts false and only ever becomes true; it picks which container answers reads.
     */
    private boolean mModified;

    public CachedPropertyContainer(Map<K, P> theCachedProperties, MutablePropertyContainer<K, V, P> theEditableProperties) {
        mCachedProperties = new MemoryPropertyContainer<K,V,P>(theCachedProperties);
        mEditableProperties = theEditableProperties;
        mModified = false;
    }

    public CachedPropertyContainer(Multimap<K, P> theCachedProperties, MutablePropertyContainer<K, V, P> theEditableProperties) {
        mCachedProperties = new MemoryMultiPropertyContainer<K,V,P>(theCachedProperties);
        mEditableProperties = theEditableProperties;
        mModified = false;
    }

    protected boolean isModified() {
        return mModified;
    }

    protected void setModified() {
        mModified = true;
    }

    @Override
    public P property(K theKey) throws DrasatorException {
        // Reads before any write use the snapshot; after a write they reflect the editable
        // container's state instead.
        return isModified() ? mEditableProperties.property(theKey) : mCachedProperties.property(theKey);
    }

    @Override
    public Iterator<P> propertyIterator(Set<K> theKeys) throws DrasatorException {
        return isModified() ? mEditableProperties.propertyIterator(theKeys) : mCachedProperties.propertyIterator(theKeys);
    }

    @Override
    public Iterator<P> propertyIterator() throws DrasatorException {
        return isModified() ? mEditableProperties.propertyIterator() :  mCachedProperties.propertyIterator();
    }

    @Override
    public P addProperty(K theKey, V theVal) throws DrasatorException {
        // The flag is set before delegating, so reads switch to the editable container even if the
        // write below throws.
        setModified();

        return mEditableProperties.addProperty(theKey, theVal);
    }

    @Override
    public void removeProperty(K theProperty) throws DrasatorException {
        setModified();

        mEditableProperties.removeProperty(theProperty);
    }

    @Override
    public void removeProperty(K theKey, V theValue) throws DrasatorException {
        setModified();

        mEditableProperties.removeProperty(theKey, theValue);
    }
}
