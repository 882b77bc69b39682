/*
 * Contract for a versioning database, covering query access, creating and deleting tags, reverting
 * versions, per-transaction VersioningTx creation, commit messages, backup and close.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.util.backup.Backup;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.io.IOException;
import java.util.UUID;

/**
 * <p>Provides versioning capabilities over a wrapped database.</p>
 */
public interface VersioningDb extends AutoCloseable {

	QueryFactory getQueryFactory() throws DrasatorException;

	void createTag(IRI theTag, Literal theLabel) throws DrasatorException;

	void deleteTag(Literal theTag) throws DrasatorException;

	void revert(DatabaseConnection theConnection, IRI theVersion, IRI theTarget) throws DrasatorException;

	/**
	 * Narrows AutoCloseable's close so it throws only DrasatorException.
	 */
	void close() throws DrasatorException;

	/**
	 * ConnectableVersioningConnectionImpl calls this with the outer transaction's UUID and its
	 * index connection.
	 */
	VersioningTx beginTx(UUID theTxId, IndexConnection theConnection) throws DrasatorException;

	void setCommitMessage(UUID theTxId, String theMessage) throws DrasatorException;

	/**
	 * ConnectableVersioning calls this with a sink already prefixed by its BACKUP_NAME.
	 */
	public void backup(Backup.BackupSink theBackupSink) throws IndexException, IOException;
}
