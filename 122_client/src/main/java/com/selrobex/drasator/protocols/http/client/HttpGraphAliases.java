/*
 * Holds the graph alias mapping for one HTTP connection and writes it back to the server.
 * Construction needs an open connection with the graph-aliases database option on, and then runs
 * the inherited initialize step. Alias lookups go through select, which reads only the alias
 * graph. getChanges turns the whole alias map into a pair of changes that replace that graph.
 * finish pushes those changes in a transaction of its own, but only when the connection has no
 * transaction open; otherwise they stay pending.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.query.AbstractGraphAliases;
import com.selrobex.drasator.query.GraphAliasesUpdater;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Statement;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;
import java.util.UUID;

import static com.selrobex.drasator.query.GraphAliasesVocabulary.GA_GRAPH;
import static com.selrobex.drasator.query.GraphAliasesVocabulary.GA_PREDICATE;
import static com.google.common.base.Preconditions.checkArgument;
import static com.drasator.stark.Values.statement;
import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;

class HttpGraphAliases extends AbstractGraphAliases implements GraphAliasesUpdater {
    private final HttpConnection mConnection;

    HttpGraphAliases(final HttpConnection theConnection) {
        // The open check comes first because the option check below already sends an admin request
        // over this connection.
        checkArgument(theConnection.isOpen(), "The connection is closed");
        mConnection = theConnection;
        assertAliasesEnabled(theConnection);
        // The inherited initialize step runs last, after mConnection is set and the option check
        // has passed.
        initialize();
    }

    private void assertAliasesEnabled(final HttpConnection conn) {
        if (!conn.admin().get(conn.name(), DatabaseOptions.GRAPH_ALIASES)) {
            throw new IllegalStateException("graph.aliases database option is disabled for " + conn.name());
        }
    }
    @Override
    protected SelectQueryResult select(String query) {
        // Restricting the dataset to GA_GRAPH means the query sees only alias statements, not the
        // rest of the database.
        return mConnection.select(query)
                          .dataset(Datasets.of(GA_GRAPH))
                          .execute();
    }

    @Override
    public void finish() {
        pushChanges();
    }

    List<Change<ConnectionChangeType, Object>> getChanges() {
        // When nothing was changed, an empty list is returned, so callers apply no changes at all
        // and the server graph is left untouched.
        if (!mChanged) {
            return emptyList();
        }
        // Flattens each alias key and its graphs into statements in GA_GRAPH; for example, a key
        // mapped to two graphs g1 and g2 gives two statements, key GA_PREDICATE g1 and key
        // GA_PREDICATE g2.
        List<Statement> statements = mAliases.entrySet().stream().flatMap(e -> e.getValue().stream().map(g -> statement(e.getKey(), GA_PREDICATE, g, GA_GRAPH))).collect(toList());

        // The order matters: clearing GA_GRAPH first and then adding every statement replaces the
        // stored aliases outright, and the reverse order would delete the statements just added.
        return ImmutableList.of(
                Change.of(ConnectionChangeType.RemoveContext, GA_GRAPH),
                Change.of(ConnectionChangeType.Add, MemoryStatementSource.of(statements))
        );
    }

    void markUnchanged() {
        mChanged = false;
    }

    private void pushChanges() {
        // only push on our own transaction when the connection has none open
        if (!mChanged || mConnection.getTxId() != null) {
            return;
        }

        HttpClient client = mConnection.getClient();

        // A fresh random id names the transaction that begin, applyChange and commit all share.
        UUID tx = UUID.randomUUID();
        client.begin(tx, "default");
        getChanges().forEach(change -> {
            client.applyChange(tx, change);
        });
        client.commit(tx);
        // The flag is cleared only after commit returns, so a failure before that point leaves the
        // changes pending.
        mChanged = false;
    }
}
