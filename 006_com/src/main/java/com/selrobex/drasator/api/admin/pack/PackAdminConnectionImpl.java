/*
 * Implements the pack admin operations as RPC calls over the stateful admin client of a wrapped
 * admin connection, and hands every other admin call to that connection. Each method fetches the
 * RPC client and message context from the shared StatefulAdminClient and turns the context into a
 * read context. It then sends one packet, named by a PackPacketType, carrying either no argument
 * or a single string, and returns the reply's payload. Client failures become DrasatorException
 * through SPECClientUtil, and so do stream read failures in sync.
 */
package com.selrobex.drasator.api.admin.pack;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.protocols.RpcContexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

public final class PackAdminConnectionImpl extends DelegatingAdminConnection implements PackAdminConnection {

	/**
	 * Shared by every operation, so all pack calls go through the one client and message context
	 * that the wrapped connection was using when this object was built.
	 */
	private final StatefulAdminClient mStatefulAdminClient;

	public PackAdminConnectionImpl(AdminConnectionImpl theV) {
		super(theV);
		// Captured once here; later calls reuse this client and do not ask the wrapped connection
		// again.
		mStatefulAdminClient = theV.getClient();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getNodes() throws DrasatorException {
		// The cast assumes the stateful client holds a DefaultRPCClient. It runs outside the try
		// block, so a ClassCastException here is not turned into a DrasatorException.
		DefaultRPCClient aClient = (DefaultRPCClient) mStatefulAdminClient.getClient();
		SPECMessageContext aContext = mStatefulAdminClient.getContext();
		try {
			// Info with PrimitiveTypes.None sends no argument, and the reply's payload is read as
			// the list of node names.
			Message<SPECMessageContext, List<String>> aResponse =
				aClient.execute(Message.<SPECMessageContext, List<String>> create(PackPacketType.Info,
				                                                                  PrimitiveTypes.None,
				                                                                  RpcContexts.toReadContext(aContext)));
			return aResponse.getObject();
		}
		catch (ClientException e) {
			// Client failures are converted so callers only ever see DrasatorException.
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<QueryInfo> queryList() throws DrasatorException {
		DefaultRPCClient aClient = (DefaultRPCClient) mStatefulAdminClient.getClient();
		SPECMessageContext aContext = mStatefulAdminClient.getContext();
		try {
			// QueryList takes no argument, and the reply's payload is read as the collection of
			// QueryInfo for running queries.
			Message<SPECMessageContext, Collection<QueryInfo>> aResponse =
				aClient.execute(Message.<SPECMessageContext, Collection<QueryInfo>> create(PackPacketType.QueryList,
				                                                                           PrimitiveTypes.None,
				                                                                           RpcContexts.toReadContext(aContext)));
			return aResponse.getObject();
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public QueryInfo queryGet(String theId) throws DrasatorException {
		DefaultRPCClient aClient = (DefaultRPCClient) mStatefulAdminClient.getClient();
		SPECMessageContext aContext = mStatefulAdminClient.getContext();
		try {
			// QueryGet sends the query id as its only argument, marked as a string by
			// PrimitiveTypes.String.
			Message<SPECMessageContext, QueryInfo> aResponse =
				aClient.execute(Message.<SPECMessageContext, QueryInfo> create(PackPacketType.QueryGet,
				                                                               PrimitiveTypes.String,
				                                                               RpcContexts.toReadContext(aContext),
				                                                               theId));
			return aResponse.getObject();
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void queryKill(String theId) throws DrasatorException {
		DefaultRPCClient aClient = (DefaultRPCClient) mStatefulAdminClient.getClient();
		SPECMessageContext aContext = mStatefulAdminClient.getContext();
		try {
			// The reply is not read. Success shows only in that no ClientException is thrown.
			aClient.execute(Message.<SPECMessageContext, QueryInfo> create(PackPacketType.QueryKill,
			                                                               PrimitiveTypes.String,
			                                                               RpcContexts.toReadContext(aContext),
			                                                               theId));
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Backup sync(String theDb) throws DrasatorException {
		DefaultRPCClient aClient = (DefaultRPCClient) mStatefulAdminClient.getClient();
		SPECMessageContext aContext = mStatefulAdminClient.getContext();
		try {
			// The request is typed on its String argument and then cast, unchecked, so that
			// execute yields a message whose payload is read as an InputStream.
			Message<SPECMessageContext, ?> aRequest = Message.<SPECMessageContext, String> create(PackPacketType.Sync,
			                                                                                                      PrimitiveTypes.String,
			                                                                                                      RpcContexts.toReadContext(aContext),
			                                                                                                      theDb);

			Message<SPECMessageContext, InputStream> aResponse = aClient.execute((Message<SPECMessageContext, InputStream>) aRequest);

			// Backups.fromStream builds the Backup from the streamed reply. Its IOException is
			// caught below and mapped to DrasatorException.
			return Backups.fromStream(aResponse.getObject());
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
		catch (IOException e) {
			// Errors while reading the backup stream are mapped to DrasatorException, just like
			// transport errors.
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
}
