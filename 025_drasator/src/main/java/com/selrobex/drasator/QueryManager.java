package com.selrobex.drasator;

import java.util.Collection;

/**
 * <p>
 * An interface for managing queries
 * </p>
 *
 */
public interface QueryManager {

	/**
	 * Return a collection of all active queries
	 *
	 * @return the active queries
	 */
	public Collection<QueryInfo> getAllQueries() throws DrasatorException;

	/**
	 * Return the query for the given id
	 *
	 * @param theID the id to check
	 * @return the query
	 */
	public QueryInfo getQuery(final String theID) throws DrasatorException;

	/**
	 * Kill the running query with the given id
	 *
	 * @param theID the id to check
	 */
	public void killQuery(final String theID) throws DrasatorException;
}
