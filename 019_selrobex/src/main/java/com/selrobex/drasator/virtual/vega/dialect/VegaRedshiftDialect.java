/*
 * Adapts Calcite's Redshift dialect so that string literals carry no charset prefix, the parser
 * folds quoted and unquoted identifiers to lower case, and the default schema is always public.
 * Call unparsing reuses the PostgreSQL DATE_PART form for YEAR, the shared window unparser for
 * OVER, and a RelToSqlUtil rewrite for calls its test accepts. RANGE frames are reported
 * unsupported, and an ORDER BY inside a window needs a frame.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.calcite.RelToSqlUtil;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.RedshiftSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaRedshiftDialect extends RedshiftSqlDialect implements VegaSqlDialect {
    public VegaRedshiftDialect(SqlDialect.Context context) {
        // The context is passed unchanged, so identifier quoting stays as the context sets it,
        // while the Oracle and PostgreSQL dialects force double quotes.
        super(context);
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
    public boolean supportsQueryCancellation() {
        return true;
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Unlike the PostgreSQL dialect, quoted identifiers are lowered too, so "MyTable" and
        // MyTable both resolve to mytable.
        return SqlParser.configBuilder()
                .setCaseSensitive(false)
                .setQuoting(Quoting.DOUBLE_QUOTE)
                .setQuotedCasing(Casing.TO_LOWER)
                .setUnquotedCasing(Casing.TO_LOWER);
        
    }

    @Override
    public String getDefaultSchema(Connection conn, Properties properties) throws SQLException {
        // Neither the connection nor the properties are consulted; the result is always public.
        return "public";
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.REDSHIFT;
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // YEAR and OVER are tested first, so those calls never reach the RelToSqlUtil test;
        // anything the three branches do not take goes to Calcite.
        if (call.getOperator() == SqlStdOperatorTable.YEAR) {
            VegaPostgresqlDialect.unparseYear(writer, call, leftPrec, rightPrec);
        }
        else if (call.getOperator() == SqlStdOperatorTable.OVER) {
            new WindowFunctionUnparser(this).unparseOver(writer, call, leftPrec, rightPrec);
        }
        else if (RelToSqlUtil.addParenthesisToConcatOperandOfPostfixOperatorTest(call)) {
            RelToSqlUtil.addParenthesisToConcatOperandOfPostfixOperatorUnparse(writer, call);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public boolean supportsRange() {
        return false;
    }

    @Override
    public boolean requiresWindowFrameForOrderBy() {
        return true;
    }
}
