package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.protocols.rpc.MessageType;

/**
 * Refuses the messages a suspended server does not serve.
 */
public interface SuspendedInterceptor {

	/**
	 * Whether a message of the type is refused now.
	 */
	boolean isIntercepted(MessageType theMessageType);

	/**
	 * Throws the exception that tells the sender the message was refused.
	 */
	void throwException() throws Exception;
}
