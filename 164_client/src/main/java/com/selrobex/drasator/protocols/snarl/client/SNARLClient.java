package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.client.SPECClient;

/**
 * <p>Client for the SNARL protocol.</p>
 *
 */
public interface SNARLClient extends SPECClient<SPECConnectionContext> {

	/**
	 * Returns true if this is an embedded or local client
	 * 
	 * @return {@code true} if the connection is local
	 */
	boolean isEmbeddedClient();

}
