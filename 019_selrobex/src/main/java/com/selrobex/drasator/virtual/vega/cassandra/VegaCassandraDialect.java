/*
 * Calcite SQL dialect used to write Cassandra query text. Identifiers are quoted with double
 * quotes, and unquoted identifiers are lower-cased when parsing. String literals carry no charset
 * prefix, and date and time literals are written as strings. The dialect reports no support for
 * foreign keys, query cancellation or window functions, and its shared INSTANCE is what
 * RexToCqlExprConverter uses to quote CHAR literals.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;

/**
 * A {@link org.apache.calcite.sql.SqlDialect} for Cassandra
 */
public class VegaCassandraDialect extends CalciteSqlDialect implements VegaSqlDialect {

    /**
     * Shared instance, so callers need not build a new dialect for each literal.
     */
    public static final VegaCassandraDialect INSTANCE = new VegaCassandraDialect();

    public VegaCassandraDialect() {
        super(EMPTY_CONTEXT.withIdentifierQuoteString("\""));
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.CASSANDRA;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public boolean supportsQueryCancellation() {
        return false;
    }

    /**
     * charsetName is ignored, so no charset prefix is written. Each embedded end quote is replaced
     * by the escaped form, so with Calcite's default single-quote settings O'Brien becomes
     * 'O''Brien'.
     */
    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    /**
     * Quoted identifiers keep their case and unquoted ones are lower-cased, so "MyCol" and MyCol
     * resolve to different names.
     */
    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        return SqlParser.configBuilder()
                        .setCaseSensitive(false)
                        .setQuoting(Quoting.DOUBLE_QUOTE)
                        .setQuotedCasing(Casing.UNCHANGED)
                        .setUnquotedCasing(Casing.TO_LOWER);
    }

    /**
     * Precedence is ignored; the literal is always written as a string by the shared
     * VegaSqlDialect helper.
     */
    @Override
    public void unparseDateTimeLiteral(SqlWriter writer,
                                       SqlAbstractDateTimeLiteral literal,
                                       int leftPrec,
                                       int rightPrec) {
        VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
    }

    @Override
    public boolean supportsWindowFunctions() {
        return false;
    }

}
