package com.selrobex.drasator.reasoning;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Set;

/**
 * Represents an single connection to a Reasoner
 */
public interface ReasonerConnection {

    /**
     * The connection wrapper passes the caller's graphs through unchanged.
     */
    boolean isConsistent(Collection<IRI> theActiveGraphs);

    /**
     * Perform reasoning for this connection.
     *
     * @throws ReasoningException if an error occurs during reasoning
     */
    void performReasoning() throws ReasoningException;

    void applyRewriters(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline);

    Set<String> getQueryRewritings();

    /**
     * The connection wrapper calls this at most once, and only if the connection was created.
     */
    void close();

    ReasonerExplainer getExplainer();

    Iterable<Statement> getSchema();

    /**
     * Opens an equality index connection for this reasoner connection.
     *
     * @return  Corresponding {@link EqualityIndexConnection}.
     */
    EqualityIndexConnection openEqualityIndexConnection();

    /**
     * Set an external empty term checker which can do empty term checks on external data or indices.
     * @param theEmptyTermChecker the external empty term checker
     */
    void setExternalEmptyTermChecker(EmptyTermChecker theEmptyTermChecker);


    /**
     * Lifecycle as driven by the connection wrapper: begin on join, prepare then commit on
     * success, and rollback on failure or when a pending transaction is closed.
     */
    void begin() throws ReasoningException;

    void prepare() throws ReasoningException;

    void commit() throws ReasoningException;

    void rollback() throws ReasoningException;
}
