package com.selrobex.drasator.versioning;

import com.selrobex.common.base.Closeable;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.query.QueryFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;

/**
 * <p>An abstraction for a versioning database used to capture modifications to a database.
 * Includes methods to create and delete tags for revisions and to revert to a revision.</p>
 * <p>Also provides a method to create a {@link VersioningIndexListener} which is used to listen for changes to the
 * underlying database.</p>
 */
public interface VersioningDb extends Closeable {

	/**
	 * Return the QueryFactory backing this database
	 */
	QueryFactory getQueryFactory() throws DrasatorException;

	/**
	 * Create a tag with {@code theTag} for revision {@code theRevisionUri}
	 * @throws DrasatorException
	 */
	void createTag(final URI theRevisionUri, final Literal theTag) throws DrasatorException;

	/**
	 * Delete a tag by label or URI
	 * @throws DrasatorException
	 */
	void deleteTag(Literal theValue) throws DrasatorException;

	/**
	 * Revert the DB to a given revision point
	 * @throws DrasatorException
	 */
	void revert(DatabaseConnection theDb, final URI theRevisionUri, final URI theRevisionPointUri, final String theMessage) throws DrasatorException;

	/**
	 * Release all resources and close the supporting DB connection if needed
	 *
	 * @throws DrasatorException
	 */
	@Override
	void close() throws DrasatorException;

	/**
	 * Set the commit message to be used when the transaction begins
	 * @param  theMessage
	 *
	 * @throws DrasatorException
	 */
	void setCommitMessage(String theMessage) throws DrasatorException;

	/**
	 * Create a listener that can be used to listen for changes to the underlying database for the purposes of cataloging changes into new revisions
	 *
	 * @param  theDbConn the connection
	 *
	 * @return a listener to be used within a {@link com.selrobex.drasator.versioning.ConnectableVersioningConnectionImpl.VersioningResourceTransaction}
	 */
	VersioningIndexListener createListener(IndexConnection theDbConn) throws DrasatorException;

	/**
	 * Listener added to an index writer for the life of one resource transaction. The transaction
	 * calls commit or rollback on it when the enclosing transaction finishes. It wraps any
	 * DrasatorException in a ResourceTransactionException carrying the same message.
	 */
	interface VersioningIndexListener extends IndexListener<Quad> {

		/**
		 * Called from the resource transaction's commit after a prepare that always succeeds.
		 * Throwing here is the only way versioning can fail a commit.
		 */
		void commit() throws DrasatorException;

		/**
		 * Called when the enclosing transaction rolls back. An exception here is rethrown as a
		 * ResourceTransactionException.
		 */
		void rollback() throws DrasatorException;
	}
}
