/*
 * Declares the entry points that turn a query string and a base URI into a typed query object: one
 * method for each query form, plus a generic createQuery whose result type the caller picks, and
 * each declares MalformedQuery.
 */
package com.selrobex.drasator.query;

import com.selrobex.common.rdf.query.PathQueryResult;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

public interface QueryFactory {
	public <T> Query<T> createQuery(String query,String baseURI) throws MalformedQuery;
	public ReadQuery<SelectQueryResult> select(String query,String baseURI) throws MalformedQuery;
	/**
	 * plan returns the same SelectQueryResult type as select, and update alone returns a query
	 * that is not a ReadQuery.
	 */
	public ReadQuery<SelectQueryResult> plan(String query,String baseURI) throws MalformedQuery;
	public ReadQuery<GraphQueryResult> graph(String query,String baseURI) throws MalformedQuery;
	public ReadQuery<PathQueryResult> paths(String query,String baseURI) throws MalformedQuery;
	public ReadQuery<BooleanQueryResult> ask(String query,String baseURI) throws MalformedQuery;
	public UpdateQuery update(String query,String baseURI) throws MalformedQuery;
}
