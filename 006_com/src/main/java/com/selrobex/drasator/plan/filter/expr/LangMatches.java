/*
 * Matches a language tag against a language range. Both arguments are evaluated and their string
 * values are lower-cased. A match is an exact equality, the wildcard "*", or a prefix of the tag
 * followed by a hyphen. The result is returned as TRUE or FALSE.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractBinaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

public final class LangMatches extends AbstractBinaryValueProvider {

	public LangMatches(final ValueProvider theLeftArg, final ValueProvider theRightArg) {
		super(theLeftArg, theRightArg);
	}

	LangMatches(final LangMatches theLangMatches) {
		super(theLangMatches);
	}

	@Override
	public String toString() {
		return "LangMatches(" + getFirstArg() + ", " + getSecondArg() + ")";
	}

	@Override
	public void accept(ValueProviderVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Value get() throws ValueProviderException {
		Value aLeft = getFirstArg().get();
		Value aRight = getSecondArg().get();

		// Two null values count as a match, and exactly one null as a non-match. The comparisons
		// below therefore only ever see two non-null values.
		if (aLeft == null && aRight == null) {
			return Values.TRUE;
		}
		else if (aLeft == null && aRight != null || aLeft != null && aRight == null) {
			return Values.FALSE;
		}

		// Lower-casing both sides makes the test case-insensitive, so "EN-US" and "en-us" compare
		// equal.
		String aLeftLang = aLeft.stringValue().toLowerCase();
		String aRightLang = aRight.stringValue().toLowerCase();

		// The wildcard "*" matches any non-empty tag. An empty left value against "*" is FALSE.
		if (aLeftLang.equals(aRightLang) || aRightLang.equals("*") && aLeftLang.length() > 0) {
			return Values.TRUE;
		}

		// Otherwise the left tag matches when it begins with the right one followed by a hyphen,
		// e.g. "en-us" against "en" gives TRUE.
		if (aRightLang.length() > 0 && aLeftLang.startsWith(aRightLang + "-")) {
			return Values.TRUE;
		}
		else {
			return Values.FALSE;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LangMatches copy() {
		return new LangMatches(this);
	}


	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof LangMatches;
	}
}
