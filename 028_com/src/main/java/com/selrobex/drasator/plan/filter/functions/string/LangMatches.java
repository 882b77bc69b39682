package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.List;
import java.util.Locale;

/**
 * Special function implementation for the XPath langMatches function which compares
 * two arguments returning true if the first argument (the language tag) is included
 * in the range defined by the second argument
 */
public final class LangMatches extends AbstractFunction implements StringFunction {

	/**
	 * Handle setting the number of args accepted and the function name
	 */
	public LangMatches() {
		super(2,
		      "langMatches");
	}

	public LangMatches(final Expression theLeft, final Expression theRight) {
		this();

		setArgs(Lists.<Expression>newArrayList(theLeft, theRight));
	}

	public LangMatches(Expression theExpr) {
		this();

		setArgs(Lists.<Expression>newArrayList(theExpr));
	}

	private LangMatches(final LangMatches theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// A non-literal argument yields false rather than an error, so the filter just rejects the
		// row.
		if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
			return ValueOrError.Boolean.False;
		}

		Literal aLeft = (Literal) theArgs[0];
		Literal aRight = (Literal) theArgs[1];

		String aLangStr = aLeft.label();
		// An empty tag (an untagged literal) never matches, not even the range "*".
		if (aLangStr.length() == 0) {
			return ValueOrError.Boolean.False;
		}

		// Only the range is lowercased. The tag keeps its case, and the exact-match check below
		// ignores case.
		String aLangRangeStr = aRight.label().toLowerCase();
		return langMatches(aLangStr, aLangRangeStr);
	}
	
	/**
	 * Returns True when the tag falls within the range. For example, tag "en-US" with range "en"
	 * matches, but "fr" with "en" does not.
	 */
	public static ValueOrError.Boolean langMatches(String theLanguageTag, String theLanguageRange) {

		// an exact (case-insensitive) match always succeeds
		if (theLanguageTag.equalsIgnoreCase(theLanguageRange)) {
			return ValueOrError.Boolean.True;
		}

		Locale.LanguageRange aLangRange;
		try {
			aLangRange = new Locale.LanguageRange(theLanguageRange);
		}
		catch (IllegalArgumentException e) {
			// an empty or ill-formed range matches nothing
			return ValueOrError.Boolean.False;
		}
		List<Locale.LanguageRange> aRanges = ImmutableList.of(aLangRange);

		List<String> aLangTags = ImmutableList.of(theLanguageTag);
		// Locale.filterTags returns the subset of tags the range accepts. A non-empty result means
		// a match.
		List<String> aFilteredTags = Locale.filterTags(aRanges, aLangTags);


		return ValueOrError.Boolean.of(!aFilteredTags.isEmpty());
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public LangMatches copy() {
		return new LangMatches(this);
	}
}
