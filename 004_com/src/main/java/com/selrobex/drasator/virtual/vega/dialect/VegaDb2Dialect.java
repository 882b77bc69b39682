/*
 * Db2 dialect that quotes identifiers with double quotes, treats table names as upper case and
 * asks the live connection for its default schema.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.calcite.sql.dialect.Db2SqlDialect;

public class VegaDb2Dialect extends Db2SqlDialect implements VegaSqlDialect {

    public VegaDb2Dialect(Context theContext) {
        super(theContext.withIdentifierQuoteString("\""));
    }

    @Override
    public Db getDb() {
        return Db.DB2;
    }

    @Override
    public boolean isTableUpperCased() {
        return true;
    }

    @Override
    public String getDefaultSchema(Connection conn, Properties properties) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // Wrapping CURRENT USER in a one-row VALUES table lets it be selected as column CU,
            // and that user name becomes the default schema.
            try (ResultSet rs = stmt.executeQuery("SELECT CU FROM (VALUES (CURRENT USER)) AS X(CU)")) {
                rs.next();
                return rs.getString(1);
            }
        }
    }
}
