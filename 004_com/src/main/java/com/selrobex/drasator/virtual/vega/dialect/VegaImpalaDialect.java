/*
 * Impala dialect that reuses the Hive dialect's quoting, parsing, label stripping and CONCAT
 * handling. It differs in a fixed default schema of "default" returned without querying, the
 * DEFAULT union strategy instead of embedded, and an ORDER BY required at the root.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.RelUnions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class VegaImpalaDialect extends VegaHiveDialect implements VegaSqlDialect {

    VegaImpalaDialect(Context theContext) {
        super(theContext);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.IMPALA;
    }

    @Override
    public String getDefaultSchema(Connection conn, Properties properties) throws SQLException {
        return "default";
    }

    @Override
    public RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.UnionStrategy.DEFAULT;
    }

    @Override
    public boolean requiresOrderByAtRoot() {
        return true;
    }
}
