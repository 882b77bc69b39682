/*
 * Wraps one Metadata instance behind synchronized get and set methods, so readers and writers on
 * different threads take the same monitor. The no-argument get() hands out copy().immutable() of
 * the wrapped metadata instead of the instance itself, while the typed get and set act on it
 * directly.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

public final class DefaultConnectableMetadata
        implements ConnectableMetadata {

    private final Metadata mMetadata;

    DefaultConnectableMetadata(Metadata theMetadata) {
        mMetadata = theMetadata;
    }

    /**
     * Shared by every empty() call, so each caller of empty() receives this same single instance.
     */
    private static DefaultConnectableMetadata EMPTY_METADATA = new DefaultConnectableMetadata(Metadata.empty());

    public static ConnectableMetadata empty() {
        return EMPTY_METADATA;
    }

    public static ConnectableMetadata of(Metadata theMetadata) {
        return new DefaultConnectableMetadata(theMetadata);
    }

    @Override
    public synchronized Metadata get() {
        return mMetadata.copy().immutable();
    }

    @Override
    public synchronized <V> V get(MetaProperty<V> theProperty) {
        return mMetadata.get(theProperty);
    }

    @Override
    public synchronized <V> void set(MetaProperty<V> theProperty, V theValue) throws DrasatorException {
        mMetadata.set(theProperty, theValue);
    }
}
