package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.query.GraphAliases;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * Interface representing a connection to a RDF Repository (Database).
 * </p>
 *
 * @see DriverManager
 * @see ConnectionConfiguration
 *
 */
public interface Connection extends AutoCloseable {

	/**
	 * Returns a reference of this connection as the specified type.  If this object is not compatible with the type, an exception
	 * should be thrown.
	 *
	 * @param theClass  the type to get this class as
	 * @param <T>       the desired return type
	 * @return this connection as the specified type
	 * @throws DrasatorException 	if the connection could not be coerced as the desired return type
	 */
	<T extends Connection> T as(Class<T> theClass) throws DrasatorException;

	/**
	 * Get an {@link Adder} instance to add statements to the database.
	 *
	 * @return a new {@link Adder} instance
	 * @throws DrasatorException    if there was an error creating the {@link Adder}
	 */
	Adder add() throws DrasatorException;

	/**
	 * Get an {@link Remover} instance to remove statements from the database.
	 *
	 * @return a new {@link Remover} instance
	 * @throws DrasatorException    if there was an error creating the {@link Remover}
	 */
	Remover remove() throws DrasatorException;

	/**
	 * Get an {@link Getter} instance.
	 *
	 * @return a new {@link Getter} instance
	 * @throws DrasatorException    if there was an error creating the {@link Getter}
	 */
	Getter get() throws DrasatorException;

	/**
	 * Prepare a {@link SelectQuery} from the given string.  This query can later be evaluated.
	 *
	 * @param theQuery          the String representation of the query
	 * @return a prepared {@link SelectQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	SelectQuery select(String theQuery) throws DrasatorException;

	/**
	 * Prepare a {@link SelectQuery} from the given string.  This query can later be evaluated.
	 *
	 * @param theQuery          the String representation of the query
	 * @param theReasoning       the name of the schema to use in reasoning.
	 * @return a prepared {@link SelectQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	SelectQuery select(String theQuery, String theReasoning) throws DrasatorException;

    /**
     * Prepare a {@link SelectQuery} from the given string.  This query can later be evaluated.
     *
     * @param theQuery          the String representation of the query
     * @return a prepared {@link SelectQuery} with the execution plan in it
     * @throws DrasatorException    if the query could not be prepared
     */
    SelectPlanQuery selectPlan(String theQuery) throws DrasatorException;

	/**
	 * Prepare a {@link SelectQuery} from the given string.  This query can later be evaluated, if using reasoning, the results will include the results of reasoning on the entire database constructed from the default schema.
	 *
	 * @param theQuery          the String representation of the query
	 * @param theReasoning       the name of the schema to use in reasoning.
	 * @return a prepared {@link SelectQuery} with the execution plan in it
	 * @throws DrasatorException    if the query could not be prepared
	 */
	SelectPlanQuery selectPlan(String theQuery, String theReasoning) throws DrasatorException;

	/**
	 * Prepare a {@link GraphQuery} from the given string.  This query can later be evaluated.
	 *
	 * @param theQuery          the String representation of the query
	 * @return a prepared {@link GraphQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	GraphQuery graph(String theQuery) throws DrasatorException;

	/**
	 * Prepare a {@link GraphQuery} from the given string.  This query can later be evaluated, if using reasoning, the results will include the results of reasoning on the entire database constructed from the default schema.
	 *
	 * @param theQuery          the String representation of the query
	 * @param theReasoning       the name of the schema to use in reasoning.
	 * @return a prepared {@link GraphQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	GraphQuery graph(String theQuery, String theReasoning) throws DrasatorException;

	/**
	 * Prepare a {@link PathQuery} from the given string.  This query can later be evaluated.
	 *
	 * @param theQuery          the String representation of the query
	 * @return a prepared {@link PathQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	PathQuery paths(String theQuery) throws DrasatorException;

	/**
	 * Prepare a {@link PathQuery} from the given string.  This query can later be evaluated, if using reasoning, the results will include the results of reasoning on the entire database constructed from the default schema.
	 *
	 * @param theQuery          the String representation of the query
	 * @param theReasoning       the name of the schema to use in reasoning.
	 * @return a prepared {@link PathQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	PathQuery paths(String theQuery, String theReasoning) throws DrasatorException;

	/**
	 * Prepare a {@link BooleanQuery} from the given string.  This query can later be evaluated.
	 *
	 * @param theQuery          the String representation of the query
	 * @return a prepared {@link BooleanQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	BooleanQuery ask(String theQuery) throws DrasatorException;

	/**
	 * Prepare a {@link BooleanQuery} from the given string.  This query can later be evaluated, if using reasoning, the results will include the results of reasoning on the entire database constructed from the default schema.
	 *
	 * @param theQuery          the String representation of the query
	 * @param theReasoning       the name of the schema to use in reasoning.
	 * @return a prepared {@link BooleanQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	BooleanQuery ask(String theQuery, String theReasoning) throws DrasatorException;

	/**
	 * Prepare a {@link UpdateQuery} from the given string.  This query can later be evaluated.
	 *
	 * @param theQuery          the String representation of the query
	 * @return a prepared {@link UpdateQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	UpdateQuery update(String theQuery) throws DrasatorException;

	/**
	 * Prepare a {@link UpdateQuery} from the given string.  This query can later be evaluated.
	 *
	 * @param theQuery          the String representation of the query
	 * @param theBaseURI		the base URI used in resolving references in the query
	 * @return a prepared {@link UpdateQuery}
	 * @throws DrasatorException    if the query could not be prepared
	 */
	UpdateQuery update(String theQuery, String theBaseURI) throws DrasatorException;

	/**
	 * Start a transaction
	 *
	 * @throws DrasatorException    if there was an error starting the transaction
	 */
	UUID begin() throws DrasatorException;

	/**
	 * Rollback a transaction
	 *
	 * @throws DrasatorException    if there was an error rolling back the transaction
	 */
	void rollback() throws DrasatorException;

	/**
	 * Commit a transaction
	 *
	 * @throws DrasatorException    if there was an error committing the transaction
	 */
	CommitResult commit() throws DrasatorException;

	/**
	 * Closes the connection
	 *
	 * @throws DrasatorException     if there was an error closing the connection
	 */
	@Override
	void close() throws DrasatorException;

	/**
	 * @return true if this connection has been closed
	 * @throws IllegalStateException	if there was an error attempting to query the connecting state
	 */
	boolean isOpen() throws IllegalStateException;

	/**
	 * Return information about any namespaces bound in this database associated with this repository.
	 *
	 * @return a {@link NamespacesInfo} representing the namespaces associated with this repository
	 * @throws DrasatorException  if there was an error getting the namespaces
	 */
	NamespacesInfo namespaces() throws DrasatorException;

	/**
	 * Return a collection of the currently running transactions for the database
	 * @throws DrasatorException	if there was an error getting the transactions
	 */
	Collection<TxInfo> transactions() throws DrasatorException;

	/**
	 * Return an {@link AdminConnection} instance which can be used to perform administrative work against the server.  Note that
	 * the returned instance is expected to be cleaned up by the client.
	 *
	 * @return an {@link AdminConnection} instance
	 * @throws DrasatorException    if there was an error establishing the AdminConnection
	 */
	AdminConnection admin() throws DrasatorException;

    /**
     * Reads a metadata property of this connection's database by passing name() to admin(). Each
     * call goes through admin(), and any DrasatorException from it propagates.
     */
    default <T> T getOption(MetaProperty<T> theOption) throws DrasatorException {
        return admin().get(name(), theOption);
    }

	/**
	 * Return an estimate of the number of statements in the database.
	 *
	 * @return the estimated number of statements in the database
	 * @throws DrasatorException    if there was an error getting the size
	 */
	long size() throws DrasatorException;

	/**
	 * Returns an {@link Exporter} instance used for exporting statements and subgraphs from the database.
	 *
	 * @return an {@link Exporter} instance
	 * @throws DrasatorException     if there was an error creating the {@link Exporter} instance
	 */
	Exporter export() throws DrasatorException;

	/**
	 * Generate a data model from the current database using the provided {@link DataModelFormat}.
	 *
	 * @param theFormat		the serialization format for the model
	 * @param theOptions	options for configuring the model generation
	 * @return output stream of the data model
	 * @throws DrasatorException    if there was an error generating the model
	 */
	DataModel generateModel(DataModelFormat theFormat, Options theOptions) throws DrasatorException;

	/**
	 * Query if this connection has reasoning enabled.  In general, you should use {@link #getSchema()} to see if
	 * reasoning is enabled.
	 *
	 * @return true if reasoning is enabled
	 * @throws DrasatorException    if there was an error querying the reasoning state
	 */
	boolean isReasoningEnabled() throws DrasatorException;

	/**
	 * Get the name of the current schema being used in reasoning, or null if no reasoning is being performed
	 */
	String getSchema();

	/**
	 * @return a map representing the current status of the database.  Note that retrieving this info does not guarantee concurrency control.
	 * @throws DrasatorException    if there was an error getting the current database status
	 */
	Map<String, Object> currentStatus() throws DrasatorException;

	/**
	 * Return the name of the backing database.
	 * @return The database name.
	 */
	String name();

	/**
	 * Return the graph aliases requested for this connection.
	 *
	 * @return A {@link GraphAliases} object, or null if no aliases are set.
	 */
	GraphAliases graphAliases();
}
