/*
 * Turns a query string about versioning metadata into a select, graph or boolean query object,
 * with one method for each kind of query.
 */
package com.selrobex.drasator.api.versioning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.SelectQuery;

public interface VersioningMetadata {

	SelectQuery select(String theQuery) throws DrasatorException;

	GraphQuery graph(String theQuery) throws DrasatorException;

	BooleanQuery ask(String theQuery) throws DrasatorException;
}
