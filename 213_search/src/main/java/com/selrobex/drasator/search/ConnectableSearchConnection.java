package com.selrobex.drasator.search;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;

/**
 * Search-index connection that takes part in the database transaction and applies statement
 * changes to the search index.
 */
public interface ConnectableSearchConnection extends ConnectableConnection {
    /**
     * Prefix of every resource id built here: the id is these bytes followed by the UTF-8 bytes of
     * the name.
     */
    byte[] MARKER = "waldo".getBytes(Charsets.UTF_8);

    /**
     * Reindexes the given statements as part of the current transaction.
     *
     * @throws DrasatorException if there was an error communicating with underlying data model
     * @throws HeuristicRollbackException if unable to reliably complete changes and a rollback is performed
     * @throws FatalException if there is a fatal error when trying to complete the transaction
     * @throws IllegalTransactionStateException if the transaction is not in a valid state to be committed
     */
    public void reindex(StatementSource theStatementsToReindex) throws DrasatorException,
        HeuristicRollbackException, FatalException, IllegalTransactionStateException;

    /**
     * Returns a {@link com.selrobex.drasator.search.Searchable} over the indexed documents
     */
    public Searchable searchDocuments();

    /**
     * Get the state of the underlying index; this should only ever be called via tests.
     */
    @VisibleForTesting
    public SearchIndexValidState getIndexState();

}
