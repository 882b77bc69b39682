/*
 * Combines the virtual graph admin operations, bound to SPEC message contexts, with the SNARL
 * admin client in a single interface.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.protocols.virtual.VirtualGraphAdminClient;

public interface SNARLVirtualGraphAdminClient extends VirtualGraphAdminClient<SPECMessageContext>, SNARLAdminClient {
}
