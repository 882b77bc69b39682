/*
 * Wraps a read or update query so that every execute, profile or explain call first creates a new
 * ExecutionMonitor and installs it with setMonitor, then delegates to the wrapped query. create
 * chooses the read or update wrapper by type. Each wrapper owns one MonitorInitializer holding the
 * manager, connection, user, database, schema and default timeout given at wrap time. The monitor
 * is built at call time, so it uses the query's current ID, text and timeout, and it is linked to
 * the connection's transaction monitor only when a transaction is active then.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.profiler.ProfiledQueryResult;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.query.DelegatingReadQuery;
import com.selrobex.drasator.query.DelegatingUpdateQuery;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;

/**
 * A wrapper for a {@link com.selrobex.drasator.query.Query} that monitors its execution
 */
final class MonitoredQuery {

    /**
     * Wrap a query so that an execution monitor is set up whenever it is run.
     *
     * @param query    The query
     * @param conn     The connection
     * @param manager  The {@link com.selrobex.drasator.KernelQueryManager}
     * @param user     The user string
     * @param db       The database string
     * @param schema   The schema string
     * @param timeout  The timeout
     * @return A new query instance
     */
     static Query<?> create(final Query<?> query,
                            final TransactionalConnectableConnection conn,
                            final KernelQueryManager manager,
                            final String user,
                            final String db,
                            final String schema,
                            final long timeout) {

         // Any query that is not a ReadQuery is cast to UpdateQuery, so a query of neither kind
         // fails here with ClassCastException.
         return (query instanceof ReadQuery) ?
                new MonitoredReadQuery<>((ReadQuery)query, conn, manager, user, db, schema, timeout) :
                new MonitoredUpdateQuery((UpdateQuery)query, conn, manager, user, db, schema, timeout);
    }

    private static final class MonitoredReadQuery<T extends QueryResult<?>> extends DelegatingReadQuery<T> {
        private final MonitorInitializer mInitializer;

        public MonitoredReadQuery(final ReadQuery<T> theQuery,
                                  final TransactionalConnectableConnection theConn,
                                  final KernelQueryManager theManager,
                                  final String theUser,
                                  final String theDatabase,
                                  final String theSchema,
                                  final long theTimeout) {
            super(theQuery);
            mInitializer = new MonitorInitializer(theManager, theConn, theUser, theDatabase, theSchema, theTimeout);
        }

        @Override
        public T execute() throws QueryExecutionFailure {
            // The monitor must be set before delegating, because a new one is made on every call
            // instead of once in the constructor.
            setMonitor(mInitializer.createMonitor(this));

            return super.execute();
        }

        @Override
        public T execute(final OnQueryEnd onEnd) throws QueryExecutionFailure {
            setMonitor(mInitializer.createMonitor(this));

            return super.execute(onEnd);
        }

        @Override
        public ProfiledQueryResult<?, T> profile(final OnQueryEnd endOfQuery) throws QueryExecutionFailure {
            setMonitor(mInitializer.createMonitor(this));

            return super.profile(endOfQuery);
        }


        /**
         * Explaining also installs a monitor, just like executing and profiling.
         */
        @Override public String explain(final boolean theVerbose) throws QueryExecutionFailure {
            setMonitor(mInitializer.createMonitor(this));
            return super.explain(theVerbose);
        }
    }

    private static final class MonitoredUpdateQuery extends DelegatingUpdateQuery {
        private final MonitorInitializer mInitializer;

        public MonitoredUpdateQuery(final UpdateQuery theQuery,
                                    final TransactionalConnectableConnection theConn,
                                    final KernelQueryManager theManager,
                                    final String theUser,
                                    final String theDatabase,
                                    final String theSchema,
                                    final long theTimeout) {
            super(theQuery);
            mInitializer = new MonitorInitializer(theManager, theConn, theUser, theDatabase, theSchema, theTimeout);
        }

        @Override
        public Void execute() throws QueryExecutionFailure {
            setMonitor(mInitializer.createMonitor(this));

            return super.execute();
        }

        @Override
        public Void execute(final OnQueryEnd onEnd) throws QueryExecutionFailure {
            setMonitor(mInitializer.createMonitor(this));

            return super.execute(onEnd);
        }

        /**
         * The update variant of explain takes no verbose flag, unlike the read variant.
         */
        @Override public String explain() throws QueryExecutionFailure {
            setMonitor(mInitializer.createMonitor(this));
            return super.explain();
        }

    }

    /**
     * This is an immutable holder of everything createMonitor needs apart from the query itself.
     * Each wrapper creates exactly one.
     */
    private static final class MonitorInitializer {
        private final KernelQueryManager mManager;
        private final TransactionalConnectableConnection mConn;
        private final String mUser;
        private final String mDatabase;
        private final String mSchema;
        private final long mTimeout;

        MonitorInitializer(final KernelQueryManager theManager,
                           final TransactionalConnectableConnection theConn,
                           final String theUser,
                           final String theDatabase,
                           final String theSchema,
                           final long theTimeout) {
            mManager = theManager;
            mConn = theConn;
            mUser = theUser;
            mDatabase = theDatabase;
            mSchema = theSchema;
            mTimeout = theTimeout;
        }

        private ExecutionMonitor createMonitor(final Query<?> query) {
            // The query text is captured once here, so the supplier passed to the manager always
            // returns this snapshot.
            final String queryStr = query.toString();
            // A query timeout of -1 means the query has none of its own. For example, -1 with a
            // default of 30000 gives 30000, while a query timeout of 5000 gives 5000.
            final long timeout = query.getTimeout() != -1 ? query.getTimeout() : mTimeout;
            // The transaction monitor is read only when a transaction is active. Otherwise it is
            // null, and the error callback below does nothing.
            final ProcessMonitor aMonitor = mConn.isTransactionActive() ? mConn.getTransactionMonitor() : null;

            // when the query reports an error, the active transaction monitor is cancelled as well
            final ExecutionMonitor execMonitor = mManager.createExecutionMonitor(aMonitor, "SPARQL", query.getID(),
                    () -> queryStr, () -> timeout, mDatabase, mUser, mSchema, err -> {
                if (aMonitor != null) {
                    aMonitor.cancel("Transaction aborted due to a previous error: " + err.getMessage());
                }
            });

            // The monitor is returned without being stored, so the wrapper's setMonitor call is
            // what links it to the query.
            return execMonitor;
        }
    }

}
