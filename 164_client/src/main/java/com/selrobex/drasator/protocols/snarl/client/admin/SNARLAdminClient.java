package com.selrobex.drasator.protocols.snarl.client.admin;

import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.client.admin.AdminClient;

/**
 * Marker interface for the SNARL admin client type
 * 
 */
public interface SNARLAdminClient extends AdminClient<SPECConnectionContext> {
}
