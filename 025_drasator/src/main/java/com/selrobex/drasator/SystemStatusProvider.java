package com.selrobex.drasator;

import com.selrobex.drasator.metadata.Metadata;

/**
 * <p>
 *  An interface to get Metadata about the Drasator server
 * </p>
 *
 */

public interface SystemStatusProvider {

	/**
	 * Returns a Metadata object which represents the current state of the Drasator server
	 *
	 * @return the server's status
	 */
	public Metadata currentStatus();

}
