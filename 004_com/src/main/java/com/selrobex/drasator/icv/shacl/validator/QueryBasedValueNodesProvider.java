/*
 * Supplies the value nodes reached from a focus node along a SHACL property path by querying the
 * database. The path's text form is put into a SELECT once at construction, scoped to the
 * validation dataset's default graphs. getValueNodes binds ?this, runs the query and returns a
 * lazy iterator that turns each ?value binding into a Constant. Each returned iterator owns its
 * query result.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.icv.shacl.PropertyPaths;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.IndexQuery;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;

class QueryBasedValueNodesProvider extends AbstractValueNodesProvider {

    private final IndexQuery<SelectQueryResult> mPathQuery;

    QueryBasedValueNodesProvider(ConnectableConnection theConnection, QueryDataset theDataset, PropertyPaths.PropertyPath thePath) {
        super(0, 1, null);

        mPathQuery = theConnection.as(DatabaseConnection.class).get()
                                  .select("select ?value { ?this " + thePath.toString() + " ?value }", "tag:drasator:api:")
                                  .dataset(Datasets.builder()
                                                   .defaultGraphs(theDataset.getDefaultGraphs())
                                                   .build());
    }

    @Override
    public CloseableIterator<Constant> getValueNodes(Constant focusNode) {

        // The query runs here, before the first next call, so its result stays open until the
        // caller closes the returned iterator.
        SelectQueryResult results = mPathQuery.parameter("this", focusNode.getValue().value()).execute();
        return new CloseableIterator.AbstractCloseableIterator<Constant>() {

            @Override
            public void close() throws RuntimeException {
                results.close();
            }

            @Override
            protected Constant computeNext() {

                // Rows are pulled one at a time, so a focus node with three path values yields
                // three constants and then endOfData ends the iteration.
                if (results.hasNext()) {
                    BindingSet result = results.next();
                    return Expressions.constant(result.get("value"));
                }
                else {
                    return endOfData();
                }
            }
        };
    }

    @Override
    public void close() {

        // NOP
    }
}
