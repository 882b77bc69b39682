/*
 * Runs an sh:sparql constraint query against the database to find violations for a focus node. The
 * query text is prepared once in the constructor and scoped to the validation dataset's default
 * graphs. Each validate call binds ?this to the focus node, executes the query and passes every
 * returned row to the caller's consumer.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.Query;
import com.drasator.stark.Value;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPARQL-based validation which runs the constraint query as a general mechanism
 */
class QueryBasedSPARQLValidator implements SPARQLChecker {

    private static Logger LOGGER = LoggerFactory.getLogger(ValidationContext.class);

    private final Query<SelectQueryResult> mQuery;

    QueryBasedSPARQLValidator(ConnectableConnection theConnection, QueryDataset theDataset, String theQueryString) {
        LOGGER.debug("Using general query-based sh:sparql checker for {}", theQueryString);

        mQuery = theConnection.as(DatabaseConnection.class).get()
                                 .select(theQueryString, "tag:drasator:api:")
                                 .dataset(Datasets.builder()
                                                  .defaultGraphs(theDataset.getDefaultGraphs())
                                                  .build());
    }

    @Override
    public void validate(Constant theThis, BiConsumer<Value, Value> theViolationsConsumer) {

        // Try-with-resources closes the result once all rows are consumed, or if the consumer
        // throws partway through.
        try (SelectQueryResult results = mQuery.parameter("this", theThis.getValue().value()).execute()) {
            // Each row counts as one violation and is reported as its ?this and ?value bindings,
            // so a query with no rows reports nothing for this node.
            results.forEachRemaining(bindings -> theViolationsConsumer.accept(bindings.get("this"), bindings.get("value")));
        }
    }

    @Override
    public void close() {

        // NOP
    }
}
