/*
 * Adapts Calcite's PostgreSQL dialect so that identifiers use double quotes, the parser lowercases
 * unquoted names and keeps quoted ones, and index, sequence and type catalog entries are skipped.
 * YEAR is written as DATE_PART. Statements are created only after autocommit is switched off and
 * any open transaction is rolled back. Timestamp text is reshaped into an ISO-style datetime-stamp
 * literal.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.RelResult;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaPostgresqlDialect extends PostgresqlSqlDialect implements VegaSqlDialect {
    public VegaPostgresqlDialect(SqlDialect.Context context) {
        super(context.withIdentifierQuoteString("\""));
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.POSTGRESQL;
    }


    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }
    
    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Matching is case-insensitive; unquoted identifiers fold to lower case, while
        // double-quoted ones keep their case.
        return SqlParser.configBuilder()
                            .setCaseSensitive(false)
                            .setQuoting(Quoting.DOUBLE_QUOTE)
                            .setQuotedCasing(Casing.UNCHANGED)
                            .setUnquotedCasing(Casing.TO_LOWER);
    }

    @Override
    public boolean supportsValuesList() {
        return true;
    }

    @Override
    public boolean supportsNullCollation() {
        return true;
    }

    @Override
    public boolean ignoreTable(String tableTypeName, String tableName) {
        // Index, sequence and type entries are always ignored; any other kind is decided by the
        // inherited rule, which also sees the table name.
        switch(tableTypeName) {
            case "INDEX":
            case "SEQUENCE":
            case "TYPE":
                return true;
            default:
                return VegaSqlDialect.super.ignoreTable(tableTypeName, tableName);
        }
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        if (call.getOperator() == SqlStdOperatorTable.YEAR) {
            unparseYear(writer, call, leftPrec, rightPrec);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public java.sql.Statement createJdbcStatement(Connection conn) throws SQLException {
        // Autocommit is switched off on the caller's connection and stays off after this returns; the
        // transaction left by the pooled connection's last use (aborted by a failed statement) is rolled back.
        conn.setAutoCommit(false);
        conn.rollback();
        // The statement is forward-only and read-only, so its rows are read once, in order, and
        // cannot be updated through it.
        return conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Writes DATE_PART('year', operand); the Redshift dialect reuses it, and the precedence
     * arguments are not used.
     */
    public static void unparseYear(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        writer.print("DATE_PART");
        SqlWriter.Frame frame = writer.startList("(", ")");
        writer.print("'year', ");
        call.operand(0).unparse(writer, 0, 0);
        writer.endList(frame);
    }

    @Override
    public Literal getDatetimeStamp(RelResult theRs, int colOffset) throws SQLException {
        // The column is read as text, so the offset the server printed is carried into the
        // literal.
        String theStr = theRs.getString(colOffset);
        // Swaps the first space for T and appends :00 when the text ends in a sign and two digits. For
        // example, 2020-01-02 03:04:05+05 becomes 2020-01-02T03:04:05+05:00.
        return Values.literal(theStr.replaceFirst(" ", "T").replaceAll("([+-]\\d{2})$", "$1:00"), Datatype.DATETIMESTAMP);
    }


    @Override
    public List<String> getCancellationMessages() {
        // Returns a new list on each call, holding the single server message for a statement
        // cancelled on request.
        List<String> aMessages = new ArrayList<>();
        aMessages.add("canceling statement due to user request");
        return aMessages;
    }
}
