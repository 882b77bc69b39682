package com.selrobex.drasator.virtual.vega.calcite;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import org.apache.calcite.adapter.jdbc.JdbcConvention;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Schemas;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

/**
 * The tables and views of one schema of a relational source, read from its JDBC metadata the first time they are
 * asked for. Its tables are scanned by {@link JdbcTableScan}s in the JDBC convention of the source's dialect.
 */
public class VegaJdbcSchema extends AbstractSchema {

    private static final String[] TABLE_TYPES = { "TABLE", "VIEW" };

    private final Supplier<Connection> mConnections;

    private final String mCatalog;

    private final String mSchema;

    private final VegaSqlDialect mDialect;

    private final JdbcConvention mConvention;

    private final Supplier<Map<String, Table>> mTables = Suppliers.memoize(this::readTables);

    private VegaJdbcSchema(Supplier<Connection> theConnections, String theCatalog, String theSchema, VegaSqlDialect theDialect,
                           JdbcConvention theConvention) {
        mConnections = theConnections;
        mCatalog = theCatalog;
        mSchema = theSchema;
        mDialect = theDialect;
        mConvention = theConvention;
    }

    /**
     * The schema to add under the given name to the given parent.
     *
     * @param theConnections gives a new connection to the source on each call; the schema closes it
     */
    public static VegaJdbcSchema create(SchemaPlus theParent, String theName, Supplier<Connection> theConnections,
                                        String theCatalog, String theSchema, VegaSqlDialect theDialect) {
        final Expression aExpression = Schemas.subSchemaExpression(theParent, theName, VegaJdbcSchema.class);
        final JdbcConvention aConvention = JdbcConvention.of(theDialect.getCalciteDialect(), aExpression, theName);
        return new VegaJdbcSchema(theConnections, theCatalog, theSchema, theDialect, aConvention);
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
        try (Connection aConn = mConnections.get()) {
            final DatabaseMetaData aMeta = aConn.getMetaData();
            try (ResultSet aResults = aMeta.getTables(mCatalog, mSchema, null, TABLE_TYPES)) {
                while (aResults.next()) {
                    final String aName = aResults.getString("TABLE_NAME");
                    aTables.put(aName, new VegaJdbcTable(this, aResults.getString("TABLE_CAT"), aResults.getString("TABLE_SCHEM"), aName));
                }
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException(String.format("Unable to read the tables of schema %s: %s", mSchema, e.getMessage()), e);
        }
        return ImmutableMap.copyOf(aTables);
    }

    Supplier<Connection> getConnections() {
        return mConnections;
    }

    VegaSqlDialect getDialect() {
        return mDialect;
    }
}
