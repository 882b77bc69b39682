/*
 * Exposes the options of one named index held in SystemInfo as ConnectableMetadata. Every read
 * looks the IndexInfo up by name again, and every write goes straight to SystemInfo.set. An index
 * that is not found makes a read throw. A DrasatorException while reading the options is logged
 * and turned into a fallback value.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SystemInfoConnectableMetadata implements ConnectableMetadata {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoConnectableMetadata.class);

	private final SystemInfo mSystemInfo;
	private final String mName;

	public SystemInfoConnectableMetadata(SystemInfo theSystemInfo, String theName) {
		mSystemInfo = theSystemInfo;
		mName = theName;
	}

	@Override
	public Metadata get() {
		IndexInfo info = mSystemInfo.getInfo(mName);
		if (info == null) {
			throw new DrasatorException("Cannot retrieve options for the database");
		}
		try {
			// The options are copied and made immutable before return, so changes must go through
			// set.
			return info.getOptions().copy().immutable();
		} catch (DrasatorException e) {
			LOGGER.error("There was an error while trying to retrieve the options for the database '{}'", mName);
			// On a read failure the whole-metadata call yields empty metadata, whereas the
			// single-property call returns that property's default value.
			return Metadata.empty();
		}
	}

	@Override
	public <V> V get(MetaProperty<V> theProperty) {
		IndexInfo info = mSystemInfo.getInfo(mName);
		if (info == null) {
			throw new DrasatorException("Cannot retrieve options for the database");
		}
		try {
			return info.getOptions().get(theProperty);
		} catch (DrasatorException e) {
			LOGGER.error("There was an error while trying to retrieve the options for the database '{}'", mName);
			return theProperty.getDefaultValue();
		}
	}


	@Override
	public <V> void set(MetaProperty<V> theProperty, V theValue) throws DrasatorException {
		mSystemInfo.set(mName, theProperty, theValue);
	}

	@Override
	public void setAll(Metadata theMetadata) throws DrasatorException {
		// Each property is written by its own set call, so a failure partway stops the loop after
		// the earlier properties were already written.
		for (MetaProperty<Object> aProp : theMetadata) {
			this.set(aProp, theMetadata.get(aProp));
		}
	}
}
