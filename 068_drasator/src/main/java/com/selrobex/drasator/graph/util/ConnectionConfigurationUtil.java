package com.selrobex.drasator.graph.util;

import com.selrobex.drasator.api.ConnectionConfiguration;

/**
 * Various utility functions for ConnectionConfiguration, e.g. to decide whether to invoke from() or to()
 */
public class ConnectionConfigurationUtil {
    /**
     * Any target starting with "http" (including "https") goes through from(), anything else
     * through to(). A null target throws NullPointerException.
     */
    public static ConnectionConfiguration toOrFrom(final String theTarget) {
        if (theTarget.startsWith("http")) {
            return ConnectionConfiguration.from(theTarget);
        } else {
            return ConnectionConfiguration.to(theTarget);
        }
    }
}
