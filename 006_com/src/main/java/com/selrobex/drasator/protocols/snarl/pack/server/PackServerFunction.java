/*
 * Serves Pack requests on the server. Every request is authenticated first, and every path ends
 * with logout. Message types below 1002 go through handleDbCommand, which opens a database
 * connection, runs a begin or prepare on it and then closes it. Higher types read cluster state,
 * stream a database backup, or list, get and kill queries through the replicated query manager.
 * Replies are written to the request's channel under the request id, and transaction begin also
 * adds the transaction id to the reply context.
 */
package com.selrobex.drasator.protocols.snarl.pack.server;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.pack.replication.ReplicatedKernelImpl;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.admin.AdminDatatype;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Server-side implementation of the pack protocol.  Decodes the request, delegates to the {@link Kernel}, and returns the response.
 */
final class PackServerFunction extends KernelServerFunction implements ServerFunction<SPECMessageContext> {

	/**
	 * Replication pack whose enabled flag and cluster state are reported by info.
	 */
	private final Pack mPack;

	@Inject
	PackServerFunction(final Provider<Kernel> theKernel, final Pack thePack) {
		super(theKernel);

		mPack = thePack;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Range<Integer> getMessageRange() {
		return PackPacketType.VALUE_RANGE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canHandle(final MessageType theType) {
		return PackPacketType.contains(theType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {

		// Authentication is checked before dispatch. Each branch below ends in logout, through
		// closeAndLogout for database commands or the finally block otherwise.
		assertAuthenticated();

		// message types below 1002 operate on a database connection
		if (thePacket.getMessageType().value() < 1002) {
			handleDbCommand(thePacket, theChannel);
		}
		else {
			try {
				// Values with no case here, 1004 for one, send no reply but still reach logout.
				switch (thePacket.getMessageType().value()) {
				
				case 1002:
					info(thePacket, theChannel);
					break;
				case 1003:
					syncDb(thePacket, theChannel);
					break;
				case 1005:
					queryList(thePacket, theChannel);
					break;
				case 1006:
					queryGet(thePacket, theChannel);
					break;
				case 1007:
					queryKill(thePacket, theChannel);
					break;
					
				}
			}
			finally {
				logout();
			}
		}
	}
	
	/**
	 * Lists the coordinator first, then the local participant if it differs from the coordinator,
	 * then every other participant except the coordinator. For example, coordinator "a", local "b"
	 * and participants [a, c] give ["a (Available)", "b (Available)", "c (Unavailable)"] when only
	 * c is disabled.
	 */
	private void info(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		
		// The exception propagates, but handleMessage still logs out in its finally block.
		if (!mPack.isEnabled()) {
			throw new IllegalStateException("Pack is not enabled");
		}
		
		ClusterState aCluster = mPack.getClusterState();
		
		List<String> aResult = Lists.newArrayList();
		
		String aCoordinator = aCluster.getCoordinator().id();
		
		// A null coordinator id adds no coordinator entry, and Objects.equal in the loop below
		// accepts that null.
		if (aCoordinator != null) {
			aResult.add(getNodeInfo(aCoordinator, aCluster));
		}
		
		if (aCluster.getParticipantID() != null && !aCluster.getParticipantID().equals(aCoordinator)) {
			aResult.add(getNodeInfo(aCluster.getParticipantID(), aCluster));
		}
		
		for (ClusterNode aNode : aCluster.getParticipants()) {
			if (!Objects.equal(aCoordinator, aNode.id())) {
				aResult.add(getNodeInfo(aNode.id(), aCluster));
			}
		}
		
		theChannel.writeAndFlush(Message.create(thePacket.getId(), 
				                                PrimitiveTypes.ListStrings,
				                                PrimitiveTypes.ListStrings,
				                                thePacket.getContext(),
				                                aResult));


	}
	
	private String getNodeInfo(final String theParticipantID, final ClusterState theClusterState) throws Exception {
		String isAvailable = theClusterState.isParticipantEnabled(theParticipantID) ? "Available" : "Unavailable";

		return theParticipantID + " (" + isAvailable + ")";
	}

	/**
	 * getConnection may throw before assigning, so the connection can still be null when the
	 * finally block runs.
	 */
	public void handleDbCommand(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {

		DatabaseConnection aDbConn = null;

		try {
			aDbConn = getConnection(thePacket.getContext(), false);

			switch (thePacket.getMessageType().value()) {
				case 1000:
					beginTx(thePacket, aDbConn, theChannel);
					break;
				case 1001:
					prepareTx(thePacket, aDbConn, theChannel);
					break;
				case 1003:
					prepareTx(thePacket, aDbConn, theChannel);
					break;
			}
		}
		finally {
			closeAndLogout(aDbConn);
		}
	}

	@Override
	protected void closeAndLogout(final DatabaseConnection theConn) throws DatabaseException, DatabaseConsistencyException {

		// Logout sits in a finally block, so the session ends even if close throws.
		try {
			if (theConn != null) {
				theConn.close();
			}
		}
		finally {
			logout();
		}
	}

	/**
	 * The payload must be the transaction UUID. The ack's context gets that id added, so the
	 * client learns which transaction the connection began.
	 */
	private void beginTx(final Message<SPECMessageContext, ?> theCmd, DatabaseConnection theDbConn, Channel theChannel) throws Exception {

		UUID aTxId = (UUID) theCmd.getObject();

		theDbConn.begin(aTxId);

		SPECMessageContext aCxt = theCmd.getContext().toBuilder().tx(aTxId).build();

		sendAck(theCmd.getId(), theChannel, aCxt, PrimitiveTypes.None);
	}

	/**
	 * The ack is sent only after prepare returns normally; any failure propagates to the caller
	 * without a reply.
	 */
	private void prepareTx(final Message<SPECMessageContext, ?> theCmd, final DatabaseConnection theDbConn,
	                       final Channel theChannel) throws Exception {

		try {
			theDbConn.prepare();

			sendAck(theCmd.getId(), theChannel, theCmd.getContext(), PrimitiveTypes.None);
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Writes a backup of the named database into a fresh temp directory and streams it back as a
	 * Backup message. The directory is deleted when the channel write completes, whether it
	 * succeeds or fails.
	 */
	private void syncDb(final Message<SPECMessageContext, ?> theCmd, final Channel theChannel) throws Exception {
		
		final File aBackupDir = Files.createTempDir();
		// The flag means the write was handed to the channel. After that only the listener may
		// delete the directory, because deleting it in the finally block would remove files the
		// stream may still be reading.
		boolean aWritten = false;
		
		try {
			
			String aDb = (String) theCmd.getObject();
						
			Backup.BackupSink aSink = Backups.toDirectory(aBackupDir);
			
			// mKernel is the kernel provider passed to the superclass constructor.
			Backup aBackup = mKernel.get().backup(aDb, aSink);

			theChannel.writeAndFlush(Message.create(theCmd.getId(), 
			                                        PackPacketType.Backup, 
				                                    PrimitiveTypes.Binary,
				                                    theCmd.getContext(),
				                                    Backups.toStream(aBackup))).addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(final ChannelFuture theFuture) {
					FileUtils.deleteQuietly(aBackupDir);
				}
			});
			aWritten = true;
			

		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			if (!aWritten) {
				FileUtils.deleteQuietly(aBackupDir);
			}
		}


		
	}
	
	private void queryList(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {

		// The query manager must be the replicated implementation for this cast to succeed. The
		// reply uses the admin packet and datatype constants, not Pack ones.
		Collection<QueryInfo> aResult = ((ReplicatedKernelImpl.ReplicatableQueryManager) getQueryManager()).getAllQueries(false);

		theChannel.writeAndFlush(com.selrobex.common.protocols.rpc.Message.create(thePacket.getId(), 
				                                                                             AdminPacketType.QueryList,
				                                AdminDatatype.QueryInfoList,
				                                thePacket.getContext(),
				                                aResult));

	}

	private void queryGet(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {

		String aQueryID = (String) thePacket.getObject();

		QueryInfo aResult = ((ReplicatedKernelImpl.ReplicatableQueryManager) getQueryManager()).getQuery(aQueryID, false);

		theChannel.writeAndFlush(com.selrobex.common.protocols.rpc.Message.create(thePacket.getId(), 
				                                AdminPacketType.QueryGet,
				        AdminDatatype.QueryInfo,
				                                thePacket.getContext(),
				                                aResult));

	}

	private void queryKill(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {

		String aQueryID = (String) thePacket.getObject();

		getQueryManager().killQuery(aQueryID);

		// The ack echoes the request's message type.
		sendAck(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType());
	}
}
