package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>A {@link Function} which evaluates a {@link HashFunction} over a string input.</p>
 *
 */
class HashingFunction extends AbstractFunction {

	/**
	 * The actual hashing function to implement the operation
	 */
	private final HashFunction mHashFunction;

	/**
	 * Create a new {@link Function} which computes hash values.
	 *
	 * @param theHasher the hashing function
	 * @param theURIs the URIs identifying this function
	 */
	protected HashingFunction(final HashFunction theHasher, final String... theURIs) {
		// Arity is fixed at one, so zero or two arguments are rejected before internalEvaluate
		// runs.
		super(1, theURIs);

		mHashFunction = theHasher;
	}

	@VisibleForTesting
	HashFunction getHashFunction() {
		return mHashFunction;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Value aArg = theArgs[0];
		final Literal aLiteral = assertLiteral(aArg);

		// Accepts only plain or xsd:string literals. Numeric or other typed literals are rejected
		// rather than hashed by their label.
		if (!EvalUtil.isPlainLiteral(aLiteral) && !EvalUtil.isStringLiteral(aLiteral)) {
		    throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument be a plain or string literal value, was: " + aArg);
		}

		final String aValue = aLiteral.getLabel();

		// The label is encoded as UTF-8 so digests do not depend on the platform charset. The
		// result is a plain literal of lowercase hex.
		return Values.literal(mHashFunction.hashString(aValue, Charsets.UTF_8).toString());
	}
}
