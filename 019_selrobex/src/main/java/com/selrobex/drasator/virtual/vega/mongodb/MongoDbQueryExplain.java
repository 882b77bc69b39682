/*
 * Fetches the query planner's output for an aggregation pipeline without running it. The method
 * reaches the collection's internal executor by reflection and executes an explain-wrapped
 * aggregate operation. It then returns the planner section as indented shell-mode JSON.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.mongodb.ExplainVerbosity;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoCollection;
import com.mongodb.operation.AggregateOperation;
import com.mongodb.operation.ReadOperation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbQueryExplain {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDbQueryExplain.class);

    public static String get(MongoCollection<Document> coll,
                             List<BsonDocument> pipeline) {
        try {
            // The BsonDocumentCodec makes the explain result come back as a raw BsonDocument.
            AggregateOperation<BsonDocument> operation = new AggregateOperation<>(
                    coll.getNamespace(), pipeline, new BsonDocumentCodec());
            // The executor is read from the collection's implementation class, so this works only
            // when coll is an instance of that class.
            Class<?> collImpl = Class.forName("com.mongodb.client.internal.MongoCollectionImpl");
            Field field = collImpl.getDeclaredField("executor");
            field.setAccessible(true);
            Object executor = field.get(coll);
            Class<?> operationExecutorClass = Class.forName("com.mongodb.client.internal.OperationExecutor");
            Method executeMethod = operationExecutorClass.getDeclaredMethod("execute",
                    ReadOperation.class, ReadPreference.class, ReadConcern.class);
            executeMethod.setAccessible(true);
            // Runs at QUERY_PLANNER verbosity, prefers the primary, and uses the default read
            // concern.
            BsonDocument explainResult = (BsonDocument)
                    executeMethod.invoke(executor,
                            operation.asExplainableOperation(ExplainVerbosity.QUERY_PLANNER),
                            ReadPreference.primaryPreferred(),
                            ReadConcern.DEFAULT);
            // Reads stages[0].$cursor.queryPlanner. A result with another shape fails with a cast
            // or null error and reaches the catch below.
            BsonDocument plan = (BsonDocument) ((BsonDocument) ((BsonDocument) ((BsonArray) explainResult
                    .get("stages"))
                    .get(0))
                    .get("$cursor"))
                    .get("queryPlanner");

            return plan.toJson(JsonWriterSettings.builder()
                    .outputMode(JsonMode.SHELL)
                    .indent(true)
                    .build());
        } catch (Exception e) {
            // Any failure, whether reflection, command or result shape, is logged, and the caller
            // gets null instead of a plan.
            LOGGER.warn("Unable to obtain query plan", e);
            return null;
        }
    }

}
