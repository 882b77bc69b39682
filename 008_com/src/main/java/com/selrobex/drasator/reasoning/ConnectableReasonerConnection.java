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

/**
 * A database connection that also exposes reasoning: materialization, consistency checks,
 * explanations and the schema in use.
 */
public interface ConnectableReasonerConnection extends ConnectableConnection {

    /**
     * Perform materialization
     */
    public void performReasoning() throws ReasoningException, HeuristicRollbackException, FatalException, ResourceTransactionException, DrasatorException, IllegalTransactionStateException;

    /**
     * Check the consistency with the given active graphs.
     *
     * @param theActiveGraphs the active graphs
     * @return true if the active graphs are consistent
     */
    public boolean isConsistent(Collection<IRI> theActiveGraphs) throws ReasoningException;

    /**
     * Return the explainer for this reasoner. If this reasoner does not provide explanations, then the return value is {@code null}.
     */
    public ReasonerExplainer getExplainer();

    /**
     * Returns an iterable over the schema statements
     * comprised by this reasoner.
     *
     * @return An iterable over the reasoner's schema statements.
     */
    public Iterable<Statement> getSchema();

    /**
     * The reasoner connection behind this connection. When no reasoning schema is set, this may be
     * a no-op connection that reports consistency and has an empty schema.
     */
    ReasonerConnection getReasonerConnection();
}
