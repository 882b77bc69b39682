/*
 * Derives a deterministic identifier IRI from three or four argument values. It hashes their
 * lexical forms with MD5 and writes the digest as lowercase hex after a fixed prefix. Each
 * instance owns its own MessageDigest, which internalEvaluate feeds argument by argument before
 * calling digest.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds an IRI of the form tag:drasator:api:id: followed by the hex MD5 of the lexical forms of
 * three or four arguments. Equal inputs always give the same IRI.
 */
public final class IdentifierMD5 extends AbstractFunction implements RDFTermFunction {
	/**
	 * Null when MD5 is unavailable, in which case every evaluation returns an error.
	 */
	private final MessageDigest mDigest;
	private NoSuchAlgorithmException mException = null;
	public IdentifierMD5() {
		super(Range.closed(3, 4), "tag:drasator:api:identifier");
		mDigest = getMD5();
	}

	public IdentifierMD5(Expression... theArgs) {
		this();
		setArgs(Lists.newArrayList(theArgs));
	}

	/**
	 * A copy obtains its own digest instead of sharing the original's, since a MessageDigest keeps
	 * state between update and digest.
	 */
	private IdentifierMD5(IdentifierMD5 theFunction) {
		super(theFunction);
		mDigest = getMD5();
	}

	private MessageDigest getMD5() {
		MessageDigest aDigest = null;
		try {
			aDigest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException theE) {
			mException = theE;
		}
		return aDigest;
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		if (mDigest == null) {
			// just an extra bit of paranoia.
			return ValueOrError.Error;
		}

		// The lexical forms are fed back to back with no separator. Lexical forms ab, c, d and a,
		// bc, d therefore hash to the same identifier.
		mDigest.update(Value.lex(theArgs[0]).getBytes(StandardCharsets.UTF_8));
		mDigest.update(Value.lex(theArgs[1]).getBytes(StandardCharsets.UTF_8));
		mDigest.update(Value.lex(theArgs[2]).getBytes(StandardCharsets.UTF_8));

		// A fourth argument is hashed only when present, so three and four arguments with the same
		// first three values give different identifiers.
		if (theArgs.length == 4) {
			mDigest.update(Value.lex(theArgs[3]).getBytes(StandardCharsets.UTF_8));
		}

		// digest completes the hash and resets the digest object, so the next evaluation starts
		// from an empty state.
		return ValueOrError.General.of(Values.iri(toIri(mDigest.digest())));
	}

	private String toIri(byte[] theHash) {
		StringBuilder aHexString = new StringBuilder("tag:drasator:api:id:");

		for (int i = 0; i < theHash.length; i++) {
			// Masking with 0xFF turns the signed byte into 0 to 255. Values below 0x10 get a
			// leading zero, so every byte writes exactly two hex digits: byte 0x0A becomes 0a, and
			// a 16-byte MD5 digest gives 32 characters.
			if ((0xFF & theHash[i]) < 0x10) {
				aHexString.append('0').append(Integer.toHexString(0xFF & theHash[i]));
			} else {
				aHexString.append(Integer.toHexString(0xFF & theHash[i]));
			}
		}
		return aHexString.toString();
	}

	@Override
	public Function copy() {
		return new IdentifierMD5(IdentifierMD5.this);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(IdentifierMD5.this);
	}
}
