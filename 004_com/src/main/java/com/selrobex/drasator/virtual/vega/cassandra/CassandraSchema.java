/*
 * Exposes one Cassandra keyspace to Calcite as a schema whose tables are the keyspace's tables and
 * materialized views.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.MaterializedViewMetadata;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

public class CassandraSchema extends AbstractSchema {

    private final Session mSession;
    private final KeyspaceMetadata mKeyspaceMetadata;
    Map<CassandraTable, TableScan> tableScanCache = new HashMap<>();

    CassandraSchema(Session session, String keyspaceName) {
        mSession = session;
        // Looks the keyspace up in the cluster's metadata and fails with a NullPointerException
        // naming it when it does not exist.
        mKeyspaceMetadata = Preconditions.checkNotNull(mSession.getCluster().getMetadata().getKeyspace(keyspaceName),
                                         "Unknown keyspace: %s",
                                         keyspaceName);
    }

    @Override
    protected Map<String, Table> getTableMap() {
        // Builds a new map from the current metadata on every call; each entry is a CassandraTable
        // that shares this schema and session.
        final ImmutableMap.Builder<String, Table> builder = ImmutableMap.builder();
        for (TableMetadata table : mKeyspaceMetadata.getTables()) {
            String tableName = table.getName();
            builder.put(tableName, new CassandraTable(this, mSession, mKeyspaceMetadata, tableName));
            for (final MaterializedViewMetadata view : table.getViews()) {
                String viewName = view.getName();
                // Views use the same table type with the extra flag set to true;
                // ImmutableMap.Builder throws on a duplicate name when build() runs.
                builder.put(viewName, new CassandraTable(this, mSession, mKeyspaceMetadata, viewName, true));
            }
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return "CassandraSchema {" + mKeyspaceMetadata + '}';
    }
}
