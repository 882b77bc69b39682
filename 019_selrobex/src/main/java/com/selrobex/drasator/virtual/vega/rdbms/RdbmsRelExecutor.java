/*
 * Runs relational queries against a JDBC source. execute renders the RelNode to SQL in the
 * metadata's dialect, takes a connection, creates a statement, and returns an ExecutingQuery: its
 * getResult runs the SQL and its cancel asks the dialect to stop it. Once execution succeeds, the
 * statement and connection are closed together with the returned result. On a failure during setup
 * or execution, the exception handler closes the connection. A memoized cancellation handle is
 * shared between getResult and cancel. explain produces the same SQL without running it.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdbmsRelExecutor implements RelExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsRelExecutor.class);

    private final VirtualGraphMetadata    mMetadata;
    /**
     * Each call to execute takes one connection from this supplier.
     */
    private final Supplier<Connection>    mDataSource;

    // Message's exact text can differ per implementation.
    private static final String EXPECTED_CANCEL_MSG = "Killed by user";

    public RdbmsRelExecutor(final VirtualGraphMetadata theMetadata, final Supplier<Connection> theDataSource) {
        mMetadata = theMetadata;
        mDataSource = theDataSource;
    }

    @Override
    public ExecutingQuery execute(final RelQuery theRelQuery) {
        String queryString = mMetadata.getDialect().generateSql(theRelQuery.getRelNode(), mMetadata.isCharsetHandling());
        Connection conn = mDataSource.get();

        // Closes only the connection, not the statement, and wraps the cause in a
        // DrasatorException whose message carries the SQL. A failure while closing is attached to
        // the original exception as suppressed rather than replacing it.
        Function<Exception, DrasatorException> exceptionHandler = e -> {
            try {
                conn.close();
            }
            catch (SQLException | RuntimeException suppressed) {
                e.addSuppressed(suppressed);
            }

            return new DrasatorException("Unable to execute virtual graph query. SQL string: " + queryString, e);
        };

        Statement stmt;

        try {
            stmt = mMetadata.getDialect().createJdbcStatement(conn);

            String fetchSizeString = mMetadata.getOptions().getProperty("jdbc.statement.fetch.size");
            if (fetchSizeString != null) {
                // If the Properties object contains a key for jdbc.statement.fetch.size and the key has an integer, then use it.
                try {
                    stmt.setFetchSize(Integer.parseInt(fetchSizeString));
                } catch (NumberFormatException ex) {
                    // A value that is not an integer is only logged; the statement keeps the
                    // driver's default fetch size.
                    LOGGER.warn("Failed to read jdbc.statement.fetch.size", ex);
                }
            }
        }
        catch (SQLException e) {
            throw exceptionHandler.apply(e);
        }

        // The first get() asks the dialect for the handle, and later calls, including one from
        // cancel, reuse that value. If obtaining it fails, a warning is logged and null stands for
        // the handle.
        final Supplier<Object> cancellationHandle = Suppliers.memoize(() -> {
            try {
                return mMetadata.getDialect().getCancellationHandle(stmt);
            }
            catch (SQLException ex) {
                LOGGER.warn("Failed to obtain cancellation handle. Query cancellation may fail", ex);
                return null;
            }
        });

        return new ExecutingQuery() {

            @Override
            public RelResult getResult() {
                try {
                    LOGGER.debug("Executing query ({}):\n{}", mMetadata.iri(), queryString);
                    final ResultSet resultSet = stmt.executeQuery(queryString);
                    // dialects that cancel through the result set (its query id) find it in their handle
                    final Object handle = cancellationHandle.get();
                    if (handle instanceof ResultSetCancellationHandle) {
                        ((ResultSetCancellationHandle) handle).setResultSet(resultSet);
                    }
                    // Closing the returned result closes the statement and then the connection.
                    final AutoCloseable autoCloseable = () -> AutoCloser.close(stmt, conn);
                    return new JdbcQueryResult(autoCloseable, resultSet);
                }
                catch (SQLException ex) {
                    // Cancellation is detected by searching the full stack trace text for any of
                    // the dialect's cancel messages or EXPECTED_CANCEL_MSG. Both branches close
                    // the connection and throw. Only a cancelled failure carries a suppressed
                    // DrasatorException whose message is EXPECTED_CANCEL_MSG.
                    final String fullStack = Throwables.getStackTraceAsString(ex);
                    // Check if the query was cancelled
                    if(!getCancellationMessages().stream().anyMatch(msg -> fullStack.contains(msg))) {
                        throw exceptionHandler.apply(ex);
                    }

                    ex.addSuppressed(new DrasatorException(EXPECTED_CANCEL_MSG));
                    throw exceptionHandler.apply(ex);
                }
            }

            @Override
            public void cancel(final String theCause) {
                try {
                    // Cancelling a statement that is already closed only logs. A SQLException is
                    // wrapped in a DrasatorException, and unlike in getResult the connection is
                    // not closed here.
                    if (stmt.isClosed()) {
                        LOGGER.debug("Attempted to cancel query on closed JDBC statement");
                    }
                    else {
                        LOGGER.debug("Attempting to cancel query");
                        mMetadata.getDialect().cancelQuery(stmt, cancellationHandle.get());
                    }
                }
                catch (SQLException ex) {
                    throw new DrasatorException(ex);
                }
            }
        };
    }

    @Override
    public String explain(final RelQuery theRelQuery) {
        // Returns the same SQL that execute would run, without touching the data source.
        return mMetadata.getDialect().generateSql(theRelQuery.getRelNode(), mMetadata.isCharsetHandling());
    }

    private List<String> getCancellationMessages() {
        // Adds EXPECTED_CANCEL_MSG to the list the dialect returns and hands back that same list.
        List<String> aMsgList = mMetadata.getDialect().getCancellationMessages();
        aMsgList.add(EXPECTED_CANCEL_MSG);
        return aMsgList;
    }

    /**
     * A cancellation handle holding the result set of the running query, for dialects that cancel a query
     * through its result set (e.g. by the query id the driver gives it).
     */
    public static final class ResultSetCancellationHandle {
        /**
         * Both fields are guarded by the instance lock, so cancel can read them from another
         * thread while getResult is writing.
         */
        private ResultSet mResultSet;

        private boolean mCanceled;

        /**
         * Called by getResult right after executeQuery returns. Before that point,
         * getResultAndSetCanceled yields null.
         */
        synchronized void setResultSet(final ResultSet theResultSet) {
            mResultSet = theResultSet;
        }

        /**
         * Marks the query cancelled and returns its result set, or null if the query has not returned one yet.
         */
        public synchronized ResultSet getResultAndSetCanceled() {
            mCanceled = true;
            return mResultSet;
        }

        /**
         * True once getResultAndSetCanceled has been called, even if no result set had been stored
         * at that time.
         */
        public synchronized boolean isCanceled() {
            return mCanceled;
        }
    }
}
