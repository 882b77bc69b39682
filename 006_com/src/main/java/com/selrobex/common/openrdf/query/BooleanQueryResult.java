package com.selrobex.common.openrdf.query;

import org.openrdf.query.QueryResult;

/**
 * The result of an ASK query: a query result holding a single boolean, read with one call to
 * {@link #next()}.
 */
public interface BooleanQueryResult extends QueryResult<Boolean> {
}
