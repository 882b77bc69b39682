package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;

/**
 * <p>{@link com.selrobex.common.protocols.client.RPCClient} interface describing administration
 * operations in the protocol {@link com.selrobex.drasator.protocols.SPECProtocol}.</p>
 */
public interface PackAdminClient extends SNARLAdminClient {
}
