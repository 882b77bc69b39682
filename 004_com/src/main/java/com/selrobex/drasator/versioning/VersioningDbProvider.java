/*
 * Creates or restores VersioningDb instances. Before calling restoreVersioningDb, the factory
 * checks canRestoreFrom.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;

import java.util.UUID;

/**
 * <p>Provides access to and creates {@link VersioningDb versioning DBs}.</p>
 */
public interface VersioningDbProvider {

	/**
	 * theInitTx names the first version recorded in a newly created history.
	 */
	VersioningDb openVersioningDb(Metadata theMetadata, UUID theInitTx) throws DrasatorException;

	VersioningDb restoreVersioningDb(Metadata theMetadata, Backup theBackup) throws DrasatorException;

	boolean canRestoreFrom(Backup theBackup) throws DrasatorException;

}
