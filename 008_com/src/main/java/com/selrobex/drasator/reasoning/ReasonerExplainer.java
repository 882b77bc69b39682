package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Axiom;

/**
 * ReasonerExplainer computes explanations for why a given Axiom appears in the
 * inferred models for a given reasoner connection.
 */
public interface ReasonerExplainer {

    /**
     * Failures surface as DrasatorException rather than ReasoningException.
     */
    Iterable<Proof> explain(Axiom theConclusion, Options theOptions) throws DrasatorException;

}
