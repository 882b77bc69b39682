/*
 * Adapts the HanaSqlDialect base for HANA. unparseCall intercepts three kinds of call in a fixed
 * order: IS_NOT_TRUE, a concatenation under a postfix operator, and OVER. Parsing upper-cases
 * unquoted identifiers, but unlike the Exasol dialect it matches names case-insensitively. The
 * default schema is read with a query on the session. Statistics do not use the shared
 * VegaSqlDialect lookup: unique columns come from SYS.CONSTRAINTS and the row count from
 * SYS.M_TABLES, and errors from either query propagate.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.calcite.RelToSqlUtil;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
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

public class VegaHanaDialect extends HanaSqlDialect implements VegaSqlDialect {
    public VegaHanaDialect(final SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.HANA;
    }

    @Override
    public SqlNode getCastSpec(final RelDataType aType) {
        return noCharSetCast(aType);
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        // Embedded end quotes are replaced by the escaped form, for example 'a''b' for a'b when
        // the quote is ' and the escaped form is ''.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    /*
     * Hana call statement unparser
     *
     * Unparse IS_NOT_TRUE as NOT(value).
     * Add parentheses around a concatenation appearing in the
     * operand of a postfix operator.
     * Window functions are unparsed with the WindowFunctionUnparser.
     */
    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // Checks run in order, so an IS_NOT_TRUE call never reaches the concatenation test.
        // NOT.unparse receives the original call with its operands.
        if (call.getOperator() == SqlStdOperatorTable.IS_NOT_TRUE) {
            SqlStdOperatorTable.NOT.unparse(writer, call, leftPrec, rightPrec);
        } else if (RelToSqlUtil.addParenthesisToConcatOperandOfPostfixOperatorTest(call)) {
            // The test and unparse helpers in RelToSqlUtil are used as a pair, so a change to one
            // has to match the other.
            RelToSqlUtil.addParenthesisToConcatOperandOfPostfixOperatorUnparse(writer, call);
        } else if (call.getOperator() == SqlStdOperatorTable.OVER) {
            // A new unparser is created for each OVER call and is given this dialect.
            final WindowFunctionUnparser unparser = new WindowFunctionUnparser(this);
            unparser.unparseOver(writer, call, leftPrec, rightPrec);
        } else {
            // All remaining calls use the HanaSqlDialect base unparser.
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public boolean isTableUpperCased() {
        return true;
    }

    @Override
    public boolean supportsRange() {
        return false;
    }

    @Override
    public boolean requiresOrderByForRange() {
        return true;
    }

    @Override
    public String getDefaultSchema(final Connection conn,
                                   final Properties properties) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // The query returns the session's current schema in its first column; both the
            // statement and the result set are closed by the try blocks.
            try (ResultSet rs = stmt.executeQuery("select current_schema from dummy")) {
                rs.next();
                return rs.getString(1);
            }
        }
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // The same settings as the Exasol dialect, except that name matching is case-insensitive.
        return org.apache.calcite.sql.parser.SqlParser.configBuilder().setUnquotedCasing(Casing.TO_UPPER).setQuotedCasing(Casing.UNCHANGED).setQuoting(Quoting.DOUBLE_QUOTE).setCaseSensitive(false);
    }

    @Override
    public int defaultLimitToUseWithOffset() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Collection<Set<String>> getUniqueColumnsAndRowCount(Connection connection, String catalogName, String schemaName,
                                                               String tableName, MutableDouble aRowCount) throws SQLException {
        // Maps each constraint name to its column set, so a composite key made of ORDER_ID and
        // LINE_NO yields the single set {ORDER_ID, LINE_NO}.
        final Map<String, Set<String>> indexCols = new HashMap<>();
        try (final PreparedStatement statement = connection.prepareStatement("SELECT CONSTRAINT_NAME,COLUMN_NAME,IS_UNIQUE_KEY FROM SYS.CONSTRAINTS where " +
                                                                             "SCHEMA_NAME = ? AND TABLE_NAME = ?")) {
            statement.setString(1, schemaName);
            statement.setString(2, tableName);
            try (final ResultSet constraintRows = statement.executeQuery()) {
                while (constraintRows.next()) {
                    // Only unique key constraints are collected, grouped by constraint name.
                    if (constraintRows.getBoolean("IS_UNIQUE_KEY")) {
                        final String name = constraintRows.getString("CONSTRAINT_NAME");
                        // computeIfAbsent creates the set on a name's first row; later rows add to
                        // that same set, and duplicate columns collapse.
                        Set<String> cols = indexCols.computeIfAbsent(name, k -> new HashSet<>());
                        cols.add(constraintRows.getString("COLUMN_NAME"));
                    }
                }
            }
        }

        // A missing row leaves aRowCount unchanged.
        try (final PreparedStatement statement = connection.prepareStatement("SELECT RECORD_COUNT FROM SYS.M_TABLES WHERE SCHEMA_NAME = ? AND TABLE_NAME = ?")) {
            statement.setString(1, schemaName);
            statement.setString(2, tableName);
            try (final ResultSet tableRows = statement.executeQuery()) {
                if (tableRows.next()) {
                    aRowCount.setValue(tableRows.getLong(1));
                }
            }
        }

        // Returns the map's values view, which is empty when the table has no unique key
        // constraints.
        return indexCols.values();
    }

    @Override
    public List<String> getCancellationMessages() {
        List<String> aMessages = new ArrayList<>();
        // A new list is built on each call, holding the single HANA message text.
        aMessages.add("current operation cancelled by request");
        return aMessages;
    }
}
