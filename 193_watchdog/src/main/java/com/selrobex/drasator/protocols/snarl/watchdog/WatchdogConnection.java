/*
 * Extends the Connection contract with one call that returns a string-keyed map of objects.
 */
package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;

import java.util.Map;

public interface WatchdogConnection extends Connection {

	/**
	 * Failures are reported through the checked DrasatorException.
	 */
	public Map<String, Object> getDBMS() throws DrasatorException;
}
