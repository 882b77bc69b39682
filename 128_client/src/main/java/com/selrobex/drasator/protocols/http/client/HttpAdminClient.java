package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.protocols.client.admin.AdminClient;

import org.apache.http.protocol.HttpContext;

/**
 * Account for the specific HttpContext-based client.
 *
 */
public interface HttpAdminClient extends AdminClient<HttpContext> {
}
