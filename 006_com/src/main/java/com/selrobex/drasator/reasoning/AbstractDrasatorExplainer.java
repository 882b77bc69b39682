package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import com.drasator.stark.IRI;

/**
 * <p>An abstract {@link DrasatorExplainer} base implementation, which keeps track of the provided options and calls proofs</p>
 */
public abstract class AbstractDrasatorExplainer<E> implements DrasatorExplainer {

	/**
	 * The options to pass to the proof calls
	 */
	private final Options mOptions = Options.create();

	/**
	 * The expression to explain the proof of.
	 */
	private final E mExpression;

	/**
	 * Create an explainer for the specified explanation object
	 */
	protected AbstractDrasatorExplainer(final E theExpression) {
		mExpression = theExpression;
	}

	@Override
	public DrasatorExplainer countLimit(int theLimit) {
		// All setters write into the one options instance and return this for chaining. Setting a
		// key again overwrites its earlier value.
		mOptions.set(DrasatorExplainerOptions.COUNT_LIMIT, theLimit);
		return this;
	}

	@Override
	public DrasatorExplainer timeLimit(long theLimit, TimeUnit theUnit) {
		// The limit is stored in milliseconds, so 2 seconds becomes 2000. Sub-millisecond values
		// truncate: 500 microseconds becomes 0.
		mOptions.set(DrasatorExplainerOptions.TIME_LIMIT_MS, theUnit.toMillis(theLimit));
		return this;
	}

	@Override
	public DrasatorExplainer computeNamedGraphs() {
		mOptions.set(DrasatorExplainerOptions.COMPUTE_NAMED_GRAPHS, true);
		return this;
	}

	@Override
	public DrasatorExplainer mergeExplanations() {
		mOptions.set(DrasatorExplainerOptions.MERGE_EXPLANATIONS, true);
		return this;
	}

	@Override
	public DrasatorExplainer activeGraphs(final Collection<IRI> theActiveGraphs) {
		mOptions.set(DrasatorExplainerOptions.ACTIVE_GRAPHS, theActiveGraphs);
		return this;
	}

	@Override
	public Iterable<Proof> proofs() throws DrasatorException {
		return proofs(mExpression, mOptions);
	}

	@Override
	public Proof proof() throws DrasatorException {
		// The count limit of one is set on a copy, so the shared options keep the caller's limit.
		return Iterables.getFirst(proofs(mExpression, mOptions.copy().set(DrasatorExplainerOptions.COUNT_LIMIT, 1)), null);
	}

	/**
	 * Creates the actual proof iterable.
	 *
	 * @param theExpression
	 *            the expression to explain
	 * @param theOptions
	 *            the options to use for generating proofs
	 * @return the iterable over the proofs
	 * @throws DrasatorException
	 */
	protected abstract Iterable<Proof> proofs(E theExpression, Options theOptions) throws DrasatorException;
}
