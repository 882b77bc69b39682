package com.selrobex.drasator.virtual;

import java.util.Properties;

public interface VirtualGraphFactory {
    /**
     * Check if the connection options can create a virtual graph.
     */
    boolean canCreate(final Properties options);

    /**
     * Convenience overload that passes a null base URI.
     */
    default ExtendedVirtualGraph create(String theName, Properties theOptions, String theMappings) {
        return create(theName, null, theOptions, theMappings);
    }

    ExtendedVirtualGraph create(String theName, String theBaseUri, Properties theOptions, String theMappings);

}
