package com.selrobex.drasator.virtual.vega.calcite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcDataSource;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;

import org.apache.calcite.adapter.jdbc.JdbcConvention;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Schemas;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

/**
 * The tables and views of one schema of a relational data source, as the data source's metadata cache knows
 * them, read the first time they are asked for. Its tables are scanned by {@link JdbcTableScan}s in the JDBC
 * convention of the source's dialect.
 */
public class VegaJdbcSchema extends AbstractSchema {

    private final JdbcDataSource mDataSource;

    private final String mSchema;

    private final JdbcConvention mConvention;

    private final Supplier<Map<String, Table>> mTables = Suppliers.memoize(this::readTables);

    private VegaJdbcSchema(JdbcDataSource theDataSource, String theSchema, JdbcConvention theConvention) {
        mDataSource = theDataSource;
        mSchema = theSchema;
        mConvention = theConvention;
    }

    /**
     * The schema of the data source named {@code theName}, to add under that name to the given parent.
     */
    public static VegaJdbcSchema create(SchemaPlus theParent, String theName, JdbcDataSource theDataSource) {
        final Expression aExpression = Schemas.subSchemaExpression(theParent, theName, VegaJdbcSchema.class);
        final JdbcConvention aConvention = JdbcConvention.of(theDataSource.getDialect().getCalciteDialect(), aExpression, theName);
        return new VegaJdbcSchema(theDataSource, theName, aConvention);
    }

    public JdbcConvention getConvention() {
        return mConvention;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    protected Map<String, Table> getTableMap() {
        return mTables.get();
    }

    private Map<String, Table> readTables() {
        final Map<String, Table> aTables = new LinkedHashMap<>();
        for (QualifiedTableName aTable : mDataSource.getTables(mDataSource.getCatalog(), mSchema)) {
            aTables.put(aTable.getTableName(), new VegaJdbcTable(this, aTable));
        }
        return ImmutableMap.copyOf(aTables);
    }

    JdbcDataSource getDataSource() {
        return mDataSource;
    }

    VegaSqlDialect getDialect() {
        return mDataSource.getDialect();
    }
}
