package com.selrobex.drasator.logging;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Optional;

/**
 * Defines an interface for creating various {@link com.selrobex.drasator.logging.Log}
 * types depending on the provided config information.
 *
 */
public interface LogProvider {
    /**
     * Create a new {@link com.selrobex.drasator.logging.Log log} from {@code theConfig},
     * if configuration information exists for the log type.
     *
     * @param theConfig the config used to decide which log to create
     * @return the {@code Log} from the provided config, if config for that log type is present
     * @throws com.selrobex.drasator.DrasatorException if there was an error creating the log
     */
    Optional<Log> createLog(EnhancedProperties theConfig) throws DrasatorException;
}
