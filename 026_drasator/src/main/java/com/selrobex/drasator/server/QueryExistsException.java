/*
 * DrasatorException subtype; create formats a message such as "Stored query already exists: q1"
 * from the given query name.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

public class QueryExistsException extends DrasatorException {

	public QueryExistsException(String s) {
		super(s);
	}

	public static QueryExistsException create(String theQueryName) {
		return new QueryExistsException(String.format("Stored query already exists: %s", theQueryName));
	}
}
