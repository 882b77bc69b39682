package com.selrobex.drasator.query;

import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

/**
 * Builds query objects from query strings. Syntax errors surface as MalformedQuery from these
 * methods, before any query object is returned.
 */
public interface QueryFactory {

	/**
	 * Create a partially-evaluated {@link Query}.  A partially-evaluated {@link Query} allows parameters to be left out of the
	 * query and bound later via {@link Query#parameter(String, com.drasator.stark.Value)}.
	 *
	 * @param theQueryString the query string
	 * @param theBaseIRI the base IRI, may be null
	 * @return the query
	 * @throws MalformedQuery if the query cannot be parsed
	 */
	<T> Query<T> createQuery(String theQueryString, String theBaseIRI) throws MalformedQuery;

	/**
	 * Create a partially-evaluated select query.  A partially-evaluated {@link Query} allows parameters to be left out of the
	 * query and bound later via {@link Query#parameter(String, com.drasator.stark.Value)}.
	 *
	 * @param theQueryString the query string
	 * @param theBaseIRI the base IRI, may be null
	 * @return the query
	 * @throws MalformedQuery if the query cannot be parsed
	 */
	IndexQuery<SelectQueryResult> select(String theQueryString, String theBaseIRI) throws MalformedQuery;

	/**
	 * Create a partially-evaluated graph query.  A partially-evaluated {@link Query} allows parameters to be left out of the
	 * query and bound later via {@link Query#parameter(String, com.drasator.stark.Value)}.
	 *
	 * @param theQueryString the query string
	 * @param theBaseIRI the base IRI, may be null
	 * @return the query
	 * @throws MalformedQuery if the query cannot be parsed
	 */
	IndexQuery<GraphQueryResult> graph(String theQueryString, String theBaseIRI) throws MalformedQuery;

	/**
	 * Path counterpart of select, graph and ask. It returns an IndexQuery over PathQueryResult and
	 * takes the same string and base IRI arguments.
	 */
	IndexQuery<PathQueryResult> paths(String theQueryString, String theBaseIRI) throws MalformedQuery;
	
	/**
	 * Create a partially-evaluated ask query.  A partially-evaluated {@link Query} allows parameters to be left out of the
	 * query and bound later via {@link Query#parameter(String, com.drasator.stark.Value)}.
	 *
	 * @param theQueryString the query string
	 * @param theBaseIRI the base IRI, may be null
	 * @return the query
	 * @throws MalformedQuery if the query cannot be parsed
	 */
	IndexQuery<BooleanQueryResult> ask(String theQueryString, String theBaseIRI) throws MalformedQuery;

	/**
	 * Create a partially-evaluated {@link UpdateQuery}.  A partially-evaluated {@link Query} allows parameters to be left out of the
	 * query and bound later via {@link Query#parameter(String, com.drasator.stark.Value)}.
	 *
	 * @param theQueryString the query string
	 * @param theBaseIRI the base IRI, may be null
	 * @return the query
	 * @throws MalformedQuery if the query cannot be parsed
	 */
	UpdateQuery update(String theQueryString, String theBaseIRI) throws MalformedQuery;

	/**
	 * The only member that does not create a query; it hands out the factory's MemoryContext.
	 */
	MemoryContext getMemoryContext();
}
