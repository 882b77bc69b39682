package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlDialectFactoryImpl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.dialect.H2SqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;
import org.openrdf.model.Literal;

/**
 * Interface of various things that can have unique meaning depending on the target SQL dialect.
 */
public interface VegaSqlDialect {
    /**
     * Get Calcite's dialect
     */
    default SqlDialect getCalciteDialect() {
        // This cast only works when the implementing class is itself a SqlDialect. Wrappers that
        // hold a dialect instead must override this method, as VegaDialectWrapper does.
        return (SqlDialect) this;
    }

    /**
     * Are we forced to add LIMIT statement manually?
     */
    default boolean requiresManualLimit() {
        return false;
    }

    /**
     * Is ORDER BY clause required when we add LIMIT statement manually
     */
    default boolean requiresOrderByForLimit() {
        return false;
    }

    /**
     * Is OFFSET required when we add FETCH clause?
     */
    default boolean requiresOffsetWithFetch() {
        return false;
    }

    /**
     * Is ORDER BY required in the top level SELECT?
     */
    default boolean requiresOrderByAtRoot() {
        return false;
    }

    /**
     * Does this database support ASC/DESC null collation.
     */
    default boolean supportsNullCollation() {
        // Only Oracle, DB2 and PostgreSQL report support; every other product, including unknown
        // ones, gets false.
        switch (getCalciteDialect().getDatabaseProduct()) {
            case ORACLE:
            case DB2:
            case POSTGRESQL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Does this database support VALUES LIST in CTEs?
     */
    default boolean supportsValuesList() {
        return false;
    }

    /**
     * Get schema name or PUBLIC if not available
     *
     * @param conn database connection
     * @return schema name
     * @throws SQLException
     */
    default String getSchema(Connection conn) throws SQLException {
        String schemaName = conn.getSchema();
        // When the driver reports no current schema, "PUBLIC" is used.
        if (schemaName == null) {
            schemaName = "PUBLIC";
        }
        return schemaName;
    }

    /**
     * Returns a dateTimeStamp literal from the value of the specified column in the supplied result set, normalizing
     * the string returned by {@link ResultSet#getString(int)}.
     */
    default Literal getDatetimeStamp(ResultSet theRs, int colOffset) throws SQLException {
        String theStr = theRs.getString(colOffset);
        // Example: "2020-01-02 03:04:05 +5:00" becomes "2020-01-02T03:04:05+5:00" and then
        // "2020-01-02T03:04:05+05:00". Only the first space becomes the date/time separator, and
        // any remaining spaces are removed.
        return Values.literal(theStr.replaceFirst(" ", "T")
                .replaceAll(" ", "")
                .replaceAll("([+-])(\\d):00$", "$10$2:00"),
                DrasatorValueFactory.Datatype.DATETIMESTAMP);
    }

    /**
     * Get JDBC type (see {@link java.sql.Types#JAVA_OBJECT} for example)
     * @param metadata result metadata
     * @param col column number (starting from 1)
     * @return JDBC type
     */
    default int getJdbcType(ResultSetMetaData metadata, int col) throws SQLException {
        return metadata.getColumnType(col);
    }

    /**
     * Represent expression {@code exprToCast} cast to VARCHAR
     */
    default RexNode castToVarchar(RelBuilder theRelBuilder, RexNode exprToCast) {
        // The VARCHAR length is always 255, whatever the length of the source expression.
        return theRelBuilder.cast(exprToCast, SqlTypeName.VARCHAR, 255);
    }

    /**
     * Represents NULL literal of the type specified.
     */
    default RexNode literalNull(RelBuilder theRelBuilder, RelDataType type) {
        /* Typed NULL literals may produce SQL that is not valid for some dialects (e.g. CAST('NULL' AS TEXT)),
         * so use normal NULLs in this step. */
        return theRelBuilder.literal(null);
    }

    /**
     * Build (in {@link RelBuilder}) a left-leaning binary tree of calls to {@code operator}
     *
     * @param theRelBuilder builder that will create the calls
     * @param operator call operator
     * @param theArguments input arguments
     * @return the operator call
     */
    static RexNode buildBinaryOpTree(RelBuilder theRelBuilder, SqlOperator operator, List<RexNode> theArguments) {
        // At least two arguments are required, or get(1) throws. Example: [a, b, c, d] gives ((a
        // op b) op c) op d.
        RexNode r = theRelBuilder.call(operator, theArguments.get(0), theArguments.get(1));

        // Starts at 2 because the first two arguments were already combined above.
        for (int i = 2; i < theArguments.size(); i++) {
            r = theRelBuilder.call(operator, r, theArguments.get(i));
        }

        return r;
    }

    /**
     * Build string concat expression.
     * Always built as a tree of binary calls.
     */
    default RexNode concat(RelBuilder theRelBuilder, List<RexNode> theArguments) {
        return buildBinaryOpTree(theRelBuilder, SqlStdOperatorTable.CONCAT, theArguments);
    }

    /**
     * Represent provided type as SqlNode without a character set, if the type is a basic SQL type.
     * <p>Do not use this method for casting for other operations, as it can cause unexpected behavior.</p>
     */
    default SqlNode noCharSetCast(RelDataType type) {
        // Basic types are rebuilt from name, precision and scale with a null character set. All
        // other types go through Calcite's own conversion, which keeps their full spec.
        if (type instanceof BasicSqlType) {
            return new SqlDataTypeSpec(
                    new SqlIdentifier(type.getSqlTypeName().name(), SqlParserPos.ZERO),
                    type.getPrecision(),
                    type.getScale(),
                    null,
                    null,
                    SqlParserPos.ZERO);
        }
        else {
            return SqlTypeUtil.convertTypeToSpec(type);
        }
    }

    /**
     * Get identifier for a given table
     */
    default List<String> getIdentifierForTable(RelOptTable theTable) {
        return theTable.getQualifiedName();
    }

    /**
     * Get the column label on the supplied result set meta data.
     *
     * @param theMetadata the result set metadata
     * @param theColumn the result set column index
     */
    default String getColumnLabel(ResultSetMetaData theMetadata, int theColumn) throws SQLException {
        return theMetadata.getColumnLabel(theColumn);
    }

    /**
     * Determine the default union strategy to use for the dialect.
     */
    default RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.DEFAULT_STRATEGY;
    }

    /**
     * Determine if this dialect supports the union strategy based upon the supplied {@link RelUnions.UnionStrategy union strategy}.
     */
    default boolean supportsUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        return true;
    }

    /**
     * Default implementation - simply delegates to Calcite default dialect
     */
    static VegaSqlDialect getDefault() {
        return new VegaDialectWrapper(CalciteSqlDialect.DEFAULT);
    }

    /**
     * Create dialect for given product (for testing purposes only)
     */
    @VisibleForTesting
    static VegaSqlDialect create(SqlDialect.DatabaseProduct db, int majorVersion, String quoteString) {
        // Only the five products listed below are supported here; any other product throws.
        SqlDialect.Context c = SqlDialect.EMPTY_CONTEXT
                .withDatabaseProduct(db)
                .withDatabaseProductName(db.name())
                .withDatabaseMajorVersion(majorVersion)
                .withIdentifierQuoteString(quoteString);

        // Unlike the metadata-based factory, this one has no fallback for unknown products.
        switch (db) {
            case ORACLE:
                return new VegaOracleDialect(c);
            case POSTGRESQL:
                return new VegaPostgresqlDialect(c);
            case DERBY:
                return new VegaDerbyDialect(c);
            case MSSQL:
                return new VegaMssqlDialect(c);
            case MYSQL:
                return new VegaMysqlDialect(c);
            default:
                throw new IllegalArgumentException("Cannot create test dialect for : " + db);
        }
    }

    /**
     * Create Vega SQL dialect by analysing JDBC metadata
     */
    static VegaSqlDialect create(DatabaseMetaData databaseMetaData) {
        String databaseProductName;
        int databaseMajorVersion;
        int databaseMinorVersion;
        try {
            databaseProductName = databaseMetaData.getDatabaseProductName();
            databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
            databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
        }
        catch (SQLException e) {
            // Checked metadata errors are rethrown unchecked, so the factory methods declare no
            // exceptions.
            throw new RuntimeException("while detecting database product", e);
        }
        // Locale.ROOT keeps matching independent of the JVM default locale. Trim removes
        // surrounding whitespace that some drivers report.
        final String upperProductName = databaseProductName.toUpperCase(Locale.ROOT).trim();

        final String quoteString = getIdentifierQuoteString(databaseMetaData);
        // The second argument to getProduct is a version string and is passed only as a
        // placeholder. The full, untrimmed product name is kept in the context.
        SqlDialect.Context c = SqlDialect.EMPTY_CONTEXT
                .withDatabaseProduct(SqlDialect.getProduct(databaseProductName, "UNUSED"))
                .withDatabaseProductName(databaseProductName)
                .withDatabaseMajorVersion(databaseMajorVersion)
                .withDatabaseMinorVersion(databaseMinorVersion)
                .withIdentifierQuoteString(quoteString);

        // Products may report different names, so several names can map to the same dialect.
        switch (upperProductName) {
            case "H2":
                return new VegaDialectWrapper(new H2SqlDialect(c));
            case "APACHE DERBY":
            case "DBMS:CLOUDSCAPE":
                // Use our own dialect instead of Calcite's implementation.
                return new VegaDerbyDialect(c);
            case "ORACLE":
                return new VegaOracleDialect(c);
            case "MYSQL":
                return new VegaMysqlDialect(c);
            case "HIVE":
            case "APACHE HIVE":
                // Hive always gets the HIVE product and a backtick quote, overriding what the
                // metadata reported.
                return new VegaHiveDialect(c
                        .withDatabaseProduct(SqlDialect.DatabaseProduct.HIVE)
                        .withIdentifierQuoteString("`"));
            default:
                // Fall back to matching parts of the product name.
                if (upperProductName.contains("POSTGRE")) {
                    return new VegaPostgresqlDialect(c);
                }
                else if (upperProductName.contains("SQL SERVER")) {
                    return new VegaMssqlDialect(c);
                }
                // Use Calcite's method
                SqlDialectFactoryImpl sqlDialectFactory = new SqlDialectFactoryImpl();
                // Calcite's factory reads the metadata again. If it cannot recognise the product
                // either, the plain Calcite default dialect is used instead of an UNKNOWN one.
                SqlDialect aCalciteDialect = sqlDialectFactory.create(databaseMetaData);

                switch (aCalciteDialect.getDatabaseProduct()) {
                    case UNKNOWN:
                        return VegaSqlDialect.getDefault();
                    default:
                        return new VegaDialectWrapper(aCalciteDialect);
                }
        }
    }

    /**
     * Simply wraps existing Calcite dialect
     */
    class VegaDialectWrapper implements VegaSqlDialect {
        private final SqlDialect calciteDialect;

        VegaDialectWrapper(SqlDialect theCalciteDialect) {
            this.calciteDialect = theCalciteDialect;
        }

        @Override
        public SqlDialect getCalciteDialect() {
            // Overrides the default cast, so any Calcite dialect can be used without subclassing
            // it.
            return calciteDialect;
        }
    }

    /**
     * Get identifier quoting string or throw error if it's not available.
     */
    static String getIdentifierQuoteString(DatabaseMetaData databaseMetaData) {
        final String quoteString;
        try {
            quoteString = databaseMetaData.getIdentifierQuoteString();
        }
        catch (SQLException e) {
            // The SQLException is kept as the cause. Whatever value the driver returns, including
            // null, is passed through unchanged.
            throw new IllegalArgumentException("cannot deduce identifier quote string", e);
        }
        return quoteString;
    }
}
