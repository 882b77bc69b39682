/*
 * Exposes the options of one named database held in SystemInfo as ConnectableMetadata. Each read
 * looks the database up again. Lookup errors are logged and answered with an empty Metadata or the
 * option's default, and writes are passed to SystemInfo.set under the stored name.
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

	public SystemInfoConnectableMetadata(final SystemInfo theSystemInfo, final String theName) {
		mSystemInfo = theSystemInfo;
		mName = theName;
	}

	@Override
	public Metadata get() {
		try {
			// The options are copied and made immutable before being returned, and an empty
			// Metadata is returned if the lookup fails.
			return mSystemInfo.getInfo(mName).getOptions().copy().immutable();
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error while trying to retrieve the options for the database '{}'", mName);
			return Metadata.empty();
		}
	}

	@Override
	public <V> V get(final MetaProperty<V> theOption) {
		try {
			return mSystemInfo.getInfo(mName).getOptions().get(theOption);
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error while trying to retrieve the options for the database '{}'", mName);
			// On a failed lookup the option's own default is returned, so callers cannot tell a
			// failure from an unset option.
			return theOption.getDefaultValue();
		}
	}

	@Override
	public <V> void set(MetaProperty<V> theOption, V theValue) throws DrasatorException {
		mSystemInfo.set(mName, theOption, theValue);
	}

	@Override
	public void setAll(Metadata theOptions) throws DrasatorException {
		// Each property is set separately, so an exception partway through leaves the earlier
		// properties already applied.
		for (MetaProperty<Object> aProp : theOptions) {
			set(aProp, theOptions.get(aProp));
		}
	}
}
