/*
 * Declares a query result of Path elements that also reports variable names for path starts, path
 * ends and edges.
 */
package com.selrobex.common.rdf.query;

import com.drasator.stark.query.QueryResult;

import java.util.List;

/**
 * An iterator of path results
 *
 */
public interface PathQueryResult extends QueryResult<Path> {

    String PATH_VAR = "path";

    List<String> getPathStartVariableNames();

    List<String> getPathEndVariableNames();

    List<String> getEdgeVariableNames();

}
