/*
 * Provides cluster administration by wrapping a SNARL admin client. transfer and both context
 * conversions forward straight to the wrapped client. getNodes instead sends its own Info request
 * through that client, which it treats as a DefaultRPCClient.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.admin.DelegatingAdminClient;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.selrobex.drasator.protocols.snarl.pack.RpcContexts2;

import java.nio.file.Path;
import java.util.List;

public final class SNARLClusterAdminClientImpl extends DelegatingAdminClient<SPECMessageContext> implements SNARLClusterAdminClient {

    /**
     * A typed reference to the same object handed to super, kept so the methods below can reach
     * SNARLAdminClient and DefaultRPCClient operations.
     */
    final SNARLAdminClient mDelegate;

    public SNARLClusterAdminClientImpl(final SNARLAdminClient theDelegate) {
        super(theDelegate);

        this.mDelegate = theDelegate;
    }

    @Override
    public List<String> getNodes(final SPECMessageContext theContext) throws ClientException {
        // A delegate that is not a DefaultRPCClient makes this cast throw ClassCastException.
        final DefaultRPCClient aClient = (DefaultRPCClient) mDelegate;

        final Message<SPECMessageContext, List<String>> aResponse =
            aClient.execute(Message.create(PackPacketType.Info, PackPacketType.Info, RpcContexts2.toPackContext(theContext)));

        // The node names are the body of the Info reply.
        return aResponse.getObject();
    }

    @Override
    public Path transfer(SPECMessageContext theContext, Path theFileToTransfer) throws ClientException {
        return mDelegate.transfer(theContext, theFileToTransfer);
    }

    @Override
    public SPECMessageContext toWriteContext(SPECMessageContext theContext) {
        return mDelegate.toWriteContext(theContext);
    }

    @Override
    public SPECMessageContext toReadContext(SPECMessageContext theContext) {
        return mDelegate.toReadContext(theContext);
    }
}
