package com.selrobex.drasator;

import com.google.inject.AbstractModule;

/**
 * <p>Base class for all internal drasator modules.
 *
 *
 */
public abstract class AbstractDrasatorModule extends AbstractModule implements DrasatorModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isEnabled(final DrasatorConfiguration theConfiguration) {
		// Final: modules derived from this class are always enabled, whatever the configuration.
		return true;
	}
}
