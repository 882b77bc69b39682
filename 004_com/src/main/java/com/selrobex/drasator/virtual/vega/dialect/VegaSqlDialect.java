package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.selrobex.drasator.virtual.vega.calcite.VegaRelToSqlConverter;
import com.selrobex.drasator.virtual.vega.cassandra.VegaCassandraDialect;
import com.selrobex.drasator.virtual.vega.rdbms.ValuesTranslator;
import com.google.common.annotations.VisibleForTesting;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.calcite.config.Lex;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.NlsString;
import org.apache.commons.lang.mutable.MutableDouble;

public interface VegaSqlDialect {
    /**
     * In support of different dialects having different provider capabilities, implementers who extend this class may provide an explicit
     * name in an enum that can be used by ReWriter implementations to transform the rewritten query Tree depending on the Db in use.
     */
    enum Db {
        ATHENA,
        CASSANDRA,
        DB2,
        DERBY,
        H2,
        HANA,
        HIVE,
        IMPALA,
        MSSQL,
        MYSQL,
        ORACLE,
        POSTGRESQL,
        REDSHIFT,
        SYBASE,
        TERADATA;


        public static Db fromDialectName(String dialectName) {
            // Everything from the first dot on is dropped, so "ORACLE.12.2" resolves to ORACLE.
            // Matching is case-sensitive, and an unknown base name makes valueOf throw
            // IllegalArgumentException.
            String baseDialectName = dialectName.contains(".") ? dialectName.replaceAll("\\..*$", "") : dialectName;
            return Db.valueOf(baseDialectName);
        }
    }

    Db getDb();

    default SqlDialect getCalciteDialect() {
        // This cast throws ClassCastException unless the implementer also extends SqlDialect.
        // Wrappers that only hold a dialect must override this method.
        return (SqlDialect) this;
    }

    // Default methods that are chosen, some arbitrarily, as they work against most of the known providers

    /**
     * If a manual limit must be placed on the provider query
     *
     * @return
     */
    default boolean requiresManualLimit() {
        return false;
    }

    /**
     * Useful in case of manually-added overflows
     *
     * @return
     */
    default int defaultLimitToUseWithOffset() {
        return -1;
    }

    /**
     * If a manual offset must be placed on the provider query. Implies manual limit
     *
     * @return
     */
    default boolean requiresManualOffset() {
        // By default a manual offset follows the manual-limit setting.
        return requiresManualLimit();
    }

    /**
     * If the query must still be ordered for LIMIT to apply
     *
     * @return
     */
    default boolean requiresOrderByForLimit() {
        return false;
    }

    /**
     * If `OFFSET` only works with `FETCH`
     *
     * @return
     */
    default boolean requiresOffsetWithFetch() {
        return false;
    }

    /**
     * If any order by gets pushed to the root
     *
     * @return
     */
    default boolean requiresOrderByAtRoot() {
        return false;
    }

    /**
     * If the table names must be uppercased
     *
     * @return
     */
    default boolean isTableUpperCased() {
        return false;
    }

    /**
     * Append 'NULLS LAST' or similar to ORDER BY queries
     *
     * @return
     */
    default boolean supportsNullCollation() {
        return false;
    }

    /**
     * If the provider supports a VALUES list
     *
     * @return
     */
    default boolean supportsValuesList() {
        return false;
    }

    /**
     * If the provider supports LIMIT
     *
     * @return
     */
    default boolean supportsLimit() {
        return true;
    }

    default boolean supportsPrimaryKeys() {
        return true;
    }

    default boolean supportsForeignKeys() {
        return true;
    }

    /**
     * If the column metadata will produce good row estimates (such as row counts for primary keys)
     *
     * @return
     */
    default boolean providesCardinalityEstimates() {
        return true;
    }

    /**
     * Retrieve the default schema, falling back to the catalog and then to "PUBLIC"
     *
     * @param conn
     * @return
     */
    default String getDefaultSchema(Connection conn, Properties properties) throws SQLException {
        String schemaName;
        try {
            // Older drivers may not implement getSchema, which surfaces as AbstractMethodError.
            // The catalog is consulted only in that case, not when the schema is null.
            schemaName = conn.getSchema();
        } catch (AbstractMethodError | UnsupportedOperationException e) {
            schemaName = conn.getCatalog();
        }
        if (schemaName == null) {
            schemaName = "PUBLIC";
        }
        return schemaName;
    }

    /**
     * Creates a forward-only, read-only statement
     *
     * @param conn
     * @return
     * @throws java.sql.SQLException
     */
    default Statement createJdbcStatement(Connection conn) throws SQLException {
        return conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * By default, just fetch as a string, then coerce the return value to ensure it follows 'dateTtime' format.
     *
     * @param theRs
     * @param colOffset
     * @return
     */
    default Literal getDatetimeStamp(ResultSet theRs, int colOffset) throws SQLException {
        final String theStr = theRs.getString(colOffset);
        // Order matters here. The first space must become 'T' before the remaining spaces are
        // stripped. For example, "yyyy-MM-dd HH:mm:ss +5:00" becomes "yyyy-MM-ddTHH:mm:ss+05:00".
        // A SQL NULL makes getString return null, so callers must check for it first.
        return Values.literal(theStr
                        .replaceFirst(" ", "T") // Some systems return a space instead of T
                        .replaceAll(" ", "")
                        .replaceAll("([+-])(\\d):00$", "$10$2:00"), // Restore a missing leading zero in the zone offset
                Datatype.DATETIMESTAMP);
    }

    /**
     * Generally castToVarchar the type
     * @param theRelBuilder
     * @param exprToCast
     * @return
     */
    default RexNode castToVarchar(RelBuilder theRelBuilder,
                                  RexNode exprToCast) {
        // Non-character expressions become VARCHAR(255). Character-family expressions are returned
        // unchanged, keeping their own length.
        if (exprToCast.getType().getFamily() != SqlTypeFamily.CHARACTER) {
            return theRelBuilder.cast(exprToCast, SqlTypeName.VARCHAR, 255);
        } else {
            return exprToCast;
        }
    }

    /**
     * Handle explicit NULLs
     *
     * @param theRelBuilder
     * @param type
     * @return
     */
    default RexNode literalNull(RelBuilder theRelBuilder,
                        RelDataType type) {
        // The default ignores the requested type and yields an untyped NULL literal.
        return theRelBuilder.literal(null);
    }

    SqlNode getCastSpec(RelDataType type);

    /**
     * Builds a cast type spec without a charset
     *
     * @param type
     * @return
     */
    default SqlNode noCharSetCast(RelDataType type) {
        // Basic types are rebuilt from name, precision and scale with no charset. Other types go
        // through Calcite's generic conversion.
        if (type instanceof BasicSqlType) {
            return new SqlDataTypeSpec(new SqlIdentifier(type.getSqlTypeName().name(), SqlParserPos.ZERO), type.getPrecision(), type.getScale(),
                    null, null, SqlParserPos.ZERO);
        }
        return SqlTypeUtil.convertTypeToSpec(type);
    }

    // Static methods that are meant to be chosen and applied on a per-provider basis

    static void unparseDateTimeLiteralAsString(SqlWriter writer,
                                               SqlAbstractDateTimeLiteral literal) {
        // Dates and times are written as plain quoted strings rather than typed literals such as
        // DATE '...'.
        writer.literal("'" + literal.toFormattedString() + "'");
    }


    static void unparsePipesAsConcat(SqlWriter writer,
                                     SqlCall call,
                                     int leftPrec,
                                     int rightPrec) {
        // The operands of a || call are re-emitted unchanged as arguments to the variadic concat
        // function.
        SqlBasicCall concat = new SqlBasicCall(
                VegaSqlOperatorTable.VARIADIC_CONCAT_FUNCTION,
                call.getOperandList().toArray(new SqlNode[0]),
                SqlParserPos.ZERO);
        concat.unparse(writer, leftPrec, rightPrec);
    }

    /**
     * Occasionally there are different rules for built in table name qualification based on the provider
     * @param theTable
     * @return
     */
    default List<String> getIdentifierForTable(RelOptTable theTable) {
        return theTable.getQualifiedName();
    }

    /**
     * Sometimes column metadata produces a label that we don't support
     * @param theMetadata
     * @param theColumn
     * @return
     */
    default String getColumnLabel(ResultSetMetaData theMetadata, int theColumn)
            throws SQLException {
        return theMetadata.getColumnLabel(theColumn);
    }

    default RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.UnionStrategy.DEFAULT;
    }

    default SqlParser.ConfigBuilder getParserConfig() {
        return SqlParser.configBuilder().setLex(Lex.ORACLE);
    }

    default boolean supportsUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        return true;
    }

    /**
     * Checks if the table is truly exposed to end users
     *
     * Reason being: some drivers return system tables, or other tables
     * @param tableTypeName
     * @param tableName
     * @return
     */
    default boolean ignoreTable(String tableTypeName, String tableName) {
        return false;
    }

    default String generateSql(RelNode thePlan, boolean theCharsetHandling) {
        final VegaRelToSqlConverter aSqlConverter = new VegaRelToSqlConverter(this, theCharsetHandling);

        // The plan's root is converted as child 0 and wrapped as a full statement.
        final SqlNode aSqlNode = aSqlConverter.visitChild(0, thePlan).asStatement();

        // Passing false means parentheses are not forced around every subexpression.
        return aSqlNode.toSqlString(getCalciteDialect(), false).getSql();
    }

    default SqlCharStringLiteral createCharString(RexLiteral theLiteral, boolean theCharsetHandling,
                                           SqlParserPos thePos) {
        final Object aValue = theLiteral.getValue();
        // The N prefix is used only when the caller asks for charset handling and the dialect opts
        // in. The value must also be an NlsString; otherwise a plain string literal is built from
        // getValue2.
        final boolean aUseCharacterLiteralPrefix = theCharsetHandling && getUseCharacterLiteralPrefix();
        if (aUseCharacterLiteralPrefix && aValue instanceof NlsString) {
            final NlsString aNlsString = (NlsString) aValue;
            NPrefixNlsString literal = new NPrefixNlsString(aNlsString);
            return new NPrefixCharStringLiteral(literal, thePos);
        } else {
            return SqlLiteral.createCharString((String) theLiteral.getValue2(), thePos);
        }
    }

    default boolean getUseCharacterLiteralPrefix() {
        return false;
    }

    /**
     * Builds a relational node that produces a single row.
     * @param relBldCtx
     * @return
     */
    default RelNode buildSingletonRelNode(RelBuilderContext relBldCtx) {
        // The default single-row node is an EmptyTableScan on the context's cluster.
        return new ValuesTranslator.EmptyTableScan(relBldCtx.getCluster());
    }

    default Map<String, List<String>> getUniqueColumnsAndRowCount(final Connection connection,
                                                                  final String catalogName,
                                                                  final String schemaName,
                                                                  final String tableName,
                                                                  final MutableDouble rowCount) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();

        // Passing unique=false returns every index, and the loop keeps only the unique ones.
        // Passing approximate=true lets the driver report cached or estimated cardinalities.
        ResultSet indexInfo = metaData.getIndexInfo(catalogName, schemaName, tableName, false, true);

        Map<String, List<String>> indexCols = new HashMap<>();

        while(indexInfo.next()) {
            // Statistic rows carry the table's row count and always overwrite rowCount. A unique
            // index's cardinality is used only while rowCount is still NaN, so callers must pass
            // in NaN for that fallback to take effect.
            if (indexInfo.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                rowCount.setValue(indexInfo.getDouble("CARDINALITY"));
            } else if (!indexInfo.getBoolean("NON_UNIQUE")) {
                String indexName = indexInfo.getString("INDEX_NAME");
                // Columns of a multi-column unique index collect under that index's name, in the
                // order the driver returns the rows.
                List<String> cols = indexCols.computeIfAbsent(indexName, k -> new ArrayList<>());

                cols.add(indexInfo.getString("COLUMN_NAME"));

                if (rowCount.isNaN()) {
                    rowCount.setValue(indexInfo.getDouble("CARDINALITY"));
                }
            }
        }
        indexInfo.close();

        // Primary keys are consulted only when no unique index was found. In that case all key
        // columns are grouped under the primary key's name.
        if (indexCols.isEmpty()) {
            try (ResultSet pks = metaData.getPrimaryKeys(catalogName, schemaName, tableName)) {
                while(pks.next()) {
                    String colName = pks.getString("COLUMN_NAME");
                    String pkName = pks.getString("PK_NAME");
                    List<String> cols = indexCols.computeIfAbsent(pkName != null ? pkName : "PRIMARY", k -> new ArrayList<>());
                    cols.add(colName);
                }
            }
        }

        // The map is empty when the table has neither unique indexes nor primary keys.
        return indexCols;
    }

    /**
     * Vega dialect that wraps a default Calcite dialect.
     */
    class VegaDialectWrapper implements VegaSqlDialect {

        /**
         * The wrapper holds its Calcite dialect rather than being one, hence the getCalciteDialect
         * override.
         */
        private final SqlDialect calciteDialect;
        private final Db db;

        VegaDialectWrapper(Db theDb, SqlDialect theCalciteDialect) {
            db = theDb;
            calciteDialect = theCalciteDialect;
        }

        @Override
        public SqlDialect getCalciteDialect() {
            return calciteDialect;
        }

        @Override
        public SqlNode getCastSpec(RelDataType type) {
            return noCharSetCast(type);
        }

        @Override
        public Db getDb() {
            return db;
        }
    }

    /**
     * Returns an ORACLE-tagged wrapper around the default Calcite dialect.
     * @return
     */
    static VegaSqlDialect getDefault() {
        // This is tagged ORACLE for Db-based rewrites, while SQL is still generated with Calcite's
        // default dialect.
        return new VegaDialectWrapper(Db.ORACLE, CalciteSqlDialect.DEFAULT);
    }

    @VisibleForTesting
    static VegaSqlDialect create(Db db, int majorVersion) {
        // The test context carries only the product name and version, with no quote string.
        // REDSHIFT has no case here and falls through to the exception.
        final SqlDialect.Context c = SqlDialect.EMPTY_CONTEXT
                .withDatabaseProductName(db.name())
                .withDatabaseMajorVersion(majorVersion);
        switch (db) {
            case ATHENA:
                return new VegaAthenaDialect(c);
            case CASSANDRA:
                // The Cassandra dialect does not take the context.
                return new VegaCassandraDialect();
            case DB2:
                return new VegaDb2Dialect(c);
            case DERBY:
                return new VegaDerbyDialect(c);
            case H2:
                return new VegaH2Dialect(c);
            case HANA:
                return new VegaHanaDialect(c);
            case HIVE:
                return new VegaHiveDialect(c);
            case IMPALA:
                return new VegaImpalaDialect(c);
            case MSSQL:
                return new VegaMssqlDialect(c);
            case MYSQL:
                return new VegaMysqlDialect(c);
            case ORACLE:
                return new VegaOracleDialect(c);
            case POSTGRESQL:
                return new VegaPostgresqlDialect(c);
            case SYBASE:
                return new VegaSybaseDialect(c);
            case TERADATA:
                return new VegaTeradataDialect(c);
            default:
                throw new IllegalArgumentException("Cannot create test dialect for : " + db);
        }
    }

    static VegaSqlDialect create(Connection conn) throws SQLException {
        return create(conn.getMetaData());
    }

    static VegaSqlDialect create(DatabaseMetaData databaseMetaData) {
        final String databaseProductName;
        final int databaseMajorVersion;
        final int databaseMinorVersion;
        final String driverName;
        try {
            databaseProductName = databaseMetaData.getDatabaseProductName();
            databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
            databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
            driverName = databaseMetaData.getDriverName();
        } catch (SQLException e) {
            // Metadata failures are rethrown unchecked, so dialect detection never returns a
            // partial result.
            throw new RuntimeException("while detecting database product", e);
        }
        // Root-locale upper-casing keeps the product-name match independent of the JVM's default
        // locale.
        final String upperProductName = databaseProductName.toUpperCase(Locale.ROOT).trim();
        // This throws IllegalArgumentException before any dialect is chosen if the quote string
        // cannot be read.
        final String quoteString = getIdentifierQuoteString(databaseMetaData);

        final SqlDialect.Context c = SqlDialect.EMPTY_CONTEXT
                .withDatabaseProduct(SqlDialect.getProduct(databaseProductName, "UNUSED"))
                .withDatabaseProductName(databaseProductName)
                .withDatabaseMajorVersion(databaseMajorVersion)
                .withDatabaseMinorVersion(databaseMinorVersion)
                .withIdentifierQuoteString(quoteString);
        // The Redshift driver reports its product name as PostgreSQL, so Redshift can only be told
        // apart by driver name. This check must stay ahead of the switch, or Redshift connections
        // would get the PostgreSQL dialect.
        if ("POSTGRESQL".equals(upperProductName) && driverName.equals("RedshiftJDBC")) {
            return new VegaRedshiftDialect(c);
        }
        switch (upperProductName) {
            case "H2":
                // The H2 product is set explicitly instead of relying on the name lookup above.
                return new VegaH2Dialect(c.withDatabaseProduct(SqlDialect.DatabaseProduct.H2));
            case "APACHE DERBY":
            case "DBMS:CLOUDSCAPE":
                return new VegaDerbyDialect(c);
            case "ORACLE":
                return new VegaOracleDialect(c);
            case "MYSQL":
                return new VegaMysqlDialect(c);
            case "HIVE":
            case "APACHE HIVE":
                // Hive always gets backtick quoting, whatever the driver reported.
                return new VegaHiveDialect(c.withIdentifierQuoteString("`"));
            case "IMPALA":
                return new VegaImpalaDialect(c);
            case "MICROSOFT SQL SERVER":
                return new VegaMssqlDialect(c);
            case "POSTGRESQL":
                return new VegaPostgresqlDialect(c);
            case "ADAPTIVE SERVER ENTERPRISE":
                return new VegaSybaseDialect(c);
            case "TERADATA":
                return new VegaTeradataDialect(c);
            case "HDB":
                return new VegaHanaDialect(c);
            case "AWS.ATHENA":
                return new VegaAthenaDialect(c);
            default:
                // Substring and prefix checks run only after every exact name has failed. A name
                // containing several markers gets the first one tested.
                if (upperProductName.contains("POSTGRE")) {
                    return new VegaPostgresqlDialect(c);
                } else if (upperProductName.contains("SQL SERVER")) {
                    return new VegaMssqlDialect(c);
                } else if (upperProductName.contains("SYBASE")) {
                    return new VegaSybaseDialect(c);
                } else if (upperProductName.startsWith("DB2")) {
                    return new VegaDb2Dialect(c);
                } else {
                    // Unrecognised products fall back to the ORACLE-tagged default, so rewriters
                    // keyed on Db will treat them as Oracle.
                    return getDefault();
                }
        }
    }

    /** Returns the database's identifier quote string; throws if it cannot be read.
     */
    static String getIdentifierQuoteString(final DatabaseMetaData databaseMetaData) {
        try {
            return databaseMetaData.getIdentifierQuoteString();
        } catch (SQLException e) {
            // The checked SQLException is converted so callers in the factory path need not
            // declare it.
            throw new IllegalArgumentException("cannot deduce identifier quote string", e);
        }
    }
}
