package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.virtual.VirtualGraphAdminClient;

/**
 * Client for administering Virtual Graphs over HTTP
 */
public interface HttpVirtualGraphAdminClient extends VirtualGraphAdminClient<SPECMessageContext> {
}
