/*
 * Wraps a local VersioningDb so that tag changes and commit messages are applied on this node and
 * pushed to the other cluster members over their HTTP versioning clients. Everything else goes
 * straight to the local delegate. Each replicated method builds a fresh action from replicate()
 * and runs it with executeAndClose.
 */
package com.selrobex.drasator.pack.versioning;

import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.pack.replication.tx.Replicate;
import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.drasator.protocols.http.client.HttpVersioningClient;
import com.selrobex.drasator.protocols.http.client.HttpVersioningConnection;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.versioning.VersioningDb;
import com.selrobex.drasator.versioning.VersioningTx;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.io.IOException;
import java.util.UUID;

public final class ReplicatedVersioningDb implements VersioningDb {
	/**
	 * Database name, used to open this database's connection on each cluster member.
	 */
	private final String mDb;
	/**
	 * Local store. It does the real work for every method, and is the local half of each
	 * replicated action.
	 */
	private final VersioningDb mDelegate;
	private final ReplicatedKernel mKernel;
	
	@Inject
	ReplicatedVersioningDb(String theDb,
	                       @Decorate VersioningDb theDelegate,
	                       ReplicatedKernel theKernel) {
		mDb = theDb;
		mDelegate = theDelegate;
		mKernel = theKernel;
	}
	
	/**
	 * Assumes every member's versioning connection is HTTP-backed, because the cast to
	 * HttpVersioningConnection fails for any other kind.
	 */
	private HttpVersioningClient getVersioningClient(ClusterMember theMember) {
		VersioningConnection aConn = theMember.getConnection(mDb).as(VersioningConnection.class);
		return ((HttpVersioningConnection) aConn).getClient();
	}
	
	/**
	 * Builds a fresh action builder for each call, using this node's own membership and the short
	 * transaction timeout.
	 */
	private Replicate.ReplicatedActionBuilder<HttpVersioningClient, Object> replicate() {
		ClusterMember aMember = mKernel.getMyMembership();
		// When the current call already arrived as part of a replication, the action runs only
		// locally, so the change is not forwarded again to the members.
		boolean isReplication = PackUtils.isReplication();
		return Replicate.from(aMember) //
						.endpoint(this::getVersioningClient) //
						.localOnly(isReplication) //
						.build() //
						.action() //
						.timeout(ClusterOptions.TX_SHORT_TIMEOUT);
	}
	
	@Override
	public void createTag(IRI theVersion, Literal theTag) throws DrasatorException {
		// Applies the tag to the local delegate and to each reached member. Members receive only
		// the tag's label text, so any datatype or language on the Literal is not sent.
		replicate() //
				.name("createTag") //
				.local(() -> mDelegate.createTag(theVersion, theTag)) //
				.remote(client -> client.createTag(theVersion, theTag.label())) //
				.build().executeAndClose();
	}
	
	@Override
	public void deleteTag(Literal theTag) throws DrasatorException {
		// Deletion is replicated the same way as creation, by tag label.
		replicate() //
				.name("deleteTag") //
				.local(() -> mDelegate.deleteTag(theTag)) //
				.remote(client -> client.deleteTag(theTag.label())) //
				.build().executeAndClose();
	}
	
	@Override
	public void setCommitMessage(UUID theTxId, String theMessage) throws DrasatorException {
		// The action name differs from the method name.
		replicate() //
				.name("commitMessage") //
				.local(() -> mDelegate.setCommitMessage(theTxId, theMessage)) //
				.remote(client -> client.setCommitMessage(theTxId, theMessage)) //
				.build().executeAndClose();
	}
	
	/**
	 * The following methods are not replicated: queries, reverts, transactions, backups and
	 * closing act only on the local delegate.
	 */
	@Override
	public QueryFactory getQueryFactory() throws DrasatorException {
		return mDelegate.getQueryFactory();
	}
	
	@Override
	public void revert(DatabaseConnection theDbConn, IRI theFromVersion, IRI theToVersion)
	    throws DrasatorException {
		mDelegate.revert(theDbConn, theFromVersion, theToVersion);
	}
	
	@Override
	public VersioningTx beginTx(UUID theTxId, IndexConnection theDbConnection)
	    throws DrasatorException {
		return mDelegate.beginTx(theTxId, theDbConnection);
	}
	
	@Override
	public void backup(Backup.BackupSink theBackupSink) throws IndexException, IOException {
		mDelegate.backup(theBackupSink);
	}
	
	@Override
	public void close() throws DrasatorException {
		mDelegate.close();
	}
}
