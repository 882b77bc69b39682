package com.selrobex.drasator.reasoning;

import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.selrobex.drasator.DrasatorException;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;


/**
 * <p>Compute explanations for an inconsistent database</p>
 */
public interface DrasatorExplainer {

    /**
     * The unique marker expression for inconsistency; always the empty set.
     */
    Axiom INCONSISTENCY = Axioms.fromStatements(Collections.emptyList());

    /**
     * Each limit or flag call returns an explainer so calls can be chained.
     */
    DrasatorExplainer countLimit(int count);

	DrasatorExplainer timeLimit(long time, TimeUnit unit);

	DrasatorExplainer computeNamedGraphs();

	DrasatorExplainer mergeExplanations();

    DrasatorExplainer activeGraphs(Collection<IRI> graphs);

    /**
     * Computing proofs can fail with a DrasatorException.
     */
    Iterable<Proof> proofs() throws DrasatorException;

	Proof proof() throws DrasatorException;
}
