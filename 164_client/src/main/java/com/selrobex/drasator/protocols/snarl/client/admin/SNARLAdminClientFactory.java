package com.selrobex.drasator.protocols.snarl.client.admin;

import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.client.admin.AdminClientFactory;

/**
 * Factory for the AdminClient
 * 
 */
public interface SNARLAdminClientFactory extends AdminClientFactory<SPECConnectionContext, SNARLAdminClient> {
}
