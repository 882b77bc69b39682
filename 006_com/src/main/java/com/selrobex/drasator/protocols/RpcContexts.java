package com.selrobex.drasator.protocols;

import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.RPCConsts;

/**
 * Holds static helpers only. The constructor throws, so even reflective instantiation fails.
 */
public final class RpcContexts {
	
	private RpcContexts() {
		throw new AssertionError();
	}

	/**
	 * Return a new context with exactly the same values except the {@link RPCConsts#IS_WRITE_OPTION}
	 * option is {@code true}.
	 * 
	 * @param theContext the context to convert
	 * @return the result context
	 */
	public static <T extends MessageContext> T toWriteContext(final T theContext) {	
		// The unchecked cast holds only if the context's builder builds the same concrete type, as
		// SPECBuilder does for SPECMessageContext. Otherwise the caller gets a ClassCastException
		// on assignment.
		return (T) theContext.toBuilder().set(RPCConsts.IS_WRITE_OPTION, true).build();
	}

	/**
	 * Return a new context with exactly the same values except the {@link RPCConsts#IS_WRITE_OPTION}
	 * option is {@code false}.
	 * 
	 * @param theContext the context to convert
	 * @return the result context
	 */
	public static <T extends MessageContext> T toReadContext(final T theContext) {

		return (T) theContext.toBuilder().set(RPCConsts.IS_WRITE_OPTION, false).build();
	}

}
