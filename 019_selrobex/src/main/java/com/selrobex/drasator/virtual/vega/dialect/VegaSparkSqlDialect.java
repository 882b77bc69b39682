/*
 * Adapts Calcite's Spark SQL dialect so that identifiers are back-ticked and folded to lower case
 * and the default schema is default. Primary and foreign keys, nullable fields, OFFSET and
 * grouping joins are reported unsupported. Table statistics come from SHOW TABLE EXTENDED:
 * INFO_STATISTICS_PATTERN matches the information text to fill in a row count, and no
 * unique-column sets are returned. Column labels lose any qualifier, CONCAT is written with pipes,
 * and embedded unions are the default strategy.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.RelUnions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.SparkSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.commons.lang3.mutable.MutableDouble;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VegaSparkSqlDialect extends SparkSqlDialect implements VegaSqlDialect  {

    private static final Logger LOGGER = LoggerFactory.getLogger(VegaSparkSqlDialect.class);
    /**
     * Matches the whole information text across lines and captures the row count after the byte
     * count. For example, "Statistics: 2048 bytes, 37 rows" followed by a newline captures 37, but
     * "rows" at the very end of the text does not match, because a non-word character must follow
     * it.
     */
    public static final Pattern INFO_STATISTICS_PATTERN = Pattern.compile("(?s).*Statistics:\\s+\\d+\\s+bytes,\\s+(\\d+)\\s+rows\\W.*");

    public VegaSparkSqlDialect(SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.SPARKSQL;
    }

    @Override
    public String getDefaultSchema(Connection conn, Properties properties) throws SQLException {
        return "default";
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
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
    public boolean supportsNullableFields() {
        return false;
    }

    @Override
    public boolean supportsOffset() {
        return false;
    }

    @Override
    public boolean supportsGroupingJoins() {
        return false;
    }

    @Override
    public Collection<Set<String>> getUniqueColumnsAndRowCount(Connection connection, String catalogName, String schemaName,
            String tableName, MutableDouble rowCount) throws SQLException {
        // read the row count from the statistics in the "information" column of SHOW TABLE EXTENDED
        try (PreparedStatement ps = connection.prepareStatement("show table extended like ?")) {
            // The table name is bound as the LIKE pattern, and only the first returned row is
            // examined.
            ps.setString(1,  tableName);
            try (ResultSet rs = ps.executeQuery()){
                if (rs.next()) {
                    String infoString = rs.getString("information");
                    Matcher m = INFO_STATISTICS_PATTERN.matcher(infoString);
                    if (m.matches()) {
                        // rowCount is left untouched when no row comes back or the text lacks the
                        // statistics pattern.
                        rowCount.setValue(Double.parseDouble(m.group(1)));
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception from the query or the parsing is logged at debug level and swallowed,
            // and the method still returns the empty set.
            LOGGER.debug(String.format("Failed to retrieve row count for table %s.%s", schemaName, tableName), ex);
        }
        return Collections.emptySet();
    }

    @Override
    public String getColumnLabel(ResultSetMetaData theMetadata, int theColumn) throws SQLException {
        // strip everything up to and including the last dot from the column label
        return VegaSqlDialect.super.getColumnLabel(theMetadata, theColumn).replaceAll(".*\\.", "");
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Back-ticks quote identifiers, and both quoted and unquoted names fold to lower case, so
        // matching ignores case.
        return SqlParser.configBuilder()
                            .setQuoting(Quoting.BACK_TICK)
                            .setUnquotedCasing(Casing.TO_LOWER)
                            .setQuotedCasing(Casing.TO_LOWER)
                            .setCaseSensitive(false);
    }

    @Override
    public RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.UnionStrategy.EMBEDDED;
    }

    @Override
    public boolean supportsUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        switch(theUnionStrategy) {
            case COALESCED:
                return true;
            default:
                return true;
        }
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // Only CONCAT is rewritten here, using the shared pipe form from VegaSqlDialect; every
        // other call goes to Calcite's Spark dialect.
        if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
            VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public List<String> getCancellationMessages() {
        // Returns a new list on each call, holding the two cancellation message texts this dialect
        // lists.
        List<String> aMessages = new ArrayList<>();
        aMessages.add("The operation was canceled");
        aMessages.add("Operation is canceled");
        return aMessages;
    }
}
