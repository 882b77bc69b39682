package com.selrobex.drasator.virtual.vega.calcite;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.google.common.base.Suppliers;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * A table or view of a relational source: its columns are read from the JDBC metadata, its statistics (row count,
 * keys) by {@link VegaStatistic}, both the first time they are asked for.
 */
public class VegaJdbcTable extends AbstractTable implements TranslatableTable {

    private final VegaJdbcSchema mSchema;

    private final String mCatalogName;

    private final String mSchemaName;

    private final String mTableName;

    private final Supplier<VegaStatistic> mStatistic = Suppliers.memoize(this::readStatistic);

    VegaJdbcTable(VegaJdbcSchema theSchema, String theCatalogName, String theSchemaName, String theTableName) {
        mSchema = theSchema;
        mCatalogName = theCatalogName;
        mSchemaName = theSchemaName;
        mTableName = theTableName;
    }

    /**
     * The qualified name of the table as the source knows it: catalog, schema and table where given.
     */
    public SqlIdentifier tableName() {
        final List<String> aNames = new ArrayList<>(3);
        if (mCatalogName != null) {
            aNames.add(mCatalogName);
        }
        if (mSchemaName != null) {
            aNames.add(mSchemaName);
        }
        aNames.add(mTableName);
        return new SqlIdentifier(aNames, SqlParserPos.ZERO);
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory theTypeFactory) {
        final RelDataTypeFactory.Builder aBuilder = theTypeFactory.builder();
        try (Connection aConn = mSchema.getConnections().get()) {
            final DatabaseMetaData aMeta = aConn.getMetaData();
            try (ResultSet aColumns = aMeta.getColumns(mCatalogName, mSchemaName, mTableName, null)) {
                while (aColumns.next()) {
                    final String aName = aColumns.getString("COLUMN_NAME");
                    final int aJdbcType = aColumns.getInt("DATA_TYPE");
                    final int aSize = aColumns.getInt("COLUMN_SIZE");
                    final int aScale = aColumns.getInt("DECIMAL_DIGITS");
                    final boolean isNullable = aColumns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                    aBuilder.add(aName, sqlType(theTypeFactory, aJdbcType, aSize, aScale)).nullable(isNullable);
                }
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException(String.format("Unable to read the columns of %s: %s", tableName(), e.getMessage()), e);
        }
        return aBuilder.build();
    }

    private static RelDataType sqlType(RelDataTypeFactory theTypeFactory, int theJdbcType, int theSize, int theScale) {
        SqlTypeName aTypeName = SqlTypeName.getNameForJdbcType(theJdbcType);
        if (aTypeName == null) {
            // types Calcite doesn't know (e.g. vendor types) are read as they come
            aTypeName = SqlTypeName.ANY;
        }
        if (theSize > 0 && aTypeName.allowsScale()) {
            final int aPrecision = Math.min(theSize, theTypeFactory.getTypeSystem().getMaxPrecision(aTypeName));
            return theTypeFactory.createSqlType(aTypeName, aPrecision, Math.max(theScale, 0));
        }
        if (theSize > 0 && aTypeName.allowsPrecNoScale()) {
            final int aPrecision = Math.min(theSize, theTypeFactory.getTypeSystem().getMaxPrecision(aTypeName));
            return theTypeFactory.createSqlType(aTypeName, aPrecision);
        }
        return theTypeFactory.createSqlType(aTypeName);
    }

    @Override
    public Statistic getStatistic() {
        return mStatistic.get();
    }

    private VegaStatistic readStatistic() {
        try {
            return VegaStatistic.of(mSchema.getConnections(), mSchema.getDialect(), mCatalogName, mSchemaName, mTableName);
        }
        catch (SQLException e) {
            throw new IllegalStateException(String.format("Unable to read the statistics of %s: %s", tableName(), e.getMessage()), e);
        }
    }

    @Override
    public RelNode toRel(RelOptTable.ToRelContext theContext, RelOptTable theTable) {
        return new JdbcTableScan(theContext.getCluster(), theTable, this, mSchema.getConvention());
    }

    @Override
    public String toString() {
        return "VegaJdbcTable {" + tableName() + "}";
    }
}
