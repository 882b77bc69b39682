/*
 * Declares the reasoning operations a transactional database connection exposes: running
 * reasoning, checking the consistency of chosen graphs and getting an explainer. MARKER prefixes
 * the resource ids built by the implementation, so reasoner resources are keyed apart from other
 * subindexes.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.google.common.base.Charsets;

import java.util.Collection;

import org.openrdf.model.URI;

/**
 * <p>Interface for reasoning interface exposed on the transactor</p>
 * 
 * 
 */
public interface ConnectableReasonerConnection extends ConnectableConnection, TransactionalConnectableConnection {
	/**
	 * The marker used as the key for subindexes of this type
	 */
	byte[] MARKER = "reasoner".getBytes(Charsets.UTF_8);

	/**
	 * Declares transaction exceptions because the implementation joins the current transaction
	 * before recording that reasoning was requested.
	 */
	void performReasoning() throws ReasoningException, HeuristicRollbackException, FatalException, ResourceTransactionException, DrasatorException, IllegalTransactionStateException;
	
	boolean isConsistent(Collection<URI> theActiveGraphs) throws ReasoningException;	
	
	ReasonerExplainer getExplainer();
}
