package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;

/**
 * HANA is supposed to, but doesn't actually support at least the ANSI standard window offsets of the form
 * <pre><code>
 * SELECT foo FROM bar FETCH NEXT 1 ROWS 3 OFFSET
 * </code></pre>
 * Calcite's DB2 dialect can emit this syntax but HANA can't parse it, so offset and fetch are written using LIMIT.
 */
class HanaSqlDialect extends SqlDialect {
    /**
     * The context names DB2 as the product, so Calcite's DB2 handling applies everywhere except
     * offset/fetch, which is overridden below.
     */
    public static final SqlDialect DEFAULT = new HanaSqlDialect(EMPTY_CONTEXT.withDatabaseProduct(DatabaseProduct.DB2).withIdentifierQuoteString("\""));

    HanaSqlDialect(Context theContext) {
        super(theContext);
    }

    @Override
    public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
        // Subclasses such as VegaHanaDialect inherit this LIMIT form.
        unparseFetchUsingLimit(writer, offset, fetch);
    }
}
