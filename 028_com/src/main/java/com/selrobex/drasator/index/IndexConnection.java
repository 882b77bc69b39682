package com.selrobex.drasator.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

/**
 * Per-connection access to the reader, the writer and the plan and BGP caches, and the transaction of the
 * connection; close when done.
 */
public interface IndexConnection extends AutoCloseable {

	boolean isOpen();

	IndexReader getReader();

	IndexReader newReader();

	/**
	 * Only the writer accessor declares IndexException. The reader accessors do not.
	 */
	IndexWriter getWriter() throws IndexException;

	PlanCache getPlanCache();

	/**
	 * Closes this connection.
	 */
	@Override
	void close() throws IndexException;

	/**
	 * <p>Returns the options used by this index.</p>
	 */
	Metadata getOptions();

	Index getIndex();

	/**
	 * Marks the beginning of a transaction.
	 */
	void begin() throws IndexException;

	/**
	 * Marks the end of a transaction by rolling back any changes.
	 */
	void rollback() throws IndexException;

	/**
	 * Prepares this transaction for committing to storage.
	 */
	void prepare() throws IndexException;

	/**
	 * Reports whether this connection currently has a transaction open.
	 */
	boolean isInTransaction();

	/**
	 * The transaction of this connection, if it has one open.
	 */
	Txn getTransaction();

	/**
	 * Marks the end of a transaction by committing any changes.
	 *
	 * @return The result of the commit.
	 */
	CommitResult commit() throws IndexException;
}
