/*
 * Checks an sh:class constraint by asking the database whether a given node has a given rdf:type.
 * The constructor prepares one SELECT with ?type fixed to the target class, scoped to the
 * validation dataset's default graphs. Each validate call binds ?instance to a node and tests for
 * any result row.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.Query;
import com.drasator.stark.IRI;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class constraint checker which runs a type query for each instance
 */
class QueryBasedClassCheckValidator implements ClassCheckValidator {

    private static Logger LOGGER = LoggerFactory.getLogger(ValidationContext.class);

    private final Query<SelectQueryResult> mTypeQuery;

    QueryBasedClassCheckValidator(ConnectableConnection theConnection, QueryDataset theDataset, IRI theClass) {
        LOGGER.debug("Using general query-based sh:class checker for {}", theClass);

        // Built once per class, so each validate call only binds ?instance; limit 1 lets the query
        // stop at the first matching triple.
        mTypeQuery = theConnection.as(DatabaseConnection.class).get()
                                 .select("select * { ?instance a ?type } limit 1", "tag:drasator:api:")
                                 .parameter("type", theClass)
                                 .dataset(Datasets.builder()
                                                  .defaultGraphs(theDataset.getDefaultGraphs())
                                                  .build());
    }

    @Override
    public boolean validate(Constant instance) {

        // Try-with-resources closes the result after the single hasNext check, so no query result
        // stays open between calls.
        try (SelectQueryResult result = mTypeQuery.parameter("instance", instance.getValue().value()).execute()) {
            // A node typed with the class gives one row and true; an untyped node gives no rows
            // and false.
            return result.hasNext();
        }
    }

    @Override
    public void close() {

        // NOP
    }
}
