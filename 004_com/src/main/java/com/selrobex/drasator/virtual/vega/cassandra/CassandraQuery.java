package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.AbstractResultSet;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;

import org.apache.calcite.rel.RelNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for executing a query against a Cassandra database and mapping the returned values and types to ones compatible with Drasator.
 */
public class CassandraQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraQuery.class);
    private final Session mSession;
    private final ImmutableSet<Integer> mAssuredVars;
    private final RelNode mRelNode;
    private final ImmutableMap<Integer, TermMap> mVarBindings;
    private final Boolean mAllowFiltering;

    /**
     * CTOR
     * @param session the Cassandra driver session
     * @param assuredVars the variables guaranteed to be in the result
     * @param relQuery the relational query
     * @param allowFiltering whether filtering by non primary key fields is enabled
     */
    CassandraQuery(Session session, ImmutableSet<Integer> assuredVars, RelQuery relQuery, Boolean allowFiltering) {
        mSession = session;
        mAssuredVars = assuredVars;
        mVarBindings = relQuery.getVarBindings();
        mRelNode = relQuery.getRelNode();
        mAllowFiltering = allowFiltering;
    }

    /**
     * Generate a CQL string in the native Cassandra SQL dialect corresponding to the query
     * @return a string in the Cassandra SQL dialect
     */
    String generateSqlString() {
        // The flag controls whether the converter allows filters on non-primary-key fields.
        final RelToCqlConverter relToCql = new RelToCqlConverter(mAllowFiltering);
        return relToCql.convert(mRelNode);
    }

    /**
     * Execute the query in Cassandra, returning a result set
     * @return a result set of the mapped values
     */
    public ResultSet execute() {
        // The CQL is regenerated on every call to execute.
        final String query = generateSqlString();
        LOGGER.debug("Executing query:\n{}", query);
        try {
            // Rows with null assured fields are removed before wrapping, so callers never see
            // them.
            return new CassandraResultWrapper(new CassandraNullFieldFilter(mAssuredVars,
                                                                           mVarBindings,
                                                                           mSession.execute(query)));
        }
        catch (InvalidQueryException e) {
            // An invalid query is not reported to the caller: it is logged and yields an empty
            // result. Other driver exceptions propagate.
            LOGGER.warn(String.format("Omitting results from query (%s)\n%s", e.getMessage(), query));
        }
        return AbstractResultSet.emptyResultSet();
    }
}
