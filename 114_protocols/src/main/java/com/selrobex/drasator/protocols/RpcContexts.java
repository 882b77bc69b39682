package com.selrobex.drasator.protocols;

import com.selrobex.common.protocols.rpc.RPCConsts;

/**
 * <p>Provides methods to manipulate RPC contexts</p>
 */
public final class RpcContexts {

    /**
     * Constructor
     */
    private RpcContexts() {
        // Throws even when called through reflection, since the class only holds static methods.
        throw new AssertionError();
    }

    /**
     * Return a new context based on the given context, but with its request type set to write ('W').
     *
     * @param theContext    the context to convert
     * @return              A new context being a write context
     *
     */
    public static SPECMessageContext toWriteContext(SPECMessageContext theContext) {
        // 87 is the ASCII code of 'W', stored as a byte rather than a char under REQUEST_TYPE.
        return theContext.toBuilder().set(RPCConsts.REQUEST_TYPE, (byte) 87).build();
    }

    /**
     * Return a new context based on the given context, but with its request type set to read ('R').
     *
     * @param theContext    the context to convert
     * @return              A new context being a read context
     *
     */
    public static SPECMessageContext toReadContext(SPECMessageContext theContext) {
        // 82 is the ASCII code of 'R', the read counterpart of toWriteContext.
        return theContext.toBuilder().set(RPCConsts.REQUEST_TYPE, (byte) 82).build();
    }
}
