/*
 * Extends the SNARL client with transaction begin and prepare calls.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;

import java.util.UUID;

/**
 * @see com.selrobex.drasator.protocols.snarl.pack.client.DelegatingPackSNARLClientImpl
 *
 */
public interface PackSNARLClient extends SNARLClient {

	/**
	 * Starts the transaction identified by theTxId; in DelegatingPackSNARLClientImpl it returns
	 * the context from the server's reply.
	 */
	SPECMessageContext begin(SPECMessageContext theContext, UUID theTxId) throws ClientException;

	/**
	 * Returns nothing, so a failure shows only as ClientException.
	 */
	void prepare(SPECMessageContext theContext) throws ClientException;
}
