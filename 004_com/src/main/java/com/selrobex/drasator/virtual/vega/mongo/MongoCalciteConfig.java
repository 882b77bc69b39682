/*
 * Connects to MongoDB using the "mongodb.uri" property and selects the database named in that URI.
 * It builds a Calcite framework config whose default schema is an empty schema named "mongodb",
 * and it asks the server for its version once, during construction. Every later RelBuilderContext
 * is built from that shared config with the default dialect. The client stays open until close()
 * is called, and is closed at once if construction fails.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import java.util.List;
import java.util.Properties;
import java.util.function.IntFunction;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.bson.Document;

public class MongoCalciteConfig {

    private static final String SCHEMA_NAME = "mongodb";

    private final FrameworkConfig mConfig;

    private final MongoClient mMongoClient;

    private final MongoDatabase mMongoDatabase;

    private final boolean mSupportsExpr;

    public MongoCalciteConfig(Properties props) {
        MongoClientURI clientUri = new MongoClientURI(props.getProperty("mongodb.uri"));
        mMongoClient = new MongoClient(clientUri);
        // Everything after the client is created sits inside this try, so a failure here closes
        // the client before rethrowing.
        try {
        mMongoDatabase = mMongoClient.getDatabase(clientUri.getDatabase());

        final SchemaPlus aRootSchema = Frameworks.createRootSchema(true);
        // The schema registers no tables; it only gives Calcite a default schema.
        aRootSchema.add(SCHEMA_NAME, new AbstractSchema() {
        });

        mConfig = Calcite.getConfigBuilderWithDefaults()
                         .defaultSchema(aRootSchema.getSubSchema(SCHEMA_NAME))
                         .build();

        // This runs a command against the server, so construction needs a reachable server.
        mSupportsExpr = versionSupportsExpr(getVersion());
        } catch (RuntimeException | Error e) {
            mMongoClient.close();
            throw e;
        }
    }

    private List<Integer> getVersion() {
        // versionArray holds the numeric version parts, for example [3, 6, 2, 0].
        Document result = mMongoDatabase.runCommand(new Document("buildInfo", 1));
        //noinspection unchecked
        return (List<Integer>) result.get("versionArray");
    }

    private boolean versionSupportsExpr(List<Integer> version) {
        // Version 3.6 or newer: [3, 6, ...] and [4, 0, ...] give true, and [3, 4, ...] gives
        // false.
        return version.get(0) > 3 || (version.get(0) == 3 && version.get(1) >= 6);
    }

    public MongoDatabase getMongoDatabase() {
        return mMongoDatabase;
    }

    public boolean isSupportsExpr() {
        return mSupportsExpr;
    }

    public RelBuilderContext newRelBldCtx() {
        return new RelBuilderContext(mConfig, VegaSqlDialect.getDefault());
    }

    /**
     * Adds a function that names variable ids, and uses the default union strategy.
     */
    public RelBuilderContext newRelBldCtx(IntFunction<String> varNames) {
        return new RelBuilderContext(mConfig,
                                     VegaSqlDialect.getDefault(),
                                     varNames,
                                     RelUnions.UnionStrategy.DEFAULT);
    }


    public void close() {
        mMongoClient.close();
    }
}
