/*
 * A package-private Calcite dialect that changes one thing: offset and fetch are written as a
 * LIMIT clause through unparseFetchUsingLimit.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;

class HanaSqlDialect extends SqlDialect {
	HanaSqlDialect(SqlDialect.Context context) {
		super(context);
	}

	@Override public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
		unparseFetchUsingLimit(writer, offset, fetch);
	}
}
