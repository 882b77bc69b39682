/*
 * Sends pack administration requests over the RPC client taken from a wrapped admin connection,
 * while the superclass forwards every other admin call to that wrapped connection. Each method
 * follows one pattern: it reads the client and its context from the stateful client, builds a
 * message from a packet type, an argument type, the context and an optional argument, executes it,
 * and returns the response object or nothing. Client failures, and in syncFull also read failures,
 * are turned into DrasatorException by SPECClientUtil.
 */
package com.selrobex.drasator.api.admin.pack;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Implements a pack administrative connection for interacting with the pack server
 *
 */
public final class PackAdminConnectionImpl extends DelegatingAdminConnection implements PackAdminConnection {
	
	/**
	 * Set once in the constructor; every method fetches the RPC client and context from it anew on
	 * each call.
	 */
	private final StatefulAdminClient mStatefulAdminClient;

	/**
	 * Creates a new connection which will delegate to the <code>theV</code> for non cluster operations
	 *
	 * @param theV the base delegate
	 */
	public PackAdminConnectionImpl(final AdminConnectionImpl theV) {
		super(theV);
		// Pack requests reuse the client obtained from the delegate rather than opening a
		// connection of their own.
		mStatefulAdminClient = theV.getClient();
	}

	@Override
	public List<String> getNodes() {
		// Casting through Object lets the compiler accept a conversion it would otherwise reject
		// as inconvertible; the generic parameter is not checked at runtime, so a mismatch would
		// surface only when the result is used.
		DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) (Object) mStatefulAdminClient.getClient();
		final SPECMessageContext aContext = (SPECMessageContext) mStatefulAdminClient.getContext();
		try {
			// Info is passed as both packet type and argument type, and no argument value is
			// supplied; the response object is taken as a list of strings.
			Message<SPECMessageContext, List<String>> aResponse = aClient.execute(Message.create(PackPacketType.Info, PackPacketType.Info, aContext));
			return aResponse.getObject();
		}
		catch (ClientException theE) {
			// This method declares no throws clause, so DrasatorException must be unchecked.
			// Callers never see ClientException directly.
			throw SPECClientUtil.toDrasatorException(theE);
		}
	}

	@Override
	public Collection<QueryInfo> queryList() {
		DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) (Object) mStatefulAdminClient.getClient();
		final SPECMessageContext aContext = (SPECMessageContext) mStatefulAdminClient.getContext();
		try {
			// PrimitiveTypes.None marks a request that carries no argument.
			Message<SPECMessageContext, Collection<QueryInfo>> aResponse = aClient.execute(Message.create(PackPacketType.QueryList, PrimitiveTypes.None, aContext));
			return aResponse.getObject();
		}
		catch (ClientException theE) {
			throw SPECClientUtil.toDrasatorException(theE);
		}
	}
	
	@Override
	public QueryInfo queryGet(String theId) {
		DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) (Object) mStatefulAdminClient.getClient();
		final SPECMessageContext aContext = (SPECMessageContext) mStatefulAdminClient.getContext();
		try {
			// The query id travels as a single string argument; the response object is returned
			// unchanged.
			Message<SPECMessageContext, QueryInfo> aResponse = aClient.execute(Message.create(PackPacketType.QueryGet, PrimitiveTypes.String, aContext, theId));
			return aResponse.getObject();
		}
		catch (ClientException theE) {
			throw SPECClientUtil.toDrasatorException(theE);
		}
	}
	
	@Override
	public void queryKill(String theId) {
		DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) (Object) mStatefulAdminClient.getClient();
		final SPECMessageContext aContext = (SPECMessageContext) mStatefulAdminClient.getContext();
		try {
			// The response is discarded, so the only observable outcome is whether a
			// ClientException is thrown.
			aClient.execute(Message.create(PackPacketType.QueryKill, PrimitiveTypes.String, aContext, theId));
		}
		catch (ClientException theE) {
			throw SPECClientUtil.toDrasatorException(theE);
		}
	}

	@Override
	public Backup syncFull(final String theDb) {
		DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) (Object) mStatefulAdminClient.getClient();
		final SPECMessageContext aContext = (SPECMessageContext) mStatefulAdminClient.getContext();
		try {
			Message<SPECMessageContext, ?> aRequest = Message.create(PackPacketType.SyncFull, PrimitiveTypes.String, aContext, theDb);
			Message<SPECMessageContext, InputStream> aResponse = aClient.execute(aRequest);
			// The response stream is parsed into a Backup here, so an IOException can occur while
			// it is read; the catch below converts it the same way as a ClientException.
			return Backups.fromStream2(aResponse.getObject());
		}
		catch (ClientException | IOException theE) {
			throw SPECClientUtil.toDrasatorException(theE);
		}
	}

	@Override
	public InputStream sync(final String theDb, final String theTxId) {
		DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) (Object) mStatefulAdminClient.getClient();
		final SPECMessageContext aContext = (SPECMessageContext) mStatefulAdminClient.getContext();
		try {
			// Both values are packed into one string argument joined by a colon, so db "sales" and
			// tx id "42" are sent as "sales:42".
			Message<SPECMessageContext, ?> aRequest = Message.create(PackPacketType.Sync, PrimitiveTypes.String, aContext, theDb + ":" + theTxId);
			Message<SPECMessageContext, InputStream> aResponse = aClient.execute(aRequest);
			// The stream is handed back without being read or closed here, so the caller consumes
			// it.
			return aResponse.getObject();
		}
		catch (ClientException theE) {
			throw SPECClientUtil.toDrasatorException(theE);
		}
	}
	
	@Override
	public Metadata syncDbOptions(String theDb) {
		DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) (Object) mStatefulAdminClient.getClient();
		final SPECMessageContext aContext = (SPECMessageContext) mStatefulAdminClient.getContext();
		try {
			// The database name is the single string argument, and the returned object is cast to
			// Metadata through the generic response type.
			Message<SPECMessageContext, Metadata> aResponse = aClient.execute(Message.create(PackPacketType.SyncDbOptions, PrimitiveTypes.String, aContext, theDb));
			return aResponse.getObject();
		}
		catch (ClientException theE) {
			throw SPECClientUtil.toDrasatorException(theE);
		}
	}

	@Override
	public void hardOffline(String theDb) {
		DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) (Object) mStatefulAdminClient.getClient();
		final SPECMessageContext aContext = (SPECMessageContext) mStatefulAdminClient.getContext();
		try {
			// As in queryKill, nothing is returned; success means only that execute did not throw.
			aClient.execute(Message.create(PackPacketType.HardOffline, PrimitiveTypes.String, aContext, theDb));
		}
		catch (ClientException theE) {
			throw SPECClientUtil.toDrasatorException(theE);
		}
	}

    @Override
    public void updateAdminTx(final UUID theUUID) {

        // Rejects null before any client work is done, throwing NullPointerException with this
        // message instead of a converted DrasatorException.
        Preconditions.checkNotNull(theUUID, "UUID can't be null");

        DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) (Object) mStatefulAdminClient.getClient();
        final SPECMessageContext aContext = (SPECMessageContext) mStatefulAdminClient.getContext();
        try {
            // The UUID is sent as its standard hyphenated string form, because the request
            // argument type is a string.
            aClient.execute(Message.create(PackPacketType.UpdateAdminTx, PrimitiveTypes.String, aContext, theUUID.toString()));
        }
        catch (ClientException theE) {
            throw SPECClientUtil.toDrasatorException(theE);
        }
    }
}
