package com.selrobex.drasator.search.db;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.search.Searchable;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;

/**
 * Search view of a database connection. In the implementation, reindex only queues statements in
 * the active transaction, so it fails when no transaction has been joined.
 */
public interface ConnectableSearchConnection extends ConnectableConnection {

	/**
	 * Reindex the given documents in the search index.
	 *
	 * @param theStatements triples to reindex in the search index
	 */
	void reindex(StatementSource theStatements) throws DrasatorException, HeuristicRollbackException, FatalException, IllegalTransactionStateException;

	/**
	 * Returns a {@code Searchable} object which can be used to query the search index.
	 */
	Searchable searchDocuments();
}
