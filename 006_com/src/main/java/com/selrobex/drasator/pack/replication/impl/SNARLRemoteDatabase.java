/*
 * Drives one database on a remote peer as a participant in a replicated transaction. begin opens a
 * new SNARL client for a transaction id and stores it in a map. replicate, prepare, commit and
 * rollback look that client up by id, then send a copy of the shared message context rebuilt with
 * the id. begin must come first: before it runs, mContext is null and the map has no client for
 * the id. sync uses a short-lived admin connection instead, and client errors are wrapped in
 * DrasatorException through mapException.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.admin.pack.PackAdminConnection;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.security.Crypto;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.selrobex.drasator.protocols.snarl.pack.client.PackSNARLClient;
import com.selrobex.drasator.protocols.snarl.pack.client.PackSNARLClientImpl;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SNARLRemoteDatabase implements RemoteDatabase {
	private static final Logger LOGGER = LoggerFactory.getLogger(SNARLRemoteDatabase.class);
	private final String mId;
	private final String mDb;
	private final String mServerUrl;
	private final Pack mPack;
	/**
	 * Set by newClient and then replaced by the context that begin returns. It is shared by all
	 * transactions on this handle; each request swaps in only its own transaction id.
	 */
	private SPECMessageContext mContext;
	/**
	 * Keyed by transaction id. Entries stay after commit or rollback; only close() closes and
	 * removes them.
	 */
	private final Map<UUID,PackSNARLClient> mClients = Maps.newHashMap();
	
	public SNARLRemoteDatabase(final Pack thePack, final String theId, final String theUrl, final String theDb) {
		mPack = thePack;
		mServerUrl = theUrl;
		mDb = theDb;
		mId = theId;
	}

	private PackSNARLClient getClient(UUID theTxId) {
		PackSNARLClient aClient = mClients.get(theTxId);
		// An id that begin never stored makes this throw NullPointerException with the id in the
		// message.
		Preconditions.checkNotNull(aClient, "Unknown transaction id: "+theTxId);
		return aClient;
	}

	private PackSNARLClient newClient(String theDb, String theServerUrl) throws DrasatorException {
		String aSelfId = mPack.getClusterState().getParticipantID();
		SNARLConnection aConn = ConnectionConfiguration.to(theDb)
			.server(theServerUrl)
    	    .credentials(aSelfId, Crypto.sign(aSelfId, mPack.getSecretKey().getBytes()))
    	    .connect().as(SNARLConnection.class);
		// This side effect gives begin the context it passes to the new client.
		mContext = aConn.getContext();
		return new PackSNARLClientImpl(aConn.getClient());
	}
	
	private PackAdminConnection newAdminClient(String theServerUrl) throws DrasatorException {
		String aSelfId = mPack.getClusterState().getParticipantID();		
		return AdminConnectionConfiguration.toServer(theServerUrl).credentials(
				aSelfId, 
				Crypto.sign(aSelfId, mPack.getSecretKey().getBytes()))
			.connect().as(PackAdminConnection.class);
	}
	
	@Override
	public String getName() {
		return mDb;
	}
	
	@Override
	public String getNode() {
		return mId;
	}

	@SuppressWarnings("incomplete-switch")
    @Override
	public void replicate(final UUID theTxId, final TransactionData theData) throws DrasatorException {
		LOGGER.debug("remote replicate transaction - {}", mId);
		// Builds a copy, so the shared mContext keeps its previous transaction id.
		final SPECMessageContext aContext = mContext.toBuilder().tx(theTxId).build();

		@SuppressWarnings("unchecked")
        Change<IndexChange, StatementSource> aData = (Change<IndexChange, StatementSource>) theData.getData();
		try {
			// Change types with no case here send nothing to the peer.
			switch(aData.getChangeType()) {			
				case Add:
					getClient(theTxId).add(aContext, aData.getChange()); break;
				case Remove:
					getClient(theTxId).remove(aContext, aData.getChange()); break;
				case ClearAll:
					getClient(theTxId).removeAll(aContext); break;
				case ClearContext:
					// Clearing a context uses only the context carried by the change's statement
					// source.
					getClient(theTxId).removeContext(aContext, aData.getChange().getContext());  
						break;
			}
		} catch (ClientException e) {
			throw mapException(e);
		}
	}

	@Override
	public void begin(final UUID theTxId) throws DrasatorException {
		LOGGER.debug("remote begin transaction - {}", mId);
		PackSNARLClient aClient = null;
		try {
		    // Each transaction gets its own connection and client.
		    aClient = newClient(mDb, mServerUrl);
			mContext = aClient.begin(mContext, theTxId);
			// The peer must echo the same id. A mismatch throws IllegalStateException before the
			// client is stored, so the catch below closes it and no map entry is left.
			Preconditions.checkState(theTxId.equals(mContext.getTx()),  "Transaction id mismatch between nodes: %s != %s", theTxId, mContext.getTx());
			mClients.put(theTxId, aClient);
		} catch (Exception e) {
		    e.printStackTrace();
		    if (aClient != null) {
		        try {
		            aClient.close();
		        } catch (Exception ce) {
		            // A failed close is only logged, so the original error is the one rethrown.
		            LOGGER.debug("closing client failed - {}", mId);
		        }
		    }
			throw mapException(e);
		}
	}

	@Override
	public void prepare(final UUID theTxId) throws DrasatorException {
		LOGGER.debug("remote prepare transaction - {}", mId);
		try {
			// Sends a copy of the shared context rebuilt with this transaction's id.
			getClient(theTxId).prepare(mContext.toBuilder().tx(theTxId).build());
		} catch (ClientException e) {
			throw mapException(e);
		} 
	}

	@Override
	public void rollback(final UUID theTxId) throws DrasatorException {
		LOGGER.debug("remote rollback transaction - {}", mId);
		// Same rebuild-with-id step as in replicate and prepare.
		SPECMessageContext aContext = mContext.toBuilder().tx(theTxId).build();
		try {
			getClient(theTxId).rollback(aContext);
		} catch (ClientException e) {
			throw mapException(e);
		} 
	}

	@Override
	public void commit(final UUID theTxId) throws DrasatorException {
		LOGGER.debug("remote commit transaction - {}", mId);
		SPECMessageContext aContext = mContext.toBuilder().tx(theTxId).build();
		try {
			getClient(theTxId).commit(aContext);
		} catch (ClientException e) {
			throw mapException(e);
		} 
	}

	@Override
	public Backup sync() throws DrasatorException {
		PackAdminConnection aClient = null;
		try {
			// A new admin connection is opened for each sync; the finally block closes it even
			// when sync throws.
			aClient = newAdminClient(mServerUrl);
			return aClient.sync(mDb);
		} catch (Exception e) {
		    e.printStackTrace();
			throw mapException(e);
		} finally {
			if (aClient != null)
				aClient.close();
		}
	}
	
	@Override
	public void close() throws Throwable {
		// Closes the client for every transaction, whatever state it reached. If one close throws,
		// the loop stops and clear() is never reached.
		for (PackSNARLClient aClient : mClients.values()) {
			aClient.close();
		}
		mClients.clear();
	}
	
	/**
	 * Always throws; the DrasatorException return type lets callers write "throw mapException(e)"
	 * so the compiler sees every path end.
	 */
	private DrasatorException mapException(Exception theException) throws DrasatorException {
		throw new DrasatorException(theException);
	}

	@Override
	public String toString() {
		return "RemoteDatabase("+mId+", "+mDb+")";
	}
}
