/*
 * Adapts the HanaSqlDialect base for Exasol. Concatenations are unparsed through
 * NullStrictConcatUnparser, while every other call uses the base unparser. String literals and
 * casts carry no character set. Parsing upper-cases unquoted identifiers and matches names
 * case-sensitively. For statistics, the unique column sets come from the shared VegaSqlDialect
 * lookup, and the row count is then read from EXA_DBA_TABLES. A failure of that row-count query is
 * logged once per dialect instance and does not stop the unique columns from being returned.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.calcite.NullStrictConcatUnparser;
import com.google.common.base.Joiner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.commons.lang3.mutable.MutableDouble;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VegaExasolDialect extends HanaSqlDialect implements VegaSqlDialect {
    private static final Logger LOGGER = LoggerFactory.getLogger(VegaExasolDialect.class);

    public VegaExasolDialect(final SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.EXASOL;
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
        // Embedded end quotes are doubled by the replace, for example it's becomes 'it''s' when
        // the quote is ' and the escaped form is ''.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // CONCAT is matched by identity with the standard operator.
        if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
            NullStrictConcatUnparser.unparseConcatWithNullChecks(writer, call, leftPrec, rightPrec);
        } else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public boolean supportsValuesList() {
        return true;
    }

    @Override
    public boolean supportsEmptyStrings() {
        return false;
    }

    @Override
    public int defaultLimitToUseWithOffset() {
       // Integer.MAX_VALUE (2147483647) is the limit paired with an offset, so in practice it caps
       // nothing.
       return Integer.MAX_VALUE;
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // With this configuration, my_tab is read as MY_TAB and "my_tab" stays my_tab, and name
        // matching is case-sensitive.
        return SqlParser.configBuilder()
          .setUnquotedCasing(Casing.TO_UPPER)
          .setQuotedCasing(Casing.UNCHANGED)
          .setQuoting(Quoting.DOUBLE_QUOTE)
          .setCaseSensitive(true);
    }

    /**
     * Set after the first failed row-count query, so later failures on this instance are not
     * logged.
     */
    private boolean haveWarnedAboutDbaTablesError = false;

    @Override
    public Collection<Set<String>> getUniqueColumnsAndRowCount(final Connection conn,
                                                               final String catalogName,
                                                               final String schemaName,
                                                               final String tableName,
                                                               final MutableDouble rowCount) throws SQLException {
        // The unique column sets come from the shared default; any value it left in rowCount is
        // replaced below only if the query returns a row.
        final Collection<Set<String>> uniqueColumnsAndRowCount = VegaSqlDialect.super.getUniqueColumnsAndRowCount(conn, catalogName, schemaName, tableName, rowCount);

        // Row count comes from EXA_DBA_TABLES; a failure there is logged only once.
        try (PreparedStatement statement = conn.prepareStatement("SELECT TABLE_ROW_COUNT FROM EXA_DBA_TABLES where TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            statement.setString(1, schemaName);
            statement.setString(2, tableName);
            try (ResultSet rs = statement.executeQuery()) {
                // If several rows are returned, the last row's value wins; if none are returned,
                // rowCount is unchanged.
                while (rs.next()) {
                    rowCount.setValue(rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            // The SQLException is swallowed here, so callers still receive the unique columns even
            // without a row count.
            if (!haveWarnedAboutDbaTablesError) {
                // skipNulls drops a null catalog, giving SCHEMA.TABLE.
                final String qualifiedName = Joiner.on(".").skipNulls().join(catalogName, schemaName, tableName);
                LOGGER.warn("Error querying EXA_DBA_TABLES statistics table for table " + qualifiedName, e);
                haveWarnedAboutDbaTablesError = true;
            }
        }

        return uniqueColumnsAndRowCount;
    }

    @Override
    public boolean supportsQueryCancellation() {
        return false;
    }
}
