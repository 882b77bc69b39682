/*
 * Serves the watchdog's JMX metrics as system status, returning an empty status when the watchdog
 * cannot provide one.
 */
package com.selrobex.drasator.watchdog;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.SystemStatusProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System status provider for the watchdog
 */
public final class WatchdogSystemStatusProvider implements SystemStatusProvider {

	private final Watchdog mWatchdog;

	private static final Logger LOGGER = LoggerFactory.getLogger(WatchdogSystemStatusProvider.class);

	@Inject
	public WatchdogSystemStatusProvider(final Watchdog theWatchdog) {
		mWatchdog = theWatchdog;
	}

	@Override
	public Metadata currentStatus() {
		try {
			// getJMXMetadata throws when the DBMS bean is not registered, as before startup
			// initialization or after shutdown; its other failures still return whatever metadata
			// was gathered.
			return mWatchdog.getJMXMetadata();
		}
		catch (DrasatorException se) {
			LOGGER.error("Error trying to get current status from Watchdog" + se);
		}

		return Metadata.empty();
	}
}
