/*
 * Wraps one document store, extractor manager and option set as a database connectable. Each
 * openConnection call builds a new ConnectableBitesConnectionImpl over that same shared store and
 * extractor manager. Backup and restore copy the stored files under the "docs_" prefix, but only
 * when the store is a DocumentStoreImpl; any other store contributes nothing and restores nothing.
 * initialize, close and optimize do no work.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.Backupable;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.extraction.ExtractorManager;
import com.selrobex.drasator.docs.impl.DocumentStoreImpl;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;

import java.io.IOException;

final class BitesConnectable implements Connectable, Optimizable, Backupable {

	/**
	 * Prefix for the store's files inside a backup; backup and restore must use the same value, or
	 * restored files will not be found.
	 */
	static final String BACKUP_NAME = "docs_";

	private DocumentStore mDocumentStore;
	private ExtractorManager mExtractorManager;
	private final Options mOptions;

	BitesConnectable(final DocumentStore theDocumentStore, final ExtractorManager theExtractorManager,
	                 final Options theOptions) {
		mDocumentStore = theDocumentStore;
		mExtractorManager = theExtractorManager;
		mOptions = theOptions;
	}

	@Override
	public void initialize() throws Exception {
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public ConnectableConnection openConnection(final ConnectionContext theContext) throws Exception {
		// The context's "name" entry becomes the connection's knowledge-base name, from which
		// every document IRI is built.
		final String aKb = theContext.require("name", String.class);
		return new ConnectableBitesConnectionImpl(mDocumentStore, aKb, mExtractorManager, mOptions);

	}

	/**
	 * The stored files go in the backup under "docs_", so that db copy and rename (a copy, then a drop), which go
	 * through a backup, bring them along; {@link BitesConnectableFactory#restore} reads them back with {@link #restore}.
	 */
	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws Exception {
		if (mDocumentStore instanceof DocumentStoreImpl) {
			((DocumentStoreImpl) mDocumentStore).backup(Backups.prefixed(theBackupSink, BACKUP_NAME));
		}
	}

	/**
	 * Called by the factory's restore right after create, so the files land in a store that was
	 * just selected or created.
	 */
	void restore(final Backup theBackup) throws IOException {
		if (mDocumentStore instanceof DocumentStoreImpl) {
			((DocumentStoreImpl) mDocumentStore).restore(Backups.prefixed(theBackup, BACKUP_NAME));
		}
	}

	@Override
	public void optimize(final Metadata theOptions) throws Exception {

	}
}
