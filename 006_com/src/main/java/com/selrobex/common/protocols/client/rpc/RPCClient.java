package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.protocols.client.Client;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;

import java.util.concurrent.Future;

/**
 * <p>Basic Protocol Client for performing RPC commands on the server</p>
 *
 */
public interface RPCClient<C extends MessageContext> extends Client {

	/**
	 * <p>Send a Message across the client and create a Future to be set after the operation is complete.</p>
	 *
	 * @param theCmd the command to be executed on the server
	 * @return the future which will be updated after the command has been executed
	 * @throws ClientException throws an exception if error in command or response
	 */
	Future<Message<C, ?>> send(final Message<C, ?> theCmd) throws ClientException;
}
