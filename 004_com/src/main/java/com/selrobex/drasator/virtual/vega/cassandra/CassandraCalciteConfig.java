/*
 * Connects to one Cassandra keyspace, wraps it as a Calcite schema and builds the Calcite
 * framework config that relational builder contexts are made from. The constructor opens the
 * cluster and session, registers a CassandraSchema under the keyspace name in a fresh root schema,
 * and makes that the default schema with the Cassandra dialect's parser settings. Callers share
 * the session and schema while this object lives and must call close once to release the session
 * and cluster.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.google.common.base.Preconditions;

import java.util.Properties;
import java.util.function.IntFunction;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;

class CassandraCalciteConfig {

    private final FrameworkConfig mConfig;
    private final Session mSession;
    private final SchemaPlus mRootSchema;
    private final Cluster mCluster;

    CassandraCalciteConfig(final Properties props) {

        // A missing keyspace property fails here with a NullPointerException, before any cluster
        // is built.
        final String keyspaceName = Preconditions.checkNotNull(props.getProperty(CassandraOptions.CASSANDRA_KEYSPACE), "Keyspace must be provided");
        mCluster = Cluster.builder().addContactPoint(props.getProperty(CassandraOptions.CASSANDRA_CONTACT_POINT))
                          .withCredentials(props.getProperty(CassandraOptions.CASSANDRA_USERNAME), props.getProperty(CassandraOptions.CASSANDRA_PASSWORD)).build();

        // Any failure after the cluster exists, such as an unknown keyspace reported by
        // CassandraSchema, must not leave the cluster open.
        try {
            mSession = mCluster.connect(keyspaceName);
            mRootSchema = Frameworks.createRootSchema(false);
            mRootSchema.add(keyspaceName,
                            new CassandraSchema(mSession, keyspaceName));

            mConfig = Calcite.getConfigBuilderWithDefaults()
                             .defaultSchema(mRootSchema.getSubSchema(keyspaceName))
                             .parserConfig(VegaCassandraDialect.INSTANCE.getParserConfig().build())
                             .build();
        }
        catch (RuntimeException | Error e) {
            // Closing the cluster also closes any session it opened.
            mCluster.close();
            throw e;
        }
    }

    Session getCassandraSession() {
        return mSession;
    }

    RelBuilderContext newRelBldCtx() {
        return new RelBuilderContext(mConfig, VegaCassandraDialect.INSTANCE);
    }

    /**
     * Unlike the no-argument form, this lets the caller choose variable names and fixes the
     * default union strategy.
     */
    RelBuilderContext newRelBldCtx(IntFunction<String> varNames) {
        return new RelBuilderContext(mConfig, VegaCassandraDialect.INSTANCE, varNames, RelUnions.UnionStrategy.DEFAULT);
    }

    SchemaPlus getRootSchema() {
        return mRootSchema;
    }

    Iterable<String> getSchemas() {
        return mRootSchema.getSubSchemaNames();
    }

    void close() {
        // The finally block closes the cluster even when closing the session throws.
        try {
            mSession.close();
        }
        finally {
            mCluster.close();
        }
    }
}
