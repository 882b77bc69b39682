/*
 * Marker interface for replication virtual graph connections; it adds no methods.
 */
package com.selrobex.drasator.pack.virtual.protocols.client;

import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;

public interface ReplicationVirtualGraphAdminConnection extends VirtualGraphAdminConnection {
}
