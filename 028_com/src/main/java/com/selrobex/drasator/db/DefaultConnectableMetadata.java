/*
 * Wraps one Metadata object behind synchronized methods, so reads and writes through this view
 * share one lock.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

public final class DefaultConnectableMetadata implements ConnectableMetadata {

	private final Metadata mMetadata;

	/**
	 * The reference is stored rather than copied; outside the package, instances come from of.
	 */
	DefaultConnectableMetadata(Metadata theProperties) {
		mMetadata = theProperties;
	}

	public static ConnectableMetadata of(Metadata theMetadata) {
		return new DefaultConnectableMetadata(theMetadata);
	}

	@Override
	public synchronized Metadata get() {
		// The copy is taken under the lock, so callers get a snapshot that is separate from the
		// wrapped metadata.
		return mMetadata.copy().immutable();
	}

	@Override
	public synchronized <V> V get(MetaProperty<V> theProperty) {
		return mMetadata.get(theProperty);
	}

	@Override
	public synchronized <V> void set(MetaProperty<V> theProperty, V value) throws DrasatorException {
		mMetadata.set(theProperty, value);
	}

	@Override
	public synchronized void setAll(Metadata theMetadata) {
		mMetadata.setAll(theMetadata);
	}
}
