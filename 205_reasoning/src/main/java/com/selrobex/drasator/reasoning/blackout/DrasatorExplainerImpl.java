package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collection;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DrasatorExplainerImpl implements DrasatorExplainer {
    
    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorExplainerImpl.class);
    
    /**
     * Explainer.
     */
    private final DrasatorAxiomExplainer mExplanation;
    
    DrasatorExplainerImpl(final DrasatorAxiomExplainer theAxiomExplainer) {
        mExplanation = theAxiomExplainer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Proof explain(final Statement theStmt) {
        // A single statement becomes a one-statement expression, so the same one-axiom rule
        // applies.
        return explain(ExpressionFactory.fromStatements(Arrays.asList(theStmt)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Proof explain(final Expression theExpr) {
        // Every failure in this block, including the multiple-axiom exception thrown below, is
        // logged and turned into an empty proof, so callers never see an exception from this
        // method.
        try {
            // Get all of the processed axioms from the statements. This should always
            // be 1 OWL statement.

            Collection<Axiom> aAxioms = ReasoningUtils.convertToAxioms(theExpr.graph());

            // filter out just the Declarations
            aAxioms = Collections2.filter(aAxioms, Predicates.not(Predicates.instanceOf(Declaration.class)));

            // Declarations were removed first, so a graph holding only declarations counts as zero
            // axioms; exactly one remaining axiom is required.
            if (aAxioms.size() > 1) {
                throw new UnsupportedOperationException("Cannot complete, multiple axioms to explain were found: " + aAxioms);
            }
            else if (aAxioms.size() == 0) {
                // there is no known proof here, so just return an empty proof that we encountered an issue.
                
                return Proofs.empty();
            }
            else {
                // The size is exactly one here, so this cannot throw.
                final Axiom aAxiom = Iterables.getOnlyElement(aAxioms);

                // Statement explanations always search all contexts, unlike explainInconsistency,
                // which accepts the caller's graphs.
                return explainInference(aAxiom, ContextSets.ALL);
            }
        }
        catch (Exception e) {
            LOGGER.error("Explanation failed", e);
            
            return Proofs.empty();
        }

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Proof explainInconsistency() {
        return explainInconsistency(ContextSets.ALL);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Proof explainInconsistency(final Collection<URI> theActiveGraphs) {
        // No exception handling here, so failures from the explainer reach the caller.
        return explainInference(DrasatorAxiomExplainer.INCONSISTENCY, theActiveGraphs);
    }
    
    /**
     * Explain an inference.
     *
     * @param theAxiom          the axiom to explain
     * @param theActiveGraphs   the graphs in which to explain the inference
     * @return a proof for the axiom in the proof graphs
     */
    protected Proof explainInference(final Axiom theAxiom,
                                  final Collection<URI> theActiveGraphs)  {
        return mExplanation.explain(theAxiom, theActiveGraphs);
    }
}
