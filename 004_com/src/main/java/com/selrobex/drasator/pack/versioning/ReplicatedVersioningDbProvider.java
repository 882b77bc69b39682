/*
 * Opens or restores the versioning store through the wrapped provider, then wraps the result in
 * ReplicatedVersioningDb, keyed by the database name from the metadata. canRestoreFrom just asks
 * the wrapped provider.
 */
package com.selrobex.drasator.pack.versioning;

import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.versioning.VersioningDb;
import com.selrobex.drasator.versioning.VersioningDbProvider;
import com.google.inject.Inject;

import java.util.UUID;

public final class ReplicatedVersioningDbProvider implements VersioningDbProvider {
	
	/**
	 * The plain provider bound under Decorate by ClusterVersioningModule. It does the actual
	 * opening and restoring.
	 */
	private final VersioningDbProvider mDelegate;
	private final ReplicatedKernel mKernel;
	
	@Inject
	ReplicatedVersioningDbProvider(@Decorate VersioningDbProvider theDelegate,
	                               ReplicatedKernel theKernel) {
		mDelegate = theDelegate;
		mKernel = theKernel;
	}
	
	@Override
	public boolean canRestoreFrom(Backup theBackup) throws DrasatorException {
		return mDelegate.canRestoreFrom(theBackup);
	}
	
	@Override
	public VersioningDb restoreVersioningDb(Metadata theMetadata, Backup theBackup)
	    throws DrasatorException {
		// Writes the node id and database name to standard error before each restore.
		System.err.println(mKernel.getId() + " restore "
		                   + theMetadata.get(DatabaseOptions.NAME));
		// The name read from the metadata becomes the key the replicated store uses to open member
		// connections. It must match the name the other members know the database by.
		String aDb = theMetadata.get(DatabaseOptions.NAME);
		VersioningDb aVersioningDb = mDelegate.restoreVersioningDb(theMetadata, theBackup);
		return new ReplicatedVersioningDb(aDb, aVersioningDb, mKernel);
	}
	
	@Override
	public VersioningDb openVersioningDb(Metadata theMetadata, UUID theInitTx)
	    throws DrasatorException {
		String aDb = theMetadata.get(DatabaseOptions.NAME);
		// Both open and restore return the same wrapper, so a store reached by either path
		// replicates its tag and commit-message changes.
		VersioningDb aVersioningDb = mDelegate.openVersioningDb(theMetadata, theInitTx);
		return new ReplicatedVersioningDb(aDb, aVersioningDb, mKernel);
	}
}
