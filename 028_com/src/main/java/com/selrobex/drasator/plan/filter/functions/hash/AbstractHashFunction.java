package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * An abstract function implementation which handles hashing the string representation of values.
 */
abstract class AbstractHashFunction extends AbstractFunction implements HashFunction {

	/**
	 * The function to use to compute the hash
	 */
	private final com.google.common.hash.HashFunction mHashFunction;

	/**
	 * Takes exactly one argument. Every given name maps to the same hasher.
	 */
	protected AbstractHashFunction(final com.google.common.hash.HashFunction theHasher, final String... theURIs) {
		super(1, theURIs);
		mHashFunction = theHasher;
	}


	/**
	 * Required for copying
	 */
	protected AbstractHashFunction(AbstractHashFunction theFunction) {
		super(theFunction);
		// The copy shares the hasher instance.
		mHashFunction = theFunction.mHashFunction;
	}

	@VisibleForTesting
	com.google.common.hash.HashFunction getHashFunction() {
		return mHashFunction;
	}

	@Override
	protected final ValueOrError internalEvaluate(final Value... theArgs) {

		if (!assertLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		final Literal aLiteral = (Literal) theArgs[0];

		// Only simple (xsd:string) literals are hashed, not language-tagged ones, over the UTF-8 bytes
		// of the label. The result is a plain literal of lowercase hex, e.g. 32 characters for MD5.
		if (EvalUtil.isSimpleLiteral(aLiteral)) {
			return ValueOrError.General.of(Values.literal(mHashFunction.hashString(aLiteral.label(), Charsets.UTF_8).toString()));
		}
		else {
			return ValueOrError.Error;
		}
	}

}
