/*
 * Runs relational queries against a Cassandra session by converting the RelNode to a CQL string
 * and executing it. The query is generated and run only when getResult() is called on the returned
 * handle, and each call runs it again. Rows then pass through CassandraNullFieldFilter and
 * CassandraQueryResult. explain() produces the same CQL without executing it.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.ObjectArrayQueryResult;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.drasator.stark.IRI;

import org.apache.calcite.rel.RelNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraRelExecutor implements RelExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraRelExecutor.class);

    private final IRI mVgIri;
    private final Session mSession;
    private final Boolean mAllowFiltering;

    CassandraRelExecutor(IRI vgIri, Session session, Boolean allowFiltering) {
        mVgIri = vgIri;
        mSession = session;
        mAllowFiltering = allowFiltering;
    }

    String generateCqlString(final RelNode relNode) {
        // A new converter is made for each query, configured with the allow-filtering flag.
        final RelToCqlConverter relToCql = new RelToCqlConverter(mAllowFiltering);
        return relToCql.convert(relNode);
    }

    @Override
    public ExecutingQuery execute(final RelQuery relQuery) {
        return new ExecutingQuery() {
            @Override
            public RelResult getResult() {
                return executeOld(relQuery);
            }

            @Override
            public void cancel(String theCause) {
                // Cancellation is not supported; the query runs synchronously inside getResult.
                throw new UnsupportedOperationException();
            }
        };
    }

    private RelResult executeOld(final RelQuery relQuery) {
        final String query = generateCqlString(relQuery.getRelNode());
        LOGGER.debug("Executing query ({}):\n{}", mVgIri, query);

        try {
            return new CassandraQueryResult(
                    new CassandraNullFieldFilter(relQuery.getAssuredVars(), relQuery.getVarBindings(), mSession.execute(query))
            );
        } catch (InvalidQueryException e) {
            LOGGER.warn(String.format("Omitting results from query (%s)\n%s", e.getMessage(), query));
            return new ObjectArrayQueryResult(CloseableIterator.empty());
        }
    }

    @Override
    public String explain(final RelQuery relQuery) {
        return generateCqlString(relQuery.getRelNode());
    }
}
