/*
 * Defines the connection a ConnectableReasoner hands out: a database connection that also runs
 * reasoning, checks consistency, and gives access to the explainer, the schema and the wrapped
 * ReasonerConnection.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;

import static com.google.common.base.Charsets.UTF_8;

public interface ConnectableReasonerConnection extends ConnectableConnection {

	/**
	 * Prefix of every connection id built in ConnectableReasoner and
	 * ConnectableReasonerConnectionImpl; the name bytes and "true" or "false" follow it.
	 */
	byte[] MARKER = "reasoner".getBytes(UTF_8);

	void performReasoning() throws ReasoningException, HeuristicRollbackException, FatalException, ResourceTransactionException, DrasatorException, IllegalTransactionStateException;

	boolean isConsistent(final Collection<IRI> theActiveGraphs) throws ReasoningException;

	ReasonerExplainer getExplainer();

	Iterable<Statement> getSchema();

	ReasonerConnection getReasonerConnection();
}
