package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Resource;

import java.util.UUID;

/**
 * A connection with an explicit transaction lifecycle plus the write operations. Every method here
 * declares only DrasatorException, which is broader than the exceptions the delegating classes
 * list.
 */
public interface TransactionalConnectableConnection extends ConnectableConnection {

	public abstract boolean isTransactionActive();

	/**
	 * The default starts a transaction under a fresh random id. Implementations or wrappers that
	 * must keep an id they already have should call or override begin(UUID).
	 */
	public default void begin() throws DrasatorException {
		begin(UUID.randomUUID());
	}

	void begin(UUID theId) throws DrasatorException;

	public abstract void prepare() throws DrasatorException;

	public abstract CommitResult commit() throws DrasatorException;

	public abstract void rollback() throws DrasatorException;

	//db writes
	public abstract void add(final StatementSource theSource) throws DrasatorException;

	/**
	 * Removes the statements from the given source. It has the same exception contract as add.
	 */
	public abstract void remove(final StatementSource theSource) throws DrasatorException;


    /**
     * Clear all data contained in the database by removing every statement.
     *
     * @throws DatabaseException if there is a problem interacting with the
     *                           underlying storage medium
     * @throws DatabaseConsistencyException if any constraints will be violated
     *                                      by the result of this operation
     */
    public abstract void clearAll() throws DrasatorException;


    /**
     * Clear all statements in the named RDF graph in the database
     * by removing every statement.
     *
     * @param theRes the name of the graph to clear all statements from, if the
     *               Resource is equivalent to {@link com.selrobex.drasator.Contexts#DEFAULT},
     *               "the default graph", all statements that have no Resource
     *               will be removed
     * @throws DatabaseException if there is a problem interacting with the
     *                           underlying storage medium
     * @throws DatabaseConsistencyException if any constraints will be violated
     *                                      by the result of this update operation
     */
    public abstract void clearContext(final Resource theRes) throws DrasatorException;
}
