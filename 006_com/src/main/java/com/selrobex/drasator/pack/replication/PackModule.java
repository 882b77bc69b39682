package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.google.inject.AbstractModule;

/**
 * <p>Base Guice module for the cluster support features; it is enabled only when the {@code pack.enabled} property is set.</p>
 */
public abstract class PackModule extends AbstractModule implements DrasatorModule {
	/**
	 * A missing property counts as false, so cluster modules stay off unless it is set.
	 */
	protected static boolean isClusterSupportEnabled(final DrasatorConfiguration theConfig) {
		return theConfig.getPropertyAsBoolean("pack.enabled", false);
	}

	@Override
	public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
		return isClusterSupportEnabled(theConfiguration);
	}
}
