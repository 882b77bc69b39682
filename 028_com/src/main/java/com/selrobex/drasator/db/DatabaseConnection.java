package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.security.DrasatorSecurityException;

import java.util.UUID;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;

/**
 * Represents a connection to a database or index.  
 *
 * <p>Instances can be obtained from:</p>
 *
 * <ul>
 * <li>{@link Database#openConnection(ConnectionContext)}</li>
 * <li>Using {@link Connectable#as(Class)} with the appropriate input.
 * </ul>
 *
 * <p>It is important that the caller call {@link #close()} when they are done
 * using the connection.</p>
 */
public interface DatabaseConnection extends ConnectableIndexRWConnection {
	
	/**
	 * Get the name of the database associated with this connection
	 * @return
	 */
	public String getName();

	/**
	 * Return if the connection is open
	 * @return
	 */
	@Override
	public boolean isOpen();

	/**
	 * The number of statements in the database
	 * @return
	 * @throws DrasatorSecurityException 
	 */
	@Override
	public long size() throws DatabaseException, DrasatorSecurityException;

	/**
	 * Insert all statements from the given source into the database
	 * @param theSource
	 * @throws DatabaseConsistencyException 
	 * @throws DrasatorSecurityException 
	 */
	@Override
	public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

	/**
	 * Remove all statements from the given source from the database.  Missing statements are ignored.
	 * @param theSource
	 * @throws DrasatorSecurityException 
	 * @throws DatabaseConsistencyException 
	 */
	@Override
	public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;
	
	/**
	 * Clear all statements from the database
	 * @throws DatabaseConsistencyException 
	 * @throws DrasatorSecurityException 
	 */
	@Override
	public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

	/**
	 * Clear all statements in the given context from the database
	 * @param theResource
	 * @throws DatabaseConsistencyException 
	 * @throws DrasatorSecurityException 
	 */
	@Override
	public void clearContext(Resource theResource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

	/**
	 * Get the namespaces associated with the connection
	 * @return
	 */
	@Override
	public Iterable<Namespace> getNamespaces();

	/**
	 * Start a transaction
	 * @throws DrasatorSecurityException 
	 */
	@Override
	public void begin() throws DatabaseException, DrasatorSecurityException;

	/**
	 * Start a transaction with the given transaction id
	 *
	 * @param theId the id of the transaction
	 * @throws DatabaseException for all transaction errors
	 * @throws DrasatorSecurityException 
	 */
	@Override
	public void begin(UUID theId) throws DatabaseException, DrasatorSecurityException;

	/**
	 * Prepare the changes for commit
	 * @throws DatabaseException
	 * @throws DatabaseConsistencyException
	 * @throws DrasatorSecurityException 
	 */
	@Override
	public void prepare() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;
	
	/**
	 * Commit the active transaction
	 * @throws DatabaseException
	 * @throws DrasatorSecurityException 
	 */
	@Override
	public void commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

	/**
	 * Rollback to the active transaction
	 * @throws DatabaseException
	 * @throws DrasatorSecurityException 
	 */
	@Override
	public void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

	/**
	 * Return the current transaction id.
	 * Null if no writes have been performed or if no transaction is open or if there is a read-only transaction.
	 * @return
	 */
	public UUID getTxId();

	/**
	 * This declares DatabaseConsistencyException because closing may roll back an open
	 * transaction. In DatabaseConnectionImpl a second call returns at once. An active or prepared
	 * transaction is rolled back first. The connection is marked closed even if that rollback
	 * throws. After close, every method guarded by assertOpen fails with IllegalStateException.
	 */
	@Override
	public void close() throws DatabaseException, DatabaseConsistencyException;
}
