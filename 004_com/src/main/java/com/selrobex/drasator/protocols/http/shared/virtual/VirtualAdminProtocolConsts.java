package com.selrobex.drasator.protocols.http.shared.virtual;

import com.selrobex.drasator.protocols.http.HTTPAdminProtocolConsts;

/**
 * Constants for the virtual graph admin protocol.
 */
public interface VirtualAdminProtocolConsts extends HTTPAdminProtocolConsts {
    /**
     * URL segment for each of the Virtual Graph admin endpoints.
     */
    public static final String VIRTUAL = "virtual_graphs";
    /**
     * Names of the individual virtual graph endpoints, used as URL segments together with VIRTUAL.
     */
    public static final String LIST    = "list";
    public static final String INFO    = "info";
    public static final String MAPPINGS = "mappings";
    public static final String MAPPINGS_STRING = "mappingsString";
    public static final String AVAILABLE = "available";

}
