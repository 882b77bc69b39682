package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;

import java.util.Collection;
import java.util.UUID;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;

/**
 * The representation of a connection to a particular {@link Database}.
 * <p/>
 * Querying functionality is provided by the extended {@link QueryFactory} interface.
 */
public interface DatabaseConnection extends QueryFactory, TransactionalConnectableConnection {

	/**
	 * @return the Connection's name
	 */
	String getName();

    /**
     * @return true if the connection is open
     */
    @Override
    boolean isOpen();

    /**
     * @return the size of this connection, i.e. the number of statements.
     * @throws DatabaseException if there was a problem computing the size
     */
    long size() throws DatabaseException, DrasatorSecurityException;

    /**
     * Add the statements contained in the given {@link StatementSource} to this connection.
     *
     * @param theSource the statements to add
     * @throws com.selrobex.drasator.db.DatabaseException if there is an error adding the data
     * @throws com.selrobex.drasator.db.DatabaseConsistencyException if there is an error adding the data due to consistency violation
     */
    void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

    /**
     * Remove the statements contained in the given {@link StatementSource} from the current connection.
     *
     * @param theSource the statements to remove
     * @throws com.selrobex.drasator.db.DatabaseException if there is an error removing the given data
     * @throws com.selrobex.drasator.db.DatabaseConsistencyException if there is an error removing the given data due to consistency violation
     */
    void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

    /**
     * Removes all data from current connection
     *
     * @throws DatabaseException if there is an error removing the data
     * @throws DatabaseConsistencyException if there is an error removing the data due to consistency violation
     */
    void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

    /**
     * Removes all data contained in the given context.
     *
     * @param theContext the context to clear
     * @throws DatabaseException if there is an error removing the given data
     * @throws DatabaseConsistencyException if there is an error removing the given data due to consistency violation
     */
    void clearContext(final Resource theContext) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

    /**
     * Return an iterable of the namespace prefixes associated with this
     * connection.
     * 
     * @return iterable of the namespaces associated with this connection
     * @throws DrasatorSecurityException if open on a remote server without proper
     * permission
     */
    Iterable<Namespace> getNamespaces() throws DatabaseException, DrasatorSecurityException;

    /**
     * Begin the transaction. If the connection is already in a transaction,
     * throw an Exception.
     * @throws DatabaseException if the connection is already in a transaction
     * @throws DrasatorSecurityException if this operation is done on a remote connection
     * should the connection not have the right permissions
     */
    @Override
    void begin() throws DatabaseException, DrasatorSecurityException;

    /**
     * Begin a transaction with a given id. If the connection is already in a transaction,
     * throw an Exception.
     * @throws DatabaseException if the connection is already in a transaction
     * @throws DrasatorSecurityException if this operation is done on a remote connection
     * should the connection not have the right permissions
     */
    @Override
    void begin(final UUID theTxId) throws DatabaseException, DrasatorSecurityException;

    /**
     * Prepare the transaction for commit.
     *
     * @throws DatabaseException if the transaction is not active, or if there is a problem accessing one
     *                           of the indices
     * @throws DatabaseConsistencyException if the indices are not consistent
     * @throws DrasatorSecurityException if this operation is done on a remote connection should
     * the connection not have the right permissions
     */
    @Override
    void prepare() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

    /**
     * Commit the active transaction.
     *
     * @throws DatabaseException
     * @throws DatabaseConsistencyException
     * @throws DrasatorSecurityException if this operation is done on a remote connection should
     * the connection not have the right permissions
     */
    @Override
    void commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

    /**
     * Rollback the active transaction.
     *
     * @throws DatabaseException
     * @throws DatabaseConsistencyException
     * @throws DrasatorSecurityException if this operation is done on a remote connection should
     * the connection not have the right permissions
     */
    @Override
    void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException;

    /**
     * Return the id of the current transaction.
     *
     * @return the transaction id or null if there is no active transaction.
     */
    public UUID getTxId();

    /**
     * Closing a connection can fail with DatabaseConsistencyException as well as
     * DatabaseException. Callers using try-with-resources or an explicit close must handle both.
     * An override cannot add checked exceptions its supertype's close does not declare, so that
     * supertype covers both of them.
     */
    @Override
    public void close() throws DatabaseException, DatabaseConsistencyException;

    /**
     * Export the data in this connection for the given {@link Collection} of {@link URI}s.
     *
     * @param theURIs the URIs of the data to export
     * @return a source for the exported data in this connection
     */
    public StatementSource export(final Collection<URI> theURIs);
}
