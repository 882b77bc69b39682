package com.selrobex.drasator.reasoning;

import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.drasator.DrasatorException;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.URI;

/**
 * <p>Compute explanations for an inconsistent database</p>
 */
public interface DrasatorExplainer {

    /**
     * The unique marker expression for inconsistency; always the empty set.
     */
    Expression INCONSISTENCY = ExpressionFactory.fromStatements();

    /**
     * Each limit or flag call returns an explainer so calls can be chained.
     */
    DrasatorExplainer countLimit(int count);

	DrasatorExplainer timeLimit(long time, TimeUnit unit);

	DrasatorExplainer computeNamedGraphs();

	DrasatorExplainer mergeExplanations();

    DrasatorExplainer activeGraphs(Collection<URI> graphs);

    /**
     * Computing proofs can fail with a DrasatorException.
     */
    Iterable<Proof> proofs() throws DrasatorException;

	Proof proof() throws DrasatorException;
}
