/*
 * Provides a virtual graph admin connection whose client sends every read and write request with a
 * message context converted by `RpcContexts2.toPackContext`. The connection builds that client
 * around the SNARL admin client taken from the stateful admin client. Only the context conversion
 * is overridden; all other client behaviour comes from `SNARLVirtualGraphAdminClientImpl`.
 */
package com.selrobex.drasator.pack.virtual.protocols.client;

import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLVirtualGraphAdminClientImpl;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.protocols.snarl.pack.RpcContexts2;
import com.selrobex.drasator.protocols.virtual.AbstractVirtualGraphAdminConnection;
import com.selrobex.drasator.protocols.virtual.VirtualGraphAdminClient;

public final class SnarlReplicationConnection extends AbstractVirtualGraphAdminConnection implements ReplicationVirtualGraphAdminConnection {
	protected SnarlReplicationConnection(AdminConnectionImpl theConnection) {
		super(theConnection);
	}

	@Override
	public VirtualGraphAdminClient createVirtualGraphAdminClient(StatefulAdminClient theClient) {
		// The cast through `Object` allows any client object to reach the `SNARLAdminClient` cast,
		// which throws `ClassCastException` at run time if the wrapped client is of another type.
		return new ReplicationClient((SNARLAdminClient) (Object) theClient.getClient());
	}

	private static class ReplicationClient extends SNARLVirtualGraphAdminClientImpl {

		public ReplicationClient(SNARLAdminClient theDelegate) {
			super(theDelegate);
		}

		@Override
		public SPECMessageContext toWriteContext(SPECMessageContext theContext) {
			return RpcContexts2.toPackContext(theContext);
		}

		@Override
		public SPECMessageContext toReadContext(SPECMessageContext theContext) {
			// Reads use the same conversion as writes, so both kinds of request carry the same
			// converted context.
			return RpcContexts2.toPackContext(theContext);
		}
	}
}
