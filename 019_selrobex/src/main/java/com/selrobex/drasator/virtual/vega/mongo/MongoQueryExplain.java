/*
 * Fetches the MongoDB query planner output for an aggregation pipeline so it can be logged. It
 * wraps the pipeline in a driver AggregateOperation and reaches the collection's internal executor
 * by reflection. It then runs the operation in explain mode and returns the planner section as
 * indented shell-style JSON. Any failure along the way yields null.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.mongodb.ExplainVerbosity;
import com.mongodb.MongoNamespace;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoCollection;
import com.mongodb.operation.AggregateOperation;
import com.mongodb.operation.ReadOperation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoQueryExplain {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoQueryExplain.class);

    public static String get(MongoCollection<Document> coll, List<BsonDocument> pipeline) {
        try {
            MongoNamespace namespace = coll.getNamespace();

            AggregateOperation<BsonDocument> operation = new AggregateOperation<>(namespace,
                    pipeline,
                    new BsonDocumentCodec());

            // The reflection depends on the driver's internal MongoCollectionImpl having an
            // executor field; if the collection is another class or the field is absent, the catch
            // below returns null.
            Class<?> collImpl = Class.forName("com.mongodb.client.internal.MongoCollectionImpl");
            Field executorField = collImpl.getDeclaredField("executor");
            executorField.setAccessible(true);
            Object executor = executorField.get(coll);

            Class<?> operationExecutorClass = Class.forName("com.mongodb.client.internal.OperationExecutor");
            Method executeMethod = operationExecutorClass.getDeclaredMethod("execute", ReadOperation.class,
                    ReadPreference.class, ReadConcern.class);
            executeMethod.setAccessible(true);
            // Runs at QUERY_PLANNER verbosity, so the server reports the chosen plan without
            // executing the pipeline.
            BsonDocument executeResult = (BsonDocument) executeMethod.invoke(executor,
                    operation.asExplainableOperation(ExplainVerbosity.QUERY_PLANNER),
                    ReadPreference.primaryPreferred(), ReadConcern.DEFAULT);
            // Reads stages[0].$cursor.queryPlanner; an explain result without this shape throws,
            // and the catch turns that into null.
            BsonDocument plan = (BsonDocument) executeResult.get("stages").asArray()
                    .get(0).asDocument().get("$cursor").asDocument()
                    .get("queryPlanner");

            return plan.toJson(JsonWriterSettings.builder()
                    .outputMode(JsonMode.SHELL).indent(true).build());
        } catch (Exception e) {
            LOGGER.warn("Unable to obtain query plan", e);
            return null;
        }
    }
}
