/*
 * Writes graph aliases to the database and reads them back, taking a new connection from the
 * supplier on each call. finish writes the alias map kept by the superclass, but only when the
 * changed flag is set. It replaces the whole alias graph, and opens its own transaction only if
 * none is already active. select runs a query limited to that graph and hands the connection's
 * lifetime over to the returned result. copyFor binds the same alias state to a different
 * connection supplier.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.query.AbstractGraphAliases;
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.query.GraphAliasesVocabulary;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.ForwardingSelectQueryResult;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseGraphAliases extends AbstractGraphAliases implements CopyableGraphAliases {
	private static final Logger LOGGER = LoggerFactory.getLogger(GraphAliases.class);

	/**
	 * Called once per finish or select call; that method, or the result it returns, closes the
	 * connection it gets.
	 */
	private final Supplier<DatabaseConnection> mGetConn;

	DatabaseGraphAliases(Supplier<DatabaseConnection> theGetConn) {
		mGetConn = theGetConn;
	}

	/**
	 * super(ga) takes over the alias state from ga; only the connection supplier is new.
	 */
	private DatabaseGraphAliases(DatabaseGraphAliases ga, Supplier<DatabaseConnection> conn) {
		super(ga);
		mGetConn = conn;
	}

	/*
	 * This method is used to copy a {@link DatabaseGraphAliases} for a different
	 * connection.
	 */
	@Override
	public synchronized DatabaseGraphAliases copyFor(Supplier<DatabaseConnection> conn) {
		// Synchronized so this instance is locked while the superclass copy constructor reads its
		// state.
		return new DatabaseGraphAliases(this, conn);
	}

	/*
	 * If this instance was changed, this method persists all set aliases to
	 * the `ga:` graph.
	 */
    public void finish() {
        // An unchanged instance returns without getting a connection, so there is nothing to
        // close.
        if (!mChanged) return;

        DatabaseConnection conn = mGetConn.get();

        Throwable failure = null;
        try {
            // When the caller already has a transaction, the drop and insert join it, and this
            // method neither commits nor rolls back.
            boolean inTx = conn.isTransactionActive();
            if (!inTx) {
                conn.begin();
            }
            try {
                // drop the graph in which aliases are stored
                conn.update("drop silent graph <" + GraphAliasesVocabulary.GA_GRAPH + ">",
                            "http://api.drasator.com/")
                    .execute();

                // update the graph from mAliases by inserting all entries into GA_GRAPH;
                ImmutableList.Builder<Statement> statements =
                    ImmutableList.builder();

                synchronized (mAliases) {
                    // Cleared before the snapshot is taken, so a change made after it marks the
                    // aliases as changed again.
                    mChanged = false;
                    // Writes one statement per alias and graph pair: alias a mapped to g1 and g2
                    // gives (a, GA_PREDICATE, g1) and (a, GA_PREDICATE, g2). An alias with no
                    // graphs writes nothing.
                    mAliases.forEach((alias, graphs) -> graphs.forEach(g -> statements.add(Values.statement(alias, GraphAliasesVocabulary.GA_PREDICATE, g))));

                    conn.add(new MemoryStatementSource(statements.build(), GraphAliasesVocabulary.GA_GRAPH));
                }
                if (!inTx) {
                    conn.commit();
                }
            }
            catch (Throwable t) {
                LOGGER.error("Graph aliases update failed", t);
                // Set again on failure, so a failed persist is attempted again on the next finish.
                mChanged = true;

                if (!inTx) {
                    try {
                        conn.rollback();
                    } catch (Exception e) {
                        t.addSuppressed(e);
                    }
                }
                // Rethrown after the rollback so the caller still sees the original failure.
                throw t;
            }
        }
        catch(Throwable thrown){
            // Kept so the finally block can add a close failure as suppressed instead of letting
            // it replace this exception.
            failure = thrown;
            throw thrown;
        }
        finally {
            if (conn != null) {
                if(failure != null){
                    try { conn.close(); } catch(Throwable closeFailure){ failure.addSuppressed(closeFailure); }
                }
                else {
                    conn.close();
                }
            }
        }
    }

	protected SelectQueryResult select(String query) {

        DatabaseConnection conn = mGetConn.get();

        SelectQueryResult aliases;
        try {
            // Limiting the dataset to GA_GRAPH means the query sees only alias statements.
            aliases = conn
                                        .select(query, "http://api.drasator.com/")
                                        .dataset(Datasets.of(GraphAliasesVocabulary.GA_GRAPH))
                                        .execute();
        }
        catch (Throwable t) {
            // No result will own the connection, so it is closed here and any close error is
            // attached to t.
            AutoCloser.closeSuppressedBy(t, conn);
            throw t;
        }


        // Closing this wrapper closes both the query result and conn, so the caller must close it
        // to release the connection.
        return new ForwardingSelectQueryResult(aliases) {
            @Override
            public void close() {
                AutoCloser.close(()->super.close(),conn);
            }
        };

	}
}
