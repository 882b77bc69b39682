/*
 * Base for hash functions built on OpenHFT 64-bit hashes. The literal's label is hashed as
 * characters to a long, which is returned as a lowercase base32hex string literal. Subclasses only
 * choose the hash through getOpenHftHashFunction.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Longs;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import net.openhft.hashing.LongHashFunction;

public abstract class OpenHftHashFunction extends AbstractFunction implements HashFunction {

	/**
	 * Uses no padding and lower case. The 8 bytes, or 64 bits, of a hash encode to 13 characters,
	 * since 64/5 rounds up to 13.
	 */
	private static final BaseEncoding BASE_ENCODING = BaseEncoding.base32Hex().omitPadding().lowerCase();

	protected OpenHftHashFunction(final String name) {
		super(1, name);
	}

	protected OpenHftHashFunction(final OpenHftHashFunction theFunc) {
		super(theFunc);
	}


	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Unlike AbstractHashFunction, any literal passes here. Only its label is hashed, so
		// datatype and language tag do not change the result.
		if (!assertLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		final Literal aLiteral = (Literal) theArgs[0];

		// Longs.toByteArray writes the long big-endian, so the encoded text follows the hash's
		// high-to-low byte order.
		final byte[] aBytes = Longs.toByteArray(getOpenHftHashFunction().hashChars(aLiteral.label()));
		return ValueOrError.General.of(Values.literal(BASE_ENCODING.encode(aBytes)));
	}

	protected abstract LongHashFunction getOpenHftHashFunction();


}
