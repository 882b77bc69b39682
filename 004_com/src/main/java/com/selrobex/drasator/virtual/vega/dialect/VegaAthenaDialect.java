/*
 * Athena dialect built on Calcite's Hive dialect. Casts drop the character set, VALUES lists and
 * manual offsets are requested, and primary keys, foreign keys and cardinality estimates are
 * reported as unavailable. The default schema is read from the jdbc.url property rather than
 * queried over the connection.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.Connection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.HiveSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaAthenaDialect extends HiveSqlDialect implements VegaSqlDialect{

    /**
     * matches() must cover the whole URL; the greedy .* finds the last "Schema=", and the
     * group stops at the next semicolon, e.g. "...;Schema=sales;User=x" gives "sales".
     */
    private static final Pattern SCHEMA_PATTERN = Pattern.compile(".*Schema=([^;]*)(;.*)?");

    /**
     * The context is passed through unchanged, so the identifier quote string is whatever the
     * caller's context sets.
     */
    public VegaAthenaDialect(Context theContext) {
        super(theContext);
    }

    @Override
    public Db getDb() {
        return Db.ATHENA;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public boolean supportsValuesList() {
        return true;
    }

    @Override
    public boolean requiresManualOffset() {
        return true;
    }

    @Override
    public boolean supportsPrimaryKeys() {
        return false;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }

    @Override
    public String getDefaultSchema(Connection conn, Properties properties) {
        String url = properties.getProperty("jdbc.url");
        Matcher matcher = SCHEMA_PATTERN.matcher(url);
        // A URL with no Schema= key fails matches(), and "...;Schema=;User=x" yields an empty
        // group; both fall back to "default".
        return matcher.matches() && !matcher.group(1).isEmpty() ? matcher.group(1) : "default";
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Quoted and unquoted identifiers both fold to lower case, so "Sales" and Sales both read
        // as sales.
        return SqlParser.configBuilder()
                        .setUnquotedCasing(Casing.TO_LOWER)
                        .setQuotedCasing(Casing.TO_LOWER)
                        .setQuoting(Quoting.DOUBLE_QUOTE)
                        .setCaseSensitive(false);
    }

    @Override
    public boolean providesCardinalityEstimates() {
        return false;
    }
}
