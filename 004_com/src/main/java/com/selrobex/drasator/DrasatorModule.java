package com.selrobex.drasator;

import com.google.inject.Module;

/**
 * Interface that can be used to determine if a DrasatorModule should be loaded or not
 */
public interface DrasatorModule extends Module {

	/**
	 * Determine if the implementing module should be loaded given the provided configuration. True if it should be loaded, false otherwise.
	 *
	 * @param theConfig the current configuration
	 * @return <code>true</code> if the module should be loaded, <code>false</code> otherwise
	 */
	boolean isEnabled(DrasatorConfiguration theConfig);
}
