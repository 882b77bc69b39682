package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.calcite.VegaRelToSqlConverter;
import com.selrobex.drasator.virtual.vega.cassandra.VegaCassandraDialect;
import com.selrobex.drasator.virtual.vega.elasticsearch.VegaElasticsearchDialect;
import com.selrobex.drasator.virtual.vega.rdbms.ValuesTranslator;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Sets;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.config.Lex;
import org.apache.calcite.config.NullCollation;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.fun.SqlLibraryOperators;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.NlsString;
import org.apache.commons.lang3.mutable.MutableDouble;

/**
 * Add a number of methods to {@link SqlDialect} to handle JDBC features we need
 * (methods to create JDBC statement, cancel queries, get default schemas) and
 * to allow us to use different dialects than Calcite does in some cases.
 *
 * An instance can be created using {@link #create(DatabaseMetaData)}.
 *
 * The interface is designed to be usable either as a mixin (by a {@link SqlDialect}
 * sub-class below) or by delegation by another implementation of SqlDialect.
 */
public interface VegaSqlDialect {
    DatabasePlatform getDb();

    /**
     * The cast throws ClassCastException unless the implementor is itself a SqlDialect.
     * Implementations that delegate to another dialect must override this.
     */
    default SqlDialect getCalciteDialect() {
        return (SqlDialect) this;
    }

    /**
     * Does this dialect require that we emulate a LIMIT clause by a
     * global query limit (if one is available)?
     */
    default boolean requiresManualLimit() {
        return false;
    }

    /**
     * Limit to use together with an OFFSET when no limit was given.
     * A value less than zero means no such limit is used.
     */
    default int defaultLimitToUseWithOffset() {
        // Negative means no limit is added when only an OFFSET is given.
        return -1;
    }

    /**
     * Similar to {@link #requiresManualLimit()}, does this dialect require that
     * we emulate an OFFSET clause? Defaults to {@link #requiresManualLimit()}.
     */
    default boolean requiresManualOffset() {
        // This follows requiresManualLimit unless overridden, so a dialect that emulates LIMIT
        // also emulates OFFSET by default.
        return requiresManualLimit();
    }

    /**
     * Does this dialect requires order by if fetch is used
     */
    default boolean requiresOrderByForLimit() {
        return false;
    }

    /**
     * Does this dialect requires offset keyword when fetch is used
     */
    default boolean requiresOffsetWithFetch() {
        return false;
    }

    /**
     * Does this dialect require that the OrderBy be the outerMost element in a SELECT
     * statement
     */
    default boolean requiresOrderByAtRoot() {
        return false;
    }

    /**
     * Does this dialect require table names to be upper-cased to be found?
     */
    default boolean isTableUpperCased() {
        return false;
    }

    /**
     * Does this dialect support a builtin nullCollation?
     */
    default boolean supportsNullCollation() {
        return false;
    }

    /**
     * Does this dialect support a VALUES clause?
     */
    default boolean supportsValuesList() {
        return false;
    }

    /**
     * Does this dialect support a boolean expression in select list?
     */
    default boolean supportsBooleanExpressionInSelect() {
        return true;
    }

    /**
     * Does this dialect allow for limit with no offset
     */
    default boolean supportsLimit() {
        return true;
    }

    /**
     * Does this dialect allow for offset with no limit
     */
    default boolean supportsOffset() {
        return true;
    }

    /**
     * Does this dialect allow use of primary key optimization during query planning
     */
    default boolean supportsPrimaryKeys() {
        return true;
    }

    /**
     * Does this dialect allow use of foreign key optimization during query planning
     */
    default boolean supportsForeignKeys() {
        return true;
    }

    /**
     * Does this dialect support joins between two globals to ensure they can be executed
     * together
     */
    default boolean supportsGroupingJoins() {
        return true;
    }

    /**
     * Does this dialect support querying nullable fields?
     */
    default boolean supportsNullableFields() {
        return true;
    }

    /**
     * Does this dialect support RANGE for window frames? Defaults to whether
     * the Calcite dialect supports window functions.
     */
    default boolean supportsRange() {
        // Overriders should keep this consistent with requiresOrderByForRange.
        return getCalciteDialect().supportsWindowFunctions();
    }

    /**
     * Does this dialect require a window frame when ORDER BY is used in a window?
     */
    default boolean requiresWindowFrameForOrderBy() {
        return false;
    }

    /**
     * Does this dialect require ORDER BY when RANGE is used for a window frame?
     */
    default boolean requiresOrderByForRange() {
        return false;
    }

    /**
     * Does this dialect provide cardinality estimates for queries
     */
    default boolean providesCardinalityEstimates() {
        return true;
    }

    /**
     * Does this dialect support empty strings?
     */
    default boolean supportsEmptyStrings() {
        return true;
    }

    /**
     * Returns default schema to connect to. Falls back to the catalog if the
     * schema is not available, and to PUBLIC if neither is known.
     */
    default String getDefaultSchema(Connection conn, Properties properties) throws SQLException {
        // Get the schema-name from the JDBC connection.
        // If it is null, default to PUBLIC
        String schemaName;
        // Drivers written against older JDBC interfaces can throw AbstractMethodError for
        // getSchema, so it is caught alongside UnsupportedOperationException. The catalog is
        // consulted only when getSchema throws. A null schema goes straight to PUBLIC.
        try {
            schemaName = conn.getSchema();
        } catch (UnsupportedOperationException | AbstractMethodError e) {
            // The JDBC driver may not implement getSchema
            schemaName = conn.getCatalog();
        }
        if (schemaName == null) {
            schemaName = "PUBLIC";
        }
        return schemaName;
    }

    /**
     * Create a JDBC statement. By default, we set the resultset type to
     * TYPE_FORWARD_ONLY and resultset concurrency type to CONCUR_READ_ONLY.
     *
     * The results from this method get handed to the {@link RelResult}
     * and if these parameters are changed, the {@link RelResult#next()}
     * has to be fixed.
     */
    default Statement createJdbcStatement(Connection conn) throws SQLException {
        return conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Acquire handle that can be used to cancel a statement once it has been initiated.
     */
    default Object getCancellationHandle(Statement stmt) throws SQLException {
        // A null handle is passed back to cancelQuery, and the default cancelQuery ignores it.
        return null;
    }

    /**
     * Cancels a JDBC query.
     */
    default void cancelQuery(Statement stmt, Object cancellationHandle) throws SQLException {
        stmt.cancel();
    }

    /**
     * Get list of messages identifying that a query was cancelled
     */
    default List<String> getCancellationMessages() {
        // A new empty list is returned on each call, so by default no error message is recognised
        // as a cancellation.
        return new ArrayList<String>();
    }

    /**
     * Get a datetime attribute from the jdbc result set.
     *
     * @param theRs     {@link RelResult} we get the output from
     * @param colOffset Column we have to consume for the datetimestamp
     * @return The datetime stamp of the column
     */
    default Literal getDatetimeStamp(RelResult theRs, int colOffset) throws SQLException {
        String theStr = theRs.getString(colOffset);
        // Example: "YYYY-MM-DD hh:mm:ss +5:00" becomes "YYYY-MM-DDThh:mm:ss+05:00". The order
        // matters: the first space must become 'T' before all remaining spaces are removed. The
        // zone pad only matches a single hour digit followed by ":00" at the end of the value.
        return Values.literal(theStr
                        // swap out the first space between date and time for a 'T'
                        .replaceFirst(" ", "T")
                        // remove any remaining spaces, e.g. between time and time zone
                        .replaceAll(" ","")
                        // zero pad a single digit time zone hour following '+' or '-' at the end of the value
                        .replaceAll("([+-])(\\d):00$","$10$2:00")
                , Datatype.DATETIMESTAMP);
    }

    /**
     * Create a cast for a value to a varchar of the default length specified by the dialect
     */
    // Perhaps try to use SqlTypeUtil.convertTypeToSpec() instead of this?
    default RexNode castToVarchar(RelBuilderContext relBldContext, RexNode exprToCast) {
        final RelDataType oldType = exprToCast.getType();
        int newPrecision = defaultVarCharSize();
        // A character-typed input keeps its longer precision, so values are not truncated. For
        // example, VARCHAR(4000) with the default size of 2048 gives VARCHAR(4000).
        if (oldType.getSqlTypeName().getFamily() == SqlTypeFamily.CHARACTER) {
            newPrecision = Math.max(newPrecision, oldType.getPrecision());
        }
        final RelDataType newType = relBldContext.mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, newPrecision);
        // CHAR and ANY inputs are always passed to ensureType. Other types are returned unchanged
        // whenever a least restrictive type with the new VARCHAR exists.
        if (oldType.getSqlTypeName() != SqlTypeName.CHAR && oldType.getSqlTypeName() != SqlTypeName.ANY &&
                // Do not cast if the type is compatible with the VARCHAR type
             relBldContext.mRelBuilder.getTypeFactory().leastRestrictive(Lists.newArrayList(newType,oldType)) != null) {
            return exprToCast;
        } else {
            return relBldContext.mRelBuilder.getRexBuilder().ensureType(newType, exprToCast, true);
        }
    }

    default int defaultVarCharSize() {
        return 2048;
    }
    /**
     * Literal used as the result of ASK queries.
     *
     * @param theRelBuilder RelBuilder to use to build the result.
     */
    default SqlNode literalAskResult(RelBuilder theRelBuilder) {
        return SqlLiteral.createCharString("true", SqlParserPos.ZERO);
    }

    /**
     * Mimic behavior of {@link RelBuilder#literal(Object)} for dialects that return NULL
     * values as ANY types during the {@link RelNode#getRowType()} method instead of
     * simply VARCHAR.
     *
     * @param theRelBuilder Builder that will build the node
     * @param type          type requested of the builder
     * @return The Rex node with the correct literal type support
     */
    default RexNode literalNull(RelBuilder theRelBuilder, RelDataType type) {
        // The requested type is ignored here. Only dialects that report NULL as ANY need to use
        // it.
        return theRelBuilder.literal(null);
    }

    /**
     * Provide getCastSpecs appropriately modified for VegaDialects. Note that since the {@link SqlDialect.Context}
     * instance used to create the VegaSqlDialect will still be applied, this needs to be careful of overriding
     * the work done to initialize. In general it should return a {@link SqlDataTypeSpec} - this should always
     * be safe.
     *
     * @param type The RelDataType to be used
     * @return the cast type
     */
    SqlNode getCastSpec(RelDataType type);

    default SqlNode noCharSetCast(RelDataType type) {
        // The charset argument is null, so the cast spec carries no CHARACTER SET clause. Types
        // other than BasicSqlType go through Calcite's own conversion. A NULL type has no spec, so an
        // untyped null stays a bare NULL, as in Calcite's SqlDialect#getCastSpec.
        if (type.getSqlTypeName() == SqlTypeName.NULL) {
            return null;
        }
        if (type instanceof BasicSqlType) {
            return new SqlDataTypeSpec(
                    new SqlBasicTypeNameSpec(
                            type.getSqlTypeName(),
                            type.getPrecision(),
                            type.getScale(),
                            null,
                            SqlParserPos.ZERO
                    ),
                    SqlParserPos.ZERO
            );
        } else {
            return SqlTypeUtil.convertTypeToSpec(type);
        }
    }

    /**
     * Wrap strings in literal quotes.
     * Used by Calcite to serialize literals.  This method is used by the
     * {@link SqlDialect} implementations to generate sql statements.
     */
    void quoteStringLiteral(StringBuilder theBuf, String theCharsetName, String theValue);

    /**
     * Writes a datetime literal as a quoted string.
     *
     * @param theWriter The sql serializer
     * @param theLiteralDt The datetime literal
     */
    static void unparseDateTimeLiteralAsString(SqlWriter theWriter,
                                               SqlAbstractDateTimeLiteral theLiteralDt) {
        // The value goes inside single quotes with no DATE or TIMESTAMP keyword and no escaping.
        theWriter.literal("'" + theLiteralDt.toFormattedString() + "'");
    }

    // Writes the operands of a pipe (||) concatenation as a CONCAT function call.
    static void unparsePipesAsConcat(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // All operands are passed on, so a chain a || b || c written as one call becomes CONCAT(a,
        // b, c).
        final SqlBasicCall concat = new SqlBasicCall(SqlLibraryOperators.CONCAT_FUNCTION, call.getOperandList().toArray(new SqlNode[0]), SqlParserPos.ZERO);
        concat.unparse(writer, leftPrec, rightPrec);
    }

    default List<String> getIdentifierForTable(RelOptTable theTable) {
        return theTable.getQualifiedName();
    }

    /**
     * Get the column labels for a result set, this can be overridden by dialects
     * that need to adjust the labels.
     *
     * @param theMetadata The result set metadata.
     * @param theColumn   The column to get the label from
     * @return The column label.
     */
    default String getColumnLabel(ResultSetMetaData theMetadata, int theColumn) throws SQLException {
        return theMetadata.getColumnLabel(theColumn);
    }

    /**
     * Gets the default union strategy for the dialect
     */
    default RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.UnionStrategy.DEFAULT;
    }

    /**
     * Return a parser config for this dialect.
     */
    default SqlParser.ConfigBuilder getParserConfig() {
        // Oracle lexical rules apply: identifiers are double-quoted, and unquoted identifiers are
        // upper-cased.
        return SqlParser.configBuilder().setLex(Lex.ORACLE);
    }

    /**
     * Does this dialect support a union strategy.
     *
     * @param theUnionStrategy Union strategy to be supported
     */
    default boolean supportsUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        return true;
    }

    /**
     * Provides a hint as to whether a table should be ignored based on feedback about the objects type and name.
     *
     * @param theTableType Table type reported by {@link java.sql.DatabaseMetaData#getTables}
     * @param theTableName Table name reported by {@link java.sql.DatabaseMetaData#getTables}
     * @return true if table should be ignored
     */
    default boolean ignoreTable(String theTableType, String theTableName) {
        return false;
    }

    /**
     * Converts a query plan back to SQL.
     *
     * @param thePlan                   validated node
     * @param theCharsetHandlingEnabled Whether charset handling is enabled
     */
    default String generateSql(RelNode thePlan, boolean theCharsetHandlingEnabled) {
        final VegaRelToSqlConverter aSqlConverter = new VegaRelToSqlConverter(this, theCharsetHandlingEnabled);
        final SqlNode aSqlNode = aSqlConverter.visitRoot(thePlan).asStatement();
        // The SQL is written with this instance's Calcite dialect, without forcing extra
        // parentheses.
        return aSqlNode.toSqlString(getCalciteDialect(), false).getSql();
    }

    /**
     * A character literal for the SQL of the plan; with charset handling on, dialects that opt in give it the
     * national character prefix (N'...').
     */
    default SqlCharStringLiteral createCharString(RexLiteral theLiteral, boolean theCharsetHandling,
                                                  SqlParserPos thePos) {
        final Object aValue = theLiteral.getValue();
        final boolean aUseCharacterLiteralPrefix = theCharsetHandling && getUseCharacterLiteralPrefix();
        if (aUseCharacterLiteralPrefix && aValue instanceof NlsString) {
            return new NPrefixCharStringLiteral(new NPrefixNlsString((NlsString) aValue), thePos);
        } else {
            return SqlLiteral.createCharString((String) theLiteral.getValue2(), thePos);
        }
    }

    /**
     * Writes a SUBSTRING call in function form under the given name, e.g. SUBSTR(s, 2, 3), for dialects
     * without the SUBSTRING(s FROM 2 FOR 3) form.
     */
    static void unparseSubstr(SqlWriter theWriter, SqlCall theCall, String theFunctionName) {
        final SqlWriter.Frame aFrame = theWriter.startFunCall(theFunctionName);
        for (SqlNode aOperand : theCall.getOperandList()) {
            theWriter.sep(",");
            aOperand.unparse(theWriter, 0, 0);
        }
        theWriter.endFunCall(aFrame);
    }

    default boolean getUseCharacterLiteralPrefix() {
        return false;
    }

    default RelNode buildSingletonRelNode(RelBuilderContext relBldCtx) {
        // The default single-row relation is an empty table scan, not a VALUES clause.
        return new ValuesTranslator.EmptyTableScan(relBldCtx.getCluster());
    }

    /**
     * Default method for obtaining the collection of unique columns and number of rows
     * based on the default implementation to obtain Keys. Each implemented dialect can
     * override this method and provide better and performant solution within the RDBMS.
     * The number of rows is taken from the index metadata: the table statistic if present,
     * otherwise the cardinality of a unique index.
     */
    default Collection<Set<String>> getUniqueColumnsAndRowCount(Connection connection, String theCatalog, String theSchema, String theTable,
                                                                MutableDouble rowCount) throws SQLException {
        final DatabaseMetaData aDbMetadata = connection.getMetaData();
        final Map<String, Set<String>> indexCols = new HashMap<>();

        // Try unique indexes first.
        try (ResultSet aIndex = aDbMetadata.getIndexInfo(theCatalog, theSchema, theTable, false, true)) {
            // Rows come back in driver order, and every statistic row overwrites rowCount. A
            // unique-index cardinality only fills rowCount while it is still NaN. So callers must
            // pass a NaN MutableDouble for that fallback to apply, and a statistic row always wins
            // over an index cardinality.
            while (aIndex.next()) {
                final short getType = aIndex.getShort("TYPE");
                if (getType == DatabaseMetaData.tableIndexStatistic) {
                    // the table statistic indicates record count of entire table
                    rowCount.setValue(aIndex.getDouble("CARDINALITY"));
                } else if (!aIndex.getBoolean("NON_UNIQUE")) {
                    final String indexName = aIndex.getString("INDEX_NAME");
                    // Columns are grouped by index name, so a composite unique index becomes one
                    // set of several columns.
                    Set<String> cols = indexCols.computeIfAbsent(indexName, k -> new HashSet<>());
                    cols.add(aIndex.getString("COLUMN_NAME"));

                    // If no row count is known yet, use the cardinality of the index.
                    if (rowCount.isNaN()) {
                        rowCount.setValue(aIndex.getDouble("CARDINALITY"));
                    }
                }
            }
        }

        // If no unique index is found, try primary key
        if (indexCols.isEmpty()) {
            try (ResultSet aPks = aDbMetadata.getPrimaryKeys(theCatalog, theSchema, theTable)) {
                while (aPks.next()) {
                    // All key columns form one key. PK name can be null, so a fixed name
                    // stands in for it as the key for indexCols.
                    final String colName = aPks.getString("COLUMN_NAME");
                    final String pkName = aPks.getString("PK_NAME");
                    Set<String> cols = indexCols.computeIfAbsent(pkName != null ? pkName : "PRIMARY", k -> new HashSet<>());
                    cols.add(colName);
                }
            }
        }

        // An empty collection means neither unique indexes nor primary keys were reported.
        // rowCount is then left as passed in unless a statistic row set it.
        return indexCols.values();
    }

    /**
     * Whether queries can be cancelled on this dialect.
     *
     * @return true if queries can be cancelled
     */
    default boolean supportsQueryCancellation() {
        return true;
    }

    static VegaSqlDialect getDefault() {
        return getDefault(SqlDialect.EMPTY_CONTEXT);
    }

    static VegaSqlDialect getDefault(SqlDialect.Context c) {
        // The default dialect is tagged ORACLE, but it still quotes identifiers with double
        // quotes.
        return getDefault(DatabasePlatform.ORACLE, c);
    }

    static VegaSqlDialect getDefault(DatabasePlatform db, SqlDialect.Context c) {
        return new VegaDefaultDialect(db, c);
    }

    static VegaSqlDialect create(DatabasePlatform db, int majorVersion) {
        // The enum constant name is used as the product name. No identifier quote string or minor
        // version is set.
        return create(db, SqlDialect.EMPTY_CONTEXT.withDatabaseProductName(db.name())
                .withDatabaseMajorVersion(majorVersion));
    }

    static VegaSqlDialect create(DatabasePlatform db, SqlDialect.Context c) {
        switch (db) {
            case ATHENA:
                return new VegaAthenaDialect(c);
            case BIGQUERY:
                return new VegaBigQueryDialect(c);
            case CASSANDRA:
                // The Cassandra and Elasticsearch dialects are built without the context, so its
                // settings are not applied to them.
                return new VegaCassandraDialect();
            case DB2:
                return new VegaDb2Dialect(c);
            case DEFAULT:
                return new VegaDefaultDialect(DatabasePlatform.DEFAULT, c);
            case DERBY:
                return new VegaDerbyDialect(c);
            case ELASTICSEARCH:
                return new VegaElasticsearchDialect();
            case EXASOL:
                return new VegaExasolDialect(c);
            case H2:
                return new VegaH2Dialect(c);
            case HANA:
                return new VegaHanaDialect(c);
            case HIVE:
                return new VegaHiveDialect(c);
            case IMPALA:
                return new VegaImpalaDialect(c);
            case JIRA:
                return new VegaCdataDialect(c, DatabasePlatform.JIRA);
            case MONGODB:
                // MongoDB has no dialect class of its own and uses the default dialect tagged with
                // the MONGODB platform.
                return getDefault(DatabasePlatform.MONGODB, c);
            case MSSQL:
                return new VegaMssqlDialect(c);
            case MYSQL:
                return new VegaMysqlDialect(c);
            case ORACLE:
                return new VegaOracleDialect(c);
            case POSTGRESQL:
                return new VegaPostgresqlDialect(c);
            case REDSHIFT:
                return new VegaRedshiftDialect(c);
            case REST:
                return new VegaCdataDialect(c, DatabasePlatform.REST);
            case SALESFORCE:
                return new VegaSalesforceDialect(c);
            case SPLUNK:
                return new VegaCdataDialect(c, DatabasePlatform.SPLUNK);
            case SPARKSQL:
                return new VegaSparkSqlDialect(c);
            case SPARKSQL_DATABRICKS:
                return new VegaSparkDatabricksSqlDialect(c);
            case SYBASE:
                return new VegaSybaseDialect(c);
            case TERADATA:
                return new VegaTeradataDialect(c);
            default:
                // The default branch throws IllegalArgumentException for any platform without a
                // case above.
                throw new IllegalArgumentException("Cannot create dialect for : " + db);
        }
    }

    /**
     * Finds an appropriate dialect for a given database connection by checking the DBMS name and creating the
     * corresponding dialect instance.
     *
     * @param conn database connection
     * @return dialect instance
     */
    static VegaSqlDialect create(Connection conn) throws SQLException {
        return create(conn.getMetaData());
    }

    /**
     * Finds an appropriate dialect for a given DBMS by checking the DBMS name and creating the corresponding dialect
     * instance.
     *
     * @param databaseMetaData metadata object of DBMS
     * @return dialect instance
     */
    static VegaSqlDialect create(DatabaseMetaData databaseMetaData) {
        String databaseProductName;
        final int databaseMajorVersion;
        final int databaseMinorVersion;
        final String driverName;
        try {
            databaseProductName = databaseMetaData.getDatabaseProductName();
            databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
            databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
            driverName = databaseMetaData.getDriverName();
        } catch (SQLException e) {
            // A metadata failure is rethrown unchecked, so this overload does not declare
            // SQLException.
            throw new RuntimeException("while detecting database product", e);
        }
        // The name is upper-cased with Locale.ROOT so that matching does not depend on the JVM's
        // default locale.
        String upperProductName = databaseProductName.toUpperCase(Locale.ROOT).trim();
        final String quoteString = getIdentifierQuoteString(databaseMetaData);
        final SqlDialect.Context c =
                SqlDialect.EMPTY_CONTEXT.withDatabaseProduct(SqlDialect.getProduct(databaseProductName, "UNUSED"))
                        .withDatabaseProductName(databaseProductName)
                        .withDatabaseMajorVersion(databaseMajorVersion)
                        .withDatabaseMinorVersion(databaseMinorVersion)
                        .withIdentifierQuoteString(quoteString);
        // REDSHIFT pretends to be POSTGRESQL, so need to check redshift driver.
        if ("POSTGRESQL".equals(upperProductName) && driverName.equals("RedshiftJDBC")) {
            return new VegaRedshiftDialect(c.withDatabaseProduct(SqlDialect.DatabaseProduct.REDSHIFT));
        }
        // Handle historic variants by using switch on upper case.
        switch (upperProductName) {
            case "H2":
                return new VegaH2Dialect(c.withDatabaseProduct(SqlDialect.DatabaseProduct.H2));
            case "APACHE DERBY":
            case "DBMS:CLOUDSCAPE": // Embedded Derby
                return new VegaDerbyDialect(c);
            case "EXASOLUTION":
                return new VegaExasolDialect(c);
            case "ORACLE":
                return new VegaOracleDialect(c);
            case "MYSQL":
            case "MARIADB":
                return new VegaMysqlDialect(c);
            case "HIVE":
            case "APACHE HIVE":
                // The identifier quote is forced to a backtick, whatever the driver reports.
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
            case "GOOGLE BIGQUERY":
                return new VegaBigQueryDialect(c);
            case "SALESFORCE":
                return new VegaSalesforceDialect(c);
            case "SPARK SQL":
                return new VegaSparkSqlDialect(c);
        }
        // Otherwise do prefix matches on product name.
        // This handles the 'Microsoft SQL Server (various)'.
        if (upperProductName.contains("POSTGRE")) {
            return new VegaPostgresqlDialect(c);
        } else if (upperProductName.contains("SQL SERVER")) {
            return new VegaMssqlDialect(c);
        } else if (upperProductName.contains("SYBASE")) {
            return new VegaSybaseDialect(c);
        } else if (upperProductName.startsWith("DB2")) {
            return new VegaDb2Dialect(c);
        } else if (upperProductName.contains("SALESFORCE")) {
            return new VegaSalesforceDialect(c);
        } else if (upperProductName.contains("CDATA JDBC DRIVER FOR JIRA")) {
            return new VegaCdataDialect(c, DatabasePlatform.JIRA);
        } else if (upperProductName.contains("CDATA JDBC DRIVER FOR SPLUNK")) {
            return new VegaCdataDialect(c, DatabasePlatform.SPLUNK);
        } else if (upperProductName.contains("CDATA JDBC DRIVER FOR REST")) {
            return new VegaCdataDialect(c, DatabasePlatform.REST);
        } else {
            // Unrecognised products fall back to the default dialect with double-quoted
            // identifiers.
            return new VegaDefaultDialect(DatabasePlatform.DEFAULT, c);
        }
    }

    static String getIdentifierQuoteString(DatabaseMetaData databaseMetaData) {
        try {
            return databaseMetaData.getIdentifierQuoteString();
        } catch (SQLException e) {
            throw new IllegalArgumentException("cannot deduce identifier quote string", e);
        }
    }

    /**
     * Generate a set of statements describing this {@link VegaSqlDialect}, including its
     * database platform and the settings of its {@link SqlDialect.Context}.
     *
     * @param subject IRI under which all the statements in this set should go.
     * @return a set of statements that represent the VegaSqlDialect.
     */
    default Set<com.drasator.stark.Statement> toRdf(IRI subject) {
        Set<com.drasator.stark.Statement> graph = Sets.newHashSet();
        SqlDialect dialect = getCalciteDialect();

        // The database platform determines which dialect is created when reading it back.
        ToRdf.add(graph, subject, Vocab.DATABASE_PLATFORM, Vocab.iriForDatabasePlatform(getDb()));

        // Quote an empty identifier to find the identifier quotes.
        String identifierQuotes = dialect.quoteIdentifier("");
        // Quoting an empty identifier yields just the open and close quotes. When the dialect does
        // not quote, the result is empty and no identifier quote statement is written.
        if (!identifierQuotes.isEmpty()) {
            // Only the starting quote is kept.
            String quote = identifierQuotes.substring(0, 1);
            // The escaped form is whatever this dialect writes for a lone quote. For example, if
            // the quote is ' and it is doubled to escape, quoting ' gives four quotes, and the two
            // in the middle are the escape.
            ToRdf.add(graph, subject, Vocab.IDENTIFIER_QUOTE_STRING, quote);
        }
        StringBuilder sb = new StringBuilder();
        // The charset name is passed as null, so dialects that add a charset prefix to literals
        // are expected not to add one here.
        quoteStringLiteral(sb, null, "");
        // The round trip assumes quoting an empty value gives exactly an opening and a closing
        // quote. A dialect that adds a prefix or a charset marker fails here with
        // IllegalArgumentException instead of writing broken quotes.
        Preconditions.checkArgument(sb.length() == 2, "Unexpected literal quotes for dialect %s: %s", getDb().toString(), sb.toString());
        // Derive the literal quotes from how this dialect actually quotes literals.
        String literalQuoteString = sb.substring(0, 1);
        String literalEndQuoteString = sb.substring(1, 2);
        // Only one literal quote string is stored, so toRdf refuses any dialect whose opening and
        // closing quotes differ.
        Preconditions.checkArgument(literalQuoteString.equals(literalEndQuoteString), "Expected identical literal begin and end quotes for dialect %s, found %s and %s.",
                      getDb().toString(), literalQuoteString, literalEndQuoteString);
        // The buffer is reused, so it must be cleared before the second quoting call. Otherwise
        // the quotes from the empty value would stay at the front.
        sb.setLength(0);
        quoteStringLiteral(sb, null, literalEndQuoteString);
        // The escaped form of the quote is what remains between the outer quotes.
        String literalEscapedQuote = sb.substring(1, sb.length()-1);

        ToRdf.add(graph, subject, Vocab.LITERAL_QUOTE_STRING, literalQuoteString);
        ToRdf.add(graph, subject, Vocab.LITERAL_ESCAPED_QUOTE, literalEscapedQuote);

        // The database product, null collation and casing are read from the Calcite dialect, so
        // they reflect the context the dialect was created with.
        IRI databaseProduct = Vocab.iriForDatabaseProduct(dialect.getDatabaseProduct());
        ToRdf.add(graph, subject, Vocab.DATABASE_PRODUCT, databaseProduct);

        IRI nullCollation = Vocab.iriForNullCollation(dialect.getNullCollation());
        ToRdf.add(graph, subject, Vocab.NULL_COLLATION, nullCollation);

        ToRdf.add(graph, subject, Vocab.UNQUOTED_CASING, Vocab.iriForCasing(dialect.getUnquotedCasing()));
        ToRdf.add(graph, subject, Vocab.QUOTED_CASING, Vocab.iriForCasing(dialect.getQuotedCasing()));
        ToRdf.add(graph, subject, Vocab.CASE_SENSITIVE, Values.literal(dialect.isCaseSensitive()));
        return graph;
    }

    /**
     * Vocabulary that represents a {@link VegaSqlDialect}: its {@link DatabasePlatform}, its
     * {@link SqlDialect.DatabaseProduct} and the settings of the {@link SqlDialect.Context}
     * used to create it.
     */
    class Vocab {
        public static final String NS = "http://system.drasator.com/registry/vegaSqlDialect/";
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "VegaSqlDialect");
        public static final String DATABASE_PLATFORM_NS = NS + "db/";
        public static final String DATABASE_PRODUCT_NS = NS + "databaseProduct/";
        public static final String NULL_COLLATION_NS = NS + "nullCollation/";
        public static final String CASING_NS = NS + "casing/";

        public static final IRI DATABASE_PLATFORM = Values.iri(NS, "databasePlatform");
        public static final IRI DATABASE_MAJOR_VERSION = Values.iri(NS, "databaseMajorVersion");
        public static final IRI DATABASE_MINOR_VERSION = Values.iri(NS, "databaseMinorVersion");

        public static final IRI IDENTIFIER_QUOTE_STRING = Values.iri(NS, "identifierQuoteString");

        public static final IRI LITERAL_QUOTE_STRING = Values.iri(NS, "literalQuoteString");
        public static final IRI LITERAL_ESCAPED_QUOTE = Values.iri(NS, "literalEscapedQuote");

        public static final IRI DATABASE_PRODUCT = Values.iri(NS, "databaseProduct");

        public static final IRI NULL_COLLATION = Values.iri(NS, "nullCollation");

        // Casing of unquoted identifiers.
        public static final IRI UNQUOTED_CASING = Values.iri(NS, "unquotedCasing");

        // Casing of quoted identifiers.
        public static final IRI QUOTED_CASING = Values.iri(NS, "quotedCasing");

        public static final IRI CASE_SENSITIVE = Values.iri(NS, "caseSensitive");

        public static IRI iriForDatabasePlatform(DatabasePlatform db) {
            return Values.iri(DATABASE_PLATFORM_NS, db.toString());
        }

        public static IRI iriForDatabaseProduct(SqlDialect.DatabaseProduct databaseProduct) {
            return Values.iri(DATABASE_PRODUCT_NS, databaseProduct.toString());
        }

        public static IRI iriForNullCollation(NullCollation nullCollation) {
            return Values.iri(NULL_COLLATION_NS, nullCollation.toString());
        }

        public static Value iriForCasing(Casing casing) {
            return Values.iri(CASING_NS, casing.toString());
        }
    }

    /**
     * Creates a Vega dialect from statements in the {@link Vocab} vocabulary.
     */
    class Loader {
        public static VegaSqlDialect fromRdf(IRI name, StatementsIndex graph) {
            // valueOf throws IllegalArgumentException if the stored platform name is not a
            // DatabasePlatform constant.
            DatabasePlatform db = DatabasePlatform.valueOf(graph.lookupName(name, Vocab.DATABASE_PLATFORM));
            return getLoader(db).fromRdf(name, db, graph);
        }

        /**
         * Only these four platforms have their own loaders. Every other platform rebuilds from the
         * context alone.
         */
        private static VegaSqlDialect.Loader getLoader(DatabasePlatform db) {
            switch (db) {
                case HIVE:
                    return new VegaHiveDialect.Loader();
                case MSSQL:
                    return new VegaMssqlDialect.Loader();
                case MYSQL:
                    return new VegaMysqlDialect.Loader();
                case ORACLE:
                    return new VegaOracleDialect.Loader();
                default:
                    return new Loader();
            }
        }

        /**
         * Reads back exactly the settings toRdf writes. The enum valueOf calls fail if a stored
         * name does not match a constant.
         */
        public SqlDialect.Context contextFromRdf(IRI name, StatementsIndex graph) {
            String identifierQuoteString = graph.lookupString(name, Vocab.IDENTIFIER_QUOTE_STRING);
            String literalQuoteString = graph.lookupString(name, Vocab.LITERAL_QUOTE_STRING);
            String literalEscapedQuote = graph.lookupString(name, Vocab.LITERAL_ESCAPED_QUOTE);
            SqlDialect.DatabaseProduct databaseProduct = SqlDialect.DatabaseProduct.valueOf(graph.lookupName(name, Vocab.DATABASE_PRODUCT));
            NullCollation nullCollation = NullCollation.valueOf(graph.lookupName(name, Vocab.NULL_COLLATION));
            Casing unquotedCasing = Casing.valueOf(graph.lookupName(name, Vocab.UNQUOTED_CASING));
            Casing quotedCasing = Casing.valueOf(graph.lookupName(name, Vocab.QUOTED_CASING));
            boolean caseSensitive = Literal.booleanValue(graph.lookupLiteral(name, Vocab.CASE_SENSITIVE));
            return SqlDialect.EMPTY_CONTEXT
                .withIdentifierQuoteString(identifierQuoteString)
                .withLiteralQuoteString(literalQuoteString)
                .withLiteralEscapedQuoteString(literalEscapedQuote)
                .withDatabaseProduct(databaseProduct)
                .withNullCollation(nullCollation)
                .withUnquotedCasing(unquotedCasing)
                .withQuotedCasing(quotedCasing)
                .withCaseSensitive(caseSensitive);
        }

        /**
         * The platform, not the stored database product, decides which dialect class is created.
         */
        public VegaSqlDialect fromRdf(IRI name, DatabasePlatform db, StatementsIndex graph) {
            return VegaSqlDialect.create(db, contextFromRdf(name, graph));
        }
    }

    /**
     * Default dialect based on Calcite's dialect, quoting identifiers with double quotes.
     */
    class VegaDefaultDialect extends CalciteSqlDialect implements VegaSqlDialect {
        private final DatabasePlatform db;

        VegaDefaultDialect(DatabasePlatform theDb, SqlDialect.Context c) {
            // Any identifier quote in the given context is replaced with a double quote. Because
            // of this, getDefault and the DEFAULT fallback always quote identifiers with double
            // quotes.
            super(c.withIdentifierQuoteString("\""));
            this.db = theDb;
        }

        @Override
        public SqlDialect getCalciteDialect() {
            return this;
        }

        @Override
        public SqlNode getCastSpec(RelDataType type) {
            return noCharSetCast(type);
        }

        @Override
        public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
            // The charset name is ignored. Every occurrence of the closing quote in the value is
            // replaced by the escape. For example, with quote ' and escape '', O'Neil becomes
            // 'O''Neil'.
            buf.append(literalQuoteString);
            buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
            buf.append(literalEndQuoteString);
        }

        @Override
        public DatabasePlatform getDb() {
            return db;
        }
    }
}
