/*
 * Cluster admin client that sends the node-list and shutdown-all requests as pack packets through
 * the wrapped SNARL admin client and forwards file transfer to it. All other admin calls go
 * through DelegatingAdminClient.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.admin.DelegatingAdminClient;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.google.common.base.Throwables;

import java.nio.file.Path;
import java.util.List;

public final class SNARLClusterAdminClientImpl extends DelegatingAdminClient<SPECMessageContext> implements SNARLClusterAdminClient {

	/**
	 * The same object that is passed to super, kept here typed as SNARLAdminClient for transfer
	 * and the casts below.
	 */
	final SNARLAdminClient mDelegate;

	public SNARLClusterAdminClientImpl(final SNARLAdminClient theDelegate) {
		super(theDelegate);

		mDelegate = theDelegate;
	}

	@Override
	public List<String> getNodes(SPECMessageContext theContext) throws ClientException {
		// The delegate must also be a DefaultRPCClient, otherwise this cast throws
		// ClassCastException.
		DefaultRPCClient aClient = (DefaultRPCClient) mDelegate;

		// Any exception from execute propagates unwrapped, because this method has no catch,
		// unlike shutdownAll.
		Message<SPECMessageContext, List<String>> aResponse = aClient.execute(Message.create(PackPacketType.Info, PackPacketType.Info, theContext));

		return aResponse.getObject();
	}

	@Override
	public void shutdownAll(SPECMessageContext theContext) throws ClientException {
		DefaultRPCClient aClient = (DefaultRPCClient) mDelegate;

		try {
			aClient.execute(Message.create(PackPacketType.ShutdownAll, PrimitiveTypes.None, theContext));
		}
		catch (Exception e) {
			// Only a ClientException is rethrown unchanged. A RuntimeException is wrapped as well,
			// unlike in prepare of DelegatingPackSNARLClientImpl.
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Path transfer(final SPECMessageContext theContext, final Path theFileToTransfer) throws ClientException {
		return mDelegate.transfer(theContext, theFileToTransfer);
	}
}
