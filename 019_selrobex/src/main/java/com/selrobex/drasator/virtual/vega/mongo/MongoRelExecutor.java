/*
 * Runs relational queries against MongoDB by converting them to an aggregation pipeline. execute
 * converts the rel, parses each stage string to BSON and opens the cursor on the converter's
 * collection right away. It returns a handle whose result reads that cursor with the converter's
 * projection. explain only produces the stage text.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.google.common.base.Joiner;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.util.Util;
import org.bson.BsonDocument;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoRelExecutor implements RelExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MongoRelExecutor.class);
    private final IRI mVgIri;
    private final MongoDatabase mMongoClient;

    public MongoRelExecutor(IRI vgIri, MongoDatabase client) {
        mVgIri = vgIri;
        mMongoClient = client;
    }

    @Override
    public ExecutingQuery execute(RelQuery relQuery) {
        RelToMongoConverter relToMongo = new RelToMongoConverter();
        // Conversion runs before the try, so its failures propagate without being wrapped in
        // OperatorException.
        relToMongo.convert(relQuery.getRelNode());
        try {
            LOGGER.debug("Executing query ({}):\n{}", mVgIri, relToMongo.getAggregationStages());

            List<BsonDocument> pipeline =
                    relToMongo.getAggregationStages().stream()
                            .map(BsonDocument::parse)
                            .collect(Collectors.toList());
            MongoCollection<Document> coll = mMongoClient.getCollection(relToMongo.getCollectionName());

            // The plan is fetched only when trace logging is on; when fetching fails, the logged
            // plan is null.
            if (LOGGER.isTraceEnabled()) {
                String queryPlan = MongoQueryExplain.get(coll, pipeline);
                LOGGER.trace(queryPlan);
            }
            // The aggregation is issued here, before getResult is called, and cancel closes this
            // same cursor.
            MongoCursor<Document> cursor = coll.aggregate(pipeline).iterator();

            return new ExecutingQuery() {
                @Override
                public RelResult getResult() {
                    return MongoQueryResult.create(cursor, relToMongo.getProjection());
                }

                @Override
                public void cancel(String theCause) {
                    cursor.close();
                }
            };
        }
        catch (Exception e) {
            // Any failure while parsing stages, fetching the plan or opening the cursor is
            // rethrown with the full pipeline text.
            throw new OperatorException("While running MongoDB query " + Util.toString(relToMongo.getAggregationStages(), "[", ",\n", "]"), e);
        }
    }

    @Override
    public String explain(RelQuery relQuery) {
        // Visits the rel directly and joins the stages with ",\n" without contacting the server.
        RelToMongoConverter relToMongo = new RelToMongoConverter();
        relQuery.getRelNode().accept(relToMongo);
        return Joiner.on(",\n").join(relToMongo.getAggregationStages());
    }
}
