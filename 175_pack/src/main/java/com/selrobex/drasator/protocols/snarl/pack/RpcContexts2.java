/*
 * Supplies one static helper that rebuilds a message context with its request type set to 80.
 */
package com.selrobex.drasator.protocols.snarl.pack;

import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.drasator.protocols.SPECMessageContext;

public final class RpcContexts2 {

	/**
	 * Throws so that even reflective construction fails.
	 */
	private RpcContexts2() {
		super();
		throw new AssertionError(); // Cannot instantiate this
	}

	/**
	 * A null context throws NullPointerException.
	 */
	public static SPECMessageContext toPackContext(SPECMessageContext theContext) {
		return theContext.toBuilder()
						 .set(RPCConsts.REQUEST_TYPE, (byte) 80)
						 .build();
	}
}
