package com.selrobex.drasator.db;

import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.drasator.stark.Namespaces;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A database connection is both an index connection and a transactional connection that reads and writes.
 */
public interface DatabaseConnection extends ConnectableIndexConnection, TransactionalConnectableRWConnection {

	Map<String, Object> currentStatus();

	/**
	 * Return the name of the database this connection is connected to.
	 *
	 * @return The name of the database this connection is connected to.
	 */
	String getName();

	boolean isOpen();

	long size() throws DatabaseException, DrasatorSecurityException;

	long exactSize() throws DatabaseException, DrasatorSecurityException;

	Namespaces getNamespaces();

	/**
	 * Return whether the database supports only exclusive transactions.
	 *
	 * @return true if the database supports only exclusive transactions, otherwise false.
	 */
	boolean isTransactionsExclusive();

	/**
	 * Returns the id of the current transaction
	 *
	 * @return the id of the current transaction
	 */
	UUID getTxId();

	void close() throws DatabaseException, DatabaseConsistencyException;

	/**
	 * Reentrant: a thread holding the lock may lock again, but must unlock as many times, ideally
	 * in finally.
	 */
	ReentrantLock commitLock();

	Metadata getMetadata();
}
