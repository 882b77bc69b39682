/*
 * Per-index-connection access to a reasoner. It covers consistency checks over chosen contexts,
 * materialization through performReasoning, and query rewriting. It also gives access to
 * explanations and equality, and supports transactions through begin, prepare, commit and
 * rollback. ReasonerGroup calls begin, performReasoning and commit in that order.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.reasoning.equality.EqualityIndex;
import com.google.common.base.Optional;

import java.util.Collection;

import org.openrdf.model.URI;

public interface ReasonerConnection {
    boolean isConsistent(Collection<URI> theContext);

    void performReasoning() throws ReasoningException;

    void applyRewriters(OptimizationPipeline.OptimizationPipelineBuilder theBuilder);

    void close();

    ReasoningType getReasoningType();

    ReasonerExplainer getExplainer();

    Optional<EqualityIndex> getEqualityIndex();

    void begin() throws ReasoningException;

    void prepare() throws ReasoningException;

    void commit() throws ReasoningException;

    void rollback() throws ReasoningException;
}
