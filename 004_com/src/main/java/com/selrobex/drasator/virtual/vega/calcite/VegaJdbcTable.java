package com.selrobex.drasator.virtual.vega.calcite;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * A table or view of a relational data source: its columns and its statistics (row count, keys, foreign keys)
 * come from the data source's metadata for the table, read the first time they are asked for.
 */
public class VegaJdbcTable extends AbstractTable implements TranslatableTable {

    private final VegaJdbcSchema mSchema;

    private final QualifiedTableName mTable;

    private final Supplier<JdbcTableMetadata> mMetadata = Suppliers.memoize(this::readMetadata);

    VegaJdbcTable(VegaJdbcSchema theSchema, QualifiedTableName theTable) {
        mSchema = theSchema;
        mTable = theTable;
    }

    /**
     * The qualified name of the table as the source knows it: catalog, schema and table where given.
     */
    public SqlIdentifier tableName() {
        final List<String> aNames = new ArrayList<>(3);
        if (mTable.getCatalogName() != null) {
            aNames.add(mTable.getCatalogName());
        }
        if (mTable.getSchemaName() != null) {
            aNames.add(mTable.getSchemaName());
        }
        aNames.add(mTable.getTableName());
        return new SqlIdentifier(aNames, SqlParserPos.ZERO);
    }

    /**
     * The schema (or, for sources without schemas, the catalog) and the name of the table, as foreign keys name
     * their parent table.
     */
    public Pair<String, String> schemaTablePair() {
        return Pair.create(mTable.getSchemaName() != null ? mTable.getSchemaName() : mTable.getCatalogName(), mTable.getTableName());
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory theTypeFactory) {
        final RelDataTypeFactory.Builder aBuilder = theTypeFactory.builder();
        for (ColumnMetadata aColumn : mMetadata.get().getColumns().values()) {
            aBuilder.add(aColumn.getColumnName(), sqlType(theTypeFactory, aColumn.getDataType(), aColumn.getColSize(), aColumn.getDecimalDigits()))
                    .nullable(aColumn.getNullability());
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

    /**
     * Row count, keys and foreign keys of the table, from the data source's metadata.
     */
    @Override
    public VegaStatistic getStatistic() {
        return VegaStatistic.of(mMetadata.get());
    }

    private JdbcTableMetadata readMetadata() {
        final JdbcTableMetadata aMetadata = mSchema.getDataSource().getTableMetadata(mTable);
        if (aMetadata == null) {
            throw new IllegalStateException(String.format("No metadata for table %s", tableName()));
        }
        return aMetadata;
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
