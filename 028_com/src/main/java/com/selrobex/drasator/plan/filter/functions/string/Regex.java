/*
 * Implements a regex test over two or three string-literal arguments: the text, the pattern and
 * optional flag letters. The result is true when the pattern is found anywhere in the text. The
 * compiled Pattern and its flags are kept in instance fields between evaluations and rebuilt only
 * when either changes. initialize clears that cache. Bad flags or bad pattern syntax make the
 * evaluation return Error.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Supports java.util.regex #find
 */
public final class Regex extends AbstractFunction implements StringFunction {
	/**
	 * The compiled pattern is cached across evaluations and rebuilt only when the pattern text
	 * or the flags change.
	 */
	private Pattern mPattern = null;

	/**
	 * The flags string the cached pattern was compiled with.
	 */
	private String mFlags = null;

	/**
	 * Handle setting the number of args accepted and the XPath URL
	 */
	public Regex() {
		// The argument count is a closed range, so calls with exactly two or exactly three
		// arguments are accepted.
		super(Range.closed(2, 3),
		      "Regex", XPathFunctions.matches.toString(), "http://www.w3.org/2003/11/swrlb#matches");
	}
	
	public Regex(List<Expression> theArgs) {
		this();
		
		setArgs(theArgs);
	}

	private Regex(final Regex theExpr) {
		super(theExpr);
	}
	
	/**
	 * Maps each flag letter onto a java.util.regex bit and ORs the bits together. For example "im"
	 * gives CASE_INSENSITIVE | MULTILINE. Returns null for an unrecognized letter or an
	 * uncompilable pattern, and the caller turns null into Error.
	 */
	private Pattern computePattern(final String thePattern, final String theFlags) {
		int aFlagAttr = 0;
		
		for (char aFlag : theFlags.toCharArray()) {
			switch (aFlag) {
			// these flags are supported by Pattern.compile
			case 's': aFlagAttr |= Pattern.DOTALL; break;
			case 'm': aFlagAttr |= Pattern.MULTILINE; break;
			case 'i': aFlagAttr |= Pattern.CASE_INSENSITIVE; break;
			case 'x': aFlagAttr |= Pattern.COMMENTS; break;
			case 'd': aFlagAttr |= Pattern.UNIX_LINES; break;
			case 'u': aFlagAttr |= Pattern.UNICODE_CHARACTER_CLASS; break;

			default:
				// Any other letter makes the whole flags string invalid, even if the other letters
				// are valid.
				return null;
			}
		}
		
		try {
			return Pattern.compile(thePattern, aFlagAttr);
		} catch (IllegalArgumentException aExc) {
			return null;
		}
		
	}
	
	@Override
	public void initialize() {
		// Dropping the cached pattern forces the next evaluation to compile again.
		mPattern = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Value aVal = theArgs[0];
		final ValueOrError aResult;

		// The third argument is type-checked only when it is present; with two arguments the flags
		// default to the empty string.
		if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])
				|| (theArgs.length > 2 && !assertStringLiteral(theArgs[2]))) {
			aResult = ValueOrError.Error;
		}
		else {
			final Literal aLit = ((Literal) aVal);
			String aLabel = aLit.label();

			final Literal aPattern = (Literal) theArgs[1];
			// The cache check compares the pattern text and the flags.
			final String aFlags = theArgs.length > 2 ? ((Literal) theArgs[2]).label() : "";
			// Pattern.toString returns the source text, so a changed pattern or changed flags
			// triggers a recompile. After a failed compile mPattern stays null, so every later
			// call retries the compile.
			if ((mPattern == null) || (!mPattern.toString().equals(aPattern.label())) || (!aFlags.equals(mFlags))) {
				mPattern = computePattern(aPattern.label(), aFlags);
				mFlags = aFlags;
			}
			
			if (mPattern == null) {
				aResult = ValueOrError.Error;
			} else {
				// find succeeds on a partial match. For example the pattern "b" against "abc" is
				// true, whereas a full match would be false.
				aResult = ValueOrError.Boolean.of(mPattern.matcher(aLabel).find());
			}
		}

		return aResult;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Regex copy() {
		return new Regex(this);
	}
}
