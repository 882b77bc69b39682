/*
 * Collects explanation settings in one Options object through chained setters, each of which
 * returns this explainer. When proofs or proof is called, it hands the stored expression and those
 * options to the subclass's proofs(E, Options). The options object is shared and kept across
 * calls, so settings made before one request stay in effect for later ones.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.URI;

/**
 * <p>Base implementation for the {@link DrasatorExplainer}</p>
 * 
 */
public abstract class AbstractDrasatorExplainer<E> implements DrasatorExplainer {

  /**
   * Filled in by the setters and handed unchanged to the subclass on each request made through
   * proofs or proof.
   */
  private final Options mOptions = Options.create();
  private final E mExpression;
  
  protected AbstractDrasatorExplainer(final E theExpression) {
    mExpression = theExpression;
  }
  
  /** {@inheritDoc} */
  @Override
  public DrasatorExplainer countLimit(final int theLimit) {
    mOptions.set(DrasatorExplainerOptions.COUNT_LIMIT, theLimit);
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public DrasatorExplainer timeLimit(final long theLimit, final TimeUnit theUnit) {
    // Stored in milliseconds whatever unit is given, so timeLimit(2, TimeUnit.SECONDS) stores
    // 2000.
    mOptions.set(DrasatorExplainerOptions.TIME_LIMIT_MS, theUnit.toMillis(theLimit));
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public DrasatorExplainer computeNamedGraphs() {
    mOptions.set(DrasatorExplainerOptions.COMPUTE_NAMED_GRAPHS, true);
    return this;
  }
  
  /** {@inheritDoc} */
  @Override
  public DrasatorExplainer mergeExplanations() {
    mOptions.set(DrasatorExplainerOptions.MERGE_EXPLANATIONS, true);
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public DrasatorExplainer activeGraphs(final Collection<URI> theActiveGraphs) {
    mOptions.set(DrasatorExplainerOptions.ACTIVE_GRAPHS, theActiveGraphs);
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public Iterable<Proof> proofs() throws DrasatorException {
  	return proofs(mExpression, mOptions);
  }

  /** {@inheritDoc} */
  @Override
  public Proof proof() throws DrasatorException {
  	// Sets the count limit to 1 on the shared options, so it stays at 1 for later proofs() calls
  	// on this explainer unless countLimit is called again; getFirst yields null when the subclass
  	// produces no proof.
  	countLimit(1);
			return Iterables.getFirst(proofs(mExpression, mOptions), null);
		}
		
	protected abstract Iterable<Proof> proofs(E theExpr, Options theOptions) throws DrasatorException;

}
