/*
 * Exposes one Cassandra table or materialized view to Calcite, reading its columns, keys and
 * clustering order from the keyspace metadata anew on every call, so each answer follows the
 * current schema. getRowType maps each CQL column type to a SQL type, in the metadata's column
 * order. getClusteringOrder gives field positions in that same order. toRel turns the table into a
 * logical scan and shares one scan per planner cluster through the schema's cache.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.datastax.driver.core.AbstractTableMetadata;
import com.datastax.driver.core.ClusteringOrder;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Session;
import com.google.common.base.Preconditions;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * A Cassandra table or materialized view: its columns, partition key and clustering columns from the keyspace
 * metadata. The CQL converters need its keys, since CQL filters only on partition keys and clustering columns in
 * their order.
 */
public class CassandraTable extends AbstractTable implements TranslatableTable {

    /**
     * Owner of the scan cache that toRel reads and fills.
     */
    private final CassandraSchema mSchema;

    private final Session mSession;

    private final KeyspaceMetadata mKeyspace;

    private final String mName;

    /**
     * True to look the name up among the keyspace's materialized views instead of its tables; the
     * four-argument constructor passes false.
     */
    private final boolean mView;

    public CassandraTable(CassandraSchema theSchema, Session theSession, KeyspaceMetadata theKeyspace, String theName) {
        this(theSchema, theSession, theKeyspace, theName, false);
    }

    public CassandraTable(CassandraSchema theSchema, Session theSession, KeyspaceMetadata theKeyspace, String theName,
                          boolean theView) {
        mSchema = theSchema;
        mSession = theSession;
        mKeyspace = theKeyspace;
        mName = theName;
        mView = theView;
    }

    /**
     * The identifier in CQL's quotes, which keep its case: <code>"userId"</code>.
     */
    public static String quoteIdentifier(String theIdentifier) {
        // Each embedded quote is doubled so the result stays one identifier: my"col becomes
        // "my""col".
        return '"' + theIdentifier.replace("\"", "\"\"") + '"';
    }

    public static List<String> quoteIdentifiers(List<String> theIdentifiers) {
        return theIdentifiers.stream().map(CassandraTable::quoteIdentifier).collect(Collectors.toList());
    }

    private AbstractTableMetadata metadata() {
        // The name goes to the driver quoted, so it is matched with its case kept. Nothing is
        // cached, so each getter below does its own lookup.
        final AbstractTableMetadata aMetadata = mView ? mKeyspace.getMaterializedView(quoteIdentifier(mName))
                                                      : mKeyspace.getTable(quoteIdentifier(mName));
        // An unknown name throws NullPointerException with a message such as "Unknown table:
        // users". Every getter that needs metadata fails this way once the table is gone.
        return Preconditions.checkNotNull(aMetadata, "Unknown %s: %s", mView ? "materialized view" : "table", mName);
    }

    public String getName() {
        return mName;
    }

    public boolean isView() {
        return mView;
    }

    public Session getSession() {
        return mSession;
    }

    public List<String> getPartitionKeys() {
        // Names in partition-key order, which is the order CQL needs to restrict them in.
        return names(metadata().getPartitionKey());
    }

    public List<String> getClusteringKeys() {
        return names(metadata().getClusteringColumns());
    }

    /**
     * The order the table keeps its rows in within a partition: its clustering columns, by their position in the
     * row type, each ascending or descending.
     */
    public List<RelFieldCollation> getClusteringOrder() {
        final AbstractTableMetadata aMetadata = metadata();
        // Positions come from getColumns, the same list getRowType builds its fields from, so each
        // index is that column's field number in the row type.
        final List<String> aColumns = names(aMetadata.getColumns());
        final List<ColumnMetadata> aClustering = aMetadata.getClusteringColumns();
        // One order per clustering column, paired with it by index.
        final List<ClusteringOrder> aOrders = aMetadata.getClusteringOrder();
        final List<RelFieldCollation> aResult = new ArrayList<>(aClustering.size());
        for (int i = 0; i < aClustering.size(); i++) {
            // With columns [id, ts, seq], ts clustered DESC and seq ASC, the result is [(1,
            // DESCENDING), (2, ASCENDING)].
            final RelFieldCollation.Direction aDirection = aOrders.get(i) == ClusteringOrder.DESC
                                                           ? RelFieldCollation.Direction.DESCENDING
                                                           : RelFieldCollation.Direction.ASCENDING;
            aResult.add(new RelFieldCollation(aColumns.indexOf(aClustering.get(i).getName()), aDirection));
        }
        return aResult;
    }

    private static List<String> names(List<ColumnMetadata> theColumns) {
        return theColumns.stream().map(ColumnMetadata::getName).collect(Collectors.toList());
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory theTypeFactory) {
        final RelDataTypeFactory.Builder aBuilder = theTypeFactory.builder();
        // Every field is declared nullable, key columns included.
        for (ColumnMetadata aColumn : metadata().getColumns()) {
            aBuilder.add(aColumn.getName(), theTypeFactory.createSqlType(sqlType(aColumn))).nullable(true);
        }
        return aBuilder.build();
    }

    private static SqlTypeName sqlType(ColumnMetadata theColumn) {
        // UUID, TIMEUUID and INET become text. VARINT has no fixed width, so it shares DECIMAL.
        // CQL FLOAT is single precision, hence REAL rather than FLOAT. COUNTER is a 64-bit count,
        // hence BIGINT.
        switch (theColumn.getType().getName()) {
            case ASCII:
            case TEXT:
            case VARCHAR:
            case UUID:
            case TIMEUUID:
            case INET:
                return SqlTypeName.VARCHAR;
            case BOOLEAN:
                return SqlTypeName.BOOLEAN;
            case TINYINT:
                return SqlTypeName.TINYINT;
            case SMALLINT:
                return SqlTypeName.SMALLINT;
            case INT:
                return SqlTypeName.INTEGER;
            case BIGINT:
            case COUNTER:
                return SqlTypeName.BIGINT;
            case VARINT:
            case DECIMAL:
                return SqlTypeName.DECIMAL;
            case FLOAT:
                return SqlTypeName.REAL;
            case DOUBLE:
                return SqlTypeName.DOUBLE;
            case DATE:
                return SqlTypeName.DATE;
            case TIME:
                return SqlTypeName.TIME;
            case TIMESTAMP:
                return SqlTypeName.TIMESTAMP;
            case BLOB:
                return SqlTypeName.VARBINARY;
            default:
                // collections, tuples, user types and durations are read as they come
                return SqlTypeName.ANY;
        }
    }

    /**
     * One scan per table and cluster: the scan of the schema's cache is reused while it belongs to the cluster asked
     * for.
     */
    @Override
    public RelNode toRel(RelOptTable.ToRelContext theContext, RelOptTable theTable) {
        // The cache is keyed by this table object.
        final TableScan aCached = mSchema.tableScanCache.get(this);
        // Clusters are compared by identity: a scan made for an earlier planning run belongs to
        // another cluster and cannot be reused there.
        if (aCached != null && aCached.getCluster() == theContext.getCluster()) {
            return aCached;
        }
        final TableScan aScan = LogicalTableScan.create(theContext.getCluster(), theTable, theContext.getTableHints());
        // Replaces any scan cached for an older cluster, so the entry always holds the latest one.
        mSchema.tableScanCache.put(this, aScan);
        return aScan;
    }

    @Override
    public String toString() {
        return "CassandraTable {" + mName + "}";
    }
}
