/*
 * Runs a relational tree against MongoDB by converting it to an aggregation pipeline on one
 * collection and wrapping the cursor as a result set that flattens documents into rows.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.Util;
import org.bson.BsonDocument;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoQuery.class);
    private final MongoDatabase mMongoClient;
    private final RelNode mRelNode;

    public MongoQuery(MongoDatabase theMongoClient, RelNode theRelNode) {
        mMongoClient = theMongoClient;
        mRelNode = theRelNode;
    }

    public DocumentFlatteningResultSet execute() {
        RelToMongoConverter relToMongo = new RelToMongoConverter();
        // convert must run first; the stages, collection name and projection read below all come
        // from it.
        relToMongo.convert(mRelNode);

        try {
            LOGGER.debug("Executing {}\n", relToMongo.getAggregationStages());
            // Each stage is a JSON string parsed into a BsonDocument.
            List<BsonDocument> pipeline = relToMongo.getAggregationStages().stream()
                    .map(BsonDocument::parse)
                    .collect(Collectors.toList());

            MongoCollection<Document> coll = mMongoClient.getCollection(relToMongo.getCollectionName());

            // The explain plan costs an extra request, so it is fetched only when trace logging is
            // on.
            if (LOGGER.isTraceEnabled()) {
                String queryPlan = MongoQueryExplain.get(coll, pipeline);
                LOGGER.trace(queryPlan);
            }

            // The cursor is not closed here; it is handed on to the result set.
            MongoCursor<Document> resultIterator = coll.aggregate(pipeline).iterator();
            return new DocumentFlatteningResultSet(resultIterator, relToMongo.getProjection());
        } catch (Exception e) {
            throw new OperatorException("While running MongoDB query " + Util.toString(relToMongo.getAggregationStages(), "[", ",\n", "]"), e);
        }
    }

}
