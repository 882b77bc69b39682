package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.commons.lang.mutable.MutableDouble;

/**
 * VegaHanaDialect
 * <p>Implements SAP HANA idiosyncrasies for generating SQL.</p>
 */
public class VegaHanaDialect extends HanaSqlDialect implements VegaSqlDialect {

    /**
     * Constructor for a HANA dialect instance.
     *
     * @param theContext Context object
     */
    public VegaHanaDialect(Context theContext) {
        // The context is used as given, so the quote string comes from the caller rather than from
        // HanaSqlDialect.DEFAULT.
        super(theContext);
    }

    @Override
    public Db getDb() {
        return Db.HANA;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public boolean isTableUpperCased() {
        return true;
    }

    @Override
    public String getDefaultSchema(Connection conn, Properties properties) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // DUMMY is HANA's one-row table, so exactly one row is returned.
            try (ResultSet rs = stmt.executeQuery("select current_schema from dummy")) {
                rs.next();
                return rs.getString(1);
            }
        }
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Unquoted names are upper-cased to match isTableUpperCased; quoted names keep their case.
        return SqlParser.configBuilder()
                        .setUnquotedCasing(Casing.TO_UPPER)
                        .setQuotedCasing(Casing.UNCHANGED)
                        .setQuoting(Quoting.DOUBLE_QUOTE)
                        .setCaseSensitive(false);
    }

    @Override
    public int defaultLimitToUseWithOffset() {
        // When only an offset is requested, this count is used as the limit so all remaining rows
        // come back, e.g. LIMIT 2147483647 OFFSET 10.
        return Integer.MAX_VALUE;
    }

    /**
     * HANA keeps unique constraint info in SYS.CONSTRAINTS and table row count in SYS.M_TABLES. The unique constraint
     * columns are returned and the row count is stored in the given MutableDouble.
     *
     * @param connection DB Connection
     * @param catalogName Catalog Name
     * @param schemaName Schema Name
     * @param tableName Table Name
     * @param rowCount Row count
     *
     * @return Map From UniqueConstraintName -> List Of Column Names In Constraint
     * @throws SQLException On database errors
     */
    @Override
    public Map<String, List<String>> getUniqueColumnsAndRowCount(Connection connection, String catalogName, String schemaName, String tableName, MutableDouble rowCount) throws SQLException {
        // Constraint name mapped to its columns; stays empty when the table has no unique
        // constraints.
        Map<String, List<String>> indexCols = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT CONSTRAINT_NAME,COLUMN_NAME,IS_UNIQUE_KEY FROM SYS.CONSTRAINTS where SCHEMA_NAME = ? AND TABLE_NAME = ?")) {
            statement.setString(1, schemaName);
            statement.setString(2, tableName);
            try (ResultSet constraintRows = statement.executeQuery()) {
                while (constraintRows.next()) {
                    // Rows of non-unique constraints are skipped; a multi-column constraint gets
                    // one row per column, all gathered under one name, e.g. two rows for UQ_A give
                    // [X, Y].
                    if (constraintRows.getBoolean("IS_UNIQUE_KEY")) {
                        String name = constraintRows.getString("CONSTRAINT_NAME");
                        // Columns are listed in the order the rows are returned.
                        List<String> cols = indexCols.computeIfAbsent(name, k -> new ArrayList<>());
                        cols.add(constraintRows.getString("COLUMN_NAME"));
                    }
                }
            }
        }

        try (PreparedStatement statement = connection.prepareStatement("SELECT RECORD_COUNT FROM SYS.M_TABLES WHERE SCHEMA_NAME = ? AND TABLE_NAME = ?")) {
            statement.setString(1, schemaName);
            statement.setString(2, tableName);
            try (ResultSet tableRows = statement.executeQuery()) {
                // If the table has no SYS.M_TABLES row, rowCount keeps the value it came in with.
                if (tableRows.next()) {
                    rowCount.setValue(tableRows.getLong(1));
                }
            }
        }
        return indexCols;
    }
}
