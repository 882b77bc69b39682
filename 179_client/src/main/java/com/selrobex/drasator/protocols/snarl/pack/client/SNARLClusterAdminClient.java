/*
 * Combines the cluster admin operations with the SNARL admin client, both keyed by
 * SPECMessageContext.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.protocols.spec.client.pack.ClusterAdminClient;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;

public interface SNARLClusterAdminClient extends ClusterAdminClient<SPECMessageContext>, SNARLAdminClient {
}
