/*
 * Configures SQL generation and metadata lookups for an H2 database, on top of Calcite's
 * H2SqlDialect and VegaSqlDialect. Identifiers are quoted with double quotes, and casts and string
 * literals are written without a character set. Statistics combine the shared unique-column lookup
 * with the row_count_estimate column of INFORMATION_SCHEMA.TABLES. The dialect also reports one
 * cancellation message text.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.H2SqlDialect;
import org.apache.commons.lang3.mutable.MutableDouble;

public class VegaH2Dialect extends H2SqlDialect implements VegaSqlDialect {
    public VegaH2Dialect(final SqlDialect.Context context) {
        // The quote setting is applied to the context before the H2 base dialect is built.
        super(context.withIdentifierQuoteString("\""));
    }

    public boolean supportsWindowFunctions() {
        return false;
    }

    @Override
    public boolean isTableUpperCased() {
        return true;
    }

    @Override
    public SqlNode getCastSpec(final RelDataType aType) {
        return noCharSetCast(aType);
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        // Embedded end-quote characters are replaced by the escaped quote, for example with ' and
        // '' a'b becomes 'a''b'.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public Collection<Set<String>> getUniqueColumnsAndRowCount(final Connection conn,
                                                               final String catalog,
                                                               final String schema,
                                                               final String table,
                                                               final MutableDouble rowCount) throws SQLException {
        // The unique column sets come from the shared interface default, not from H2SqlDialect.
        final Collection<Set<String>> retVal = VegaSqlDialect.super.getUniqueColumnsAndRowCount(conn, catalog, schema, table, rowCount);

        // The table row count is taken from the information schema's row count estimate.
        final String statsSql = "SELECT row_count_estimate FROM INFORMATION_SCHEMA.TABLES WHERE table_schema = ? AND table_name = ?";
        // Unlike the Exasol dialect, a failure here propagates to the caller as SQLException.
        try (PreparedStatement stmt = conn.prepareStatement(statsSql)) {

            stmt.setString(1, schema);
            stmt.setString(2, table);
            try (ResultSet tableRows = stmt.executeQuery()) {
                // Only the first row is read; with no matching row, rowCount keeps its prior
                // value.
                if (tableRows.next()) {
                    rowCount.setValue(tableRows.getLong(1));
                }
            }
        }

        return retVal;
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.H2;
    }

    @Override
    public List<String> getCancellationMessages() {
        // A new single-element list is built on each call.
        List<String> aMessages = new ArrayList<>();
        aMessages.add("Statement was canceled or the session timed out");
        return aMessages;
    }
}
