/*
 * Adapts Calcite's default SQL dialect to Elasticsearch, both for generating SQL and for reading
 * result values back. It reports that foreign keys, nullable fields, query cancellation and window
 * functions are unsupported. It fixes how identifiers, string literals, casts and datetime
 * literals are written, and sets up a parser that accepts double-quoted identifiers and folds
 * unquoted ones to lower case. getDatetimeStamp turns timestamp columns of an ElasticsearchResult
 * into UTC datetime literals, and sends text columns to the interface's default handling.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.RelBuilder;

/**
 * SQL dialect for Elasticsearch. Some features of this dialect are simplified, e.g.
 * {@link #literalAskResult(RelBuilder)} will always return TRUE.
 */
public class VegaElasticsearchDialect extends CalciteSqlDialect implements VegaSqlDialect {

    /**
     * Shared instance for callers that need no separate one; the public constructor still allows
     * more.
     */
    public static final VegaElasticsearchDialect INSTANCE = new VegaElasticsearchDialect();

    public VegaElasticsearchDialect() {
        // Identifiers are wrapped in double quotes, so a column named my field is written as "my
        // field". This matches Quoting.DOUBLE_QUOTE in getParserConfig, so SQL written by this
        // dialect parses back with the same identifiers.
        super(EMPTY_CONTEXT.withIdentifierQuoteString("\""));
    }

    @Override
    public DatabasePlatform getDb() {

        return DatabasePlatform.ELASTICSEARCH;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }

    @Override
    public boolean supportsNullableFields() {
        return false;
    }

    @Override
    public boolean supportsQueryCancellation() {
        return false;
    }

    @Override
    public SqlNode literalAskResult(RelBuilder theRelBuilder) {
        // The builder is ignored, so the result is the same constant TRUE whatever relation the
        // ask is about.
        return SqlLiteral.createBoolean(true, SqlParserPos.ZERO);
    }

    @Override
    public Literal getDatetimeStamp(RelResult theRs, int colOffset) {
        try {
            // The cast means any RelResult other than an ElasticsearchResult fails with
            // ClassCastException. Columns typed VARCHAR hold timestamps as text, so they go to the
            // interface's default conversion instead of getTimestamp.
            if (((ElasticsearchResult) theRs).getType(colOffset).equals("VARCHAR")) {
                return VegaSqlDialect.super.getDatetimeStamp(theRs, colOffset);
            }
            Timestamp timestamp = theRs.getTimestamp(colOffset);
            // Converting in the UTC zone makes the literal independent of the JVM's default time
            // zone.
            final XMLGregorianCalendar aXmlCal =
                    ValueGenerator.timestampToXmlCal(timestamp, TimeZone.getTimeZone(ZoneOffset.UTC));
            return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(aXmlCal),
                    Datatype.DATETIMESTAMP);
        } catch (SQLException theE) {
            // The method cannot throw the checked SQLException, so it is wrapped in the unchecked
            // DrasatorException.
            throw new DrasatorException(theE);
        }
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public void quoteStringLiteral(final StringBuilder buf,
                                   String charsetName,
                                   String val) {
        // charsetName is ignored, so no charset prefix is written. Each end-quote character in the
        // value is replaced by the escaped form. With the context's default single quotes, O'Brien
        // becomes 'O''Brien'.
        buf.append(literalQuoteString);
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Matching is case-insensitive. Unquoted names are lowercased and quoted names keep their
        // case, so MyIndex is read as myindex while "MyIndex" stays MyIndex.
        return SqlParser.configBuilder()
                .setCaseSensitive(false)
                .setQuoting(Quoting.DOUBLE_QUOTE)
                .setQuotedCasing(Casing.UNCHANGED)
                .setUnquotedCasing(Casing.TO_LOWER);
    }

    @Override
    public void unparseDateTimeLiteral(SqlWriter writer,
                                       SqlAbstractDateTimeLiteral literal,
                                       int leftPrec,
                                       int rightPrec) {
        // Datetime literals are written as strings through the shared helper rather than in typed
        // literal syntax; the precedence arguments play no part.
        VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
    }

    @Override
    public boolean supportsWindowFunctions() {
        return false;
    }
}
