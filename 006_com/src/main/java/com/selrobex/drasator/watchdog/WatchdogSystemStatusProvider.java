/*
 * Supplies system status by delegating to the injected watchdog's read of its JMX metadata.
 */
package com.selrobex.drasator.watchdog;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.SystemStatusProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WatchdogSystemStatusProvider implements SystemStatusProvider {
    /**
     * Parent Watchdog object from which the data will be derived
     */
    private final Watchdog mWatchdog;

    private static final Logger LOGGER = LoggerFactory.getLogger(WatchdogSystemStatusProvider.class);

    @Inject
    public WatchdogSystemStatusProvider(Watchdog theWatchdog) {
        mWatchdog = theWatchdog;
    }

    /**
     * @see SystemStatusProvider#currentStatus()
     */
    @Override
    public Metadata currentStatus() {
        try {
            // Throws DrasatorException when the top-level DBMS bean is not registered, for example
            // when startup disabled the watchdog or its registration failed.
            return mWatchdog.getJMXMetadata();
        }
	catch (DrasatorException se) {
	    LOGGER.error("Error trying to get current status from Watchdog" + se);
	    // Callers then get an empty metadata object with no watchdog fields instead of the
	    // exception.
	    return Metadata.empty();
	}
    }
}
