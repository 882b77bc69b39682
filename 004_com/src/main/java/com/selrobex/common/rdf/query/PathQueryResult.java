package com.selrobex.common.rdf.query;

import com.drasator.stark.query.QueryResult;

import java.util.List;

/**
 *  A {@code PathQueryResult} is a specialized {@link QueryResult} which returns {@link Path} objects. PathQueryResults are
 *  produced by the evaluation of path algorithms within a SPARQL query.
 *
 *
 */
public interface PathQueryResult extends QueryResult<Path> {

	/**
	 * Returns an immutable {@link List} containing the names of the start args to the path algorithm, in the same order in 
	 * which they appear as arguments.
	 * 
	 * @return  A {@code List} giving the binding names for the start nodes.
	 */
	List<String> getPathStartVariableNames();

	/**
	 * Returns an immutable {@link List} containing the names of the end args to the path algorithm, in the same order in 
	 * which they appear as arguments.
	 * 
	 * @return  A {@code List} giving the binding names for the end nodes.
	 */
	List<String> getPathEndVariableNames();

	/**
	 * Returns an immutable {@link List} containing the names of the edges returned by the path algorithm. Edges with the same
	 * index in each {@link Path} object come from the same edge, so all of the path objects returned will have the same
	 * number of edges
	 * 
	 * @return  A {@code List} giving the binding names for the edges.
	 */
	List<String> getEdgeVariableNames();
}
