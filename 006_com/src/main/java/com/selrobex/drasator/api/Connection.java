package com.selrobex.drasator.api;

import com.selrobex.common.base.Closeable;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.reasoning.api.ReasoningType;

/**
 * The the primary interface for interaction with a Drasator database.
 * <p>
 * A connection is obtained through a {@link ConnectionConfiguration}. Other aspects of interaction with a Drasator Database is distributed through other Classes
 * that provide specific functionality such as altering the data of the database ({@link com.selrobex.drasator.api.Adder},
 * {@link com.selrobex.drasator.api.Getter}, {@link com.selrobex.drasator.api.Remover}) or administrative support ({@link com.selrobex.drasator.api.admin.AdminConnection}).
 * </p>
 * @see ConnectionConfiguration
 */
public interface Connection extends Closeable {

	/**
	 * Returns a new connection that wraps around this connection but implements
	 * some specific feature or functionality.  Any calls on the the new
	 * connection's classes will be redirected to pass through this connection.
	 * The classes should decide which operations to intercept and/or modify and
	 * which to pass directly to this original connection.  E.g. a connection
	 * may provide a caching layer such that if a cache hit occurs the operation
	 * does not need to be propagated to the original connection.
	 *
	 * @param theClazz the Class of the type of connection to be returned
	 * @param <T> the specific type of connection that will be returned
	 * @return a new connection that wraps this connection
	 * @throws DrasatorException wrapper for any other exceptions
	 */
	<T extends Connection> T as(Class<T> theClazz) throws DrasatorException;

	/**
	 * Returns an {@link Adder} object bound to this connection.
	 * @return a new adder
	 *
	 * @throws DrasatorException wrapper for any other exceptions
	 */
	Adder add() throws DrasatorException;

	/**
	 * Returns an {@link Remover} object bound to this connection.
	 *
	 * @return a new remover
	 * @throws DrasatorException  wrapper for any other exceptions
	 */
	public Remover remove() throws DrasatorException;

	/**
	 * Returns a {@link Getter} object bound to this connection.
	 *
	 * @return a new getter
	 * @throws DrasatorException wrapper for any other exceptions
	 */
	Getter get() throws DrasatorException;

	/**
	 * Sends the query expression to the connection for evaluation. The result is returned in a {@link SelectQuery} which can be inspected and iterated over.
	 *
	 * @param theQueryStr the query to evaluate in the connection
	 * @return a {@link SelectQuery} with the results of the query
	 *
	 * @throws DrasatorException contains error messages from the connection
	 */
	SelectQuery select(String theQueryStr) throws DrasatorException;

	/**
	 * Sends the query expression to the connection for evaluation. The result is returned in a {@link SelectQuery} which can be inspected and iterated over.
	 * The Query will operate with respect to <tt>theBaseURI</tt>.
	 *
	 * @param theQueryStr the query to evaluate in the connection
	 * @param theBaseURI uri to use as the base for this query
	 * @return a {@link SelectQuery} with the results of the query
	 *
	 * @throws DrasatorException wraps error messages from the connection
	 */
	SelectQuery select(String theQueryStr, String theBaseURI) throws DrasatorException;

	/**
	 * Provides a query expression to the connection for evaluation which can potentially construct a graph of triples. The result is returned in
	 * a {@link GraphQuery}, which can be converted into a graph or
	 * inspected and iterated over.
	 *
	 * @param theQueryStr the graph query to evaluate in the connection
	 * @return a {@link GraphQuery} with the results of the query
	 *
	 * @throws DrasatorException wraps error messages from the connection
	 */
	GraphQuery graph(String theQueryStr) throws DrasatorException;

	/**
	 * Provides a query expression to the connection for evaluation which can potentially construct a graph of triples. The result is returned in
	 * a {@link GraphQuery}, which can be converted into a graph or
	 * inspected and iterated over. The query will operate with respect to <tt>theBaseURI</tt>.
	 *
	 * @param theQueryStr the graph query to evaluate in the connection
	 * @param theBaseURI the uri to use as context for <tt>theQueryStr</tt>
	 * @return a {@link GraphQuery} with the results of the query
	 * @throws DrasatorException wraps error messages from the connection
	 */
	GraphQuery graph(String theQueryStr, String theBaseURI) throws DrasatorException;

	/**
	 * Prepares the query expression for evaluation which results in a boolean result.
	 *
	 * @param theQueryStr the query to evaluate
	 * @return a {@link BooleanQuery} to use for evaluating
	 *
	 * @throws DrasatorException wraps error messages from the connection
	 */
	public BooleanQuery ask(String theQueryStr) throws DrasatorException;

	/**
	 * Prepares the query expression for evaluation which results in a boolean result. The query will operate with respect to <tt>theBaseURI</tt>.
	 *
	 * @param theQueryStr the query to evaluate
	 * @param theBaseURI the uri to use a context for the query
	 * @return a {@link BooleanQuery} to use for evaluating
	 *
	 * @throws DrasatorException wraps error messages from the connection
	 */
	public BooleanQuery ask(String theQueryStr, String theBaseURI) throws DrasatorException;

	/**
	 * Executes an update expression that can add or remove a set of triples.
	 *
	 * @param theUpdateStr the SPARQL update query to execute
	 * @return an {@link UpdateQuery} which can be used to execute the query.
	 *
	 * @throws DrasatorException wraps error messages from the connection
	 */
	UpdateQuery update(String theUpdateStr) throws DrasatorException;

	/**
	 * Executes an update expression that can add or remove a set of triples.
	 * The update expression will be evaluated with respect to <tt>theBaseURI</tt>
	 *
	 * @param theUpdateStr the SPARQL to execute
	 * @param theBaseURI uri to use as a base for this query
	 * @return an {@link UpdateQuery} which can be used to execute the query.
	 *
	 * @throws DrasatorException wraps error messages from the connection
	 */
	UpdateQuery update(String theUpdateStr, String theBaseURI) throws DrasatorException;

	/**
	 * Start a transaction.
	 *
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * database, check the error message
	 */
	void begin() throws DrasatorException;

	/**
	 * Rollback a transaction started with {@link #begin()}.
	 *
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * database, check the error message
	 */
	void rollback() throws DrasatorException;

	/**
	 * Commit a transaction.
	 *
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * database, check the error message
	 */
	void commit() throws DrasatorException;

	/**
	 * Close the connection to the RDF database.
	 *
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * database, check the error message
	 */
	@Override
	void close() throws DrasatorException;

	/**
	 * Check if this connection is open
	 *
	 * @return true if open, false if closed
	 * @throws IllegalStateException if the state of the connection cannot be determined
	 */
	boolean isOpen() throws IllegalStateException;

	/**
	 * Return the namespaces interface for the connection.
	 *
	 * @return the namespaces of the connection
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * database, check the error message
	 */
	Namespaces namespaces() throws DrasatorException;

	/**
	 * Return the administrative interface for the connection.
	 *
	 * @return the administrative interface
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * database, check the error message
	 */
	AdminConnection admin() throws DrasatorException;

	/**
	 * Return the number of statements in this database
	 *
	 * @return the number of statements
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * database, check the error message
	 */
	long size() throws DrasatorException;

	/**
	 * Returns an {@link Exporter} object that can be used to export data from
	 * this connection
	 * @return a {@link Exporter} instance
	 * @throws DrasatorException wrapper for errors that occur in the Drasator
	 * database, check the error message
	 */
	Exporter export() throws DrasatorException;

	/*
	   * Get the type of reasoning executed for this connection
	   */
	ReasoningType reasoning() throws DrasatorException;
}
