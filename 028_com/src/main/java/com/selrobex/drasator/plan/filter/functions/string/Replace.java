/*
 * Implements regex replace on three or four arguments: the input, the pattern, the replacement and
 * optional flag letters. The mode flag set at construction decides how strictly the pattern,
 * replacement and flags are type-checked. The pattern is compiled on every evaluation. All
 * occurrences are replaced, and the result keeps the input's language tag or datatype. Type
 * failures, unknown flags, bad syntax and bad group references all yield Error.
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
import com.drasator.stark.Values;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Function to replace a matching regex pattern with a replacement string
 */
public final class Replace extends AbstractFunction implements StringFunction {
	/**
	 * When true, the pattern, replacement and flags must be simple literals. When false, any
	 * string literal is accepted for them.
	 */
	private final boolean mSPARQLMode;

	/**
	 * Handle setting the number of args accepted and the XPath URL
	 */
	public Replace() {
		// The public no-arg constructor always builds the strict SPARQL variant; only swrl()
		// yields the lenient one.
		this(true);
	}

	private Replace(boolean theSPARQLMode) {
		super(Range.closed(3, 4),
		      "REPLACE",
		      XPathFunctions.replace.toString(),
		      "http://www.w3.org/2003/11/swrlb#replace");
		
		mSPARQLMode = theSPARQLMode;
	}

	public Replace(final List<Expression> theArgs) {
		this();

		setArgs(theArgs);
	}
	
	private Replace(final Replace theExpr) {
		super(theExpr);
		
		// The copy keeps the mode, so copying a SWRL-style instance does not turn it strict.
		mSPARQLMode = theExpr.mSPARQLMode;
	}
	
	/**
	 * Get a {@link Replace} instance which is SWRL-style; works exactly like
	 * this function but does not require simple literals for pattern, flags
	 * and replacement parameters.
	 * 
	 * @return a SWRL-style {@link Replace} function instance
	 */
	public static Replace swrl() {
		return new Replace(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final ValueOrError aResult;
		
		// The input argument is checked the same way in both modes.
		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		final Literal aArg = (Literal) theArgs[0];

		// Short-circuit order means argument 2 is never inspected once argument 1 fails the check.
		if ((mSPARQLMode && !(assertSimpleLiteral(theArgs[1])  && assertSimpleLiteral(theArgs[2])))
				||
			(!mSPARQLMode && !(assertStringLiteral(theArgs[1])  && assertStringLiteral(theArgs[2])))) {
				return ValueOrError.Error;
		}

		final Literal aPattern = (Literal) theArgs[1];
		final Literal aReplace = (Literal) theArgs[2];

		Literal aFlagsLiteral = null;
		// The flags argument is optional and is checked under the same mode rule as the pattern
		// and the replacement.
		if (theArgs.length == 4) {
			if ((mSPARQLMode && !assertSimpleLiteral(theArgs[3]))
					|| (!mSPARQLMode && !assertStringLiteral(theArgs[3]))) {
				return ValueOrError.Error;
			}
			aFlagsLiteral = (Literal) theArgs[3];
		}

		String aFlags = aFlagsLiteral != null ? aFlagsLiteral.label() : "";
		int aFlagAttr = 0;
		
		for (char aFlag : aFlags.toCharArray()) {
			// Recognizes the same six flag letters as Regex. Any other letter returns Error before
			// any compile is attempted.
			switch (aFlag) {
			// these flags are supported by Pattern.compile
			case 's': aFlagAttr |= Pattern.DOTALL; break;
			case 'm': aFlagAttr |= Pattern.MULTILINE; break;
			case 'i': aFlagAttr |= Pattern.CASE_INSENSITIVE; break;
			case 'x': aFlagAttr |= Pattern.COMMENTS; break;
			case 'd': aFlagAttr |= Pattern.UNIX_LINES; break;
			case 'u': aFlagAttr |= Pattern.UNICODE_CHARACTER_CLASS; break;

			default:
				return ValueOrError.Error;
			}
		}

		final String aResultString;
		try {
			Pattern aRegexPattern = Pattern.compile(aPattern.label(), aFlagAttr);
			Matcher aMatcher = aRegexPattern.matcher(aArg.label());
			// replaceAll treats $n and backslashes in the replacement specially. For example,
			// pattern "(a)(b)" with replacement "$2$1" turns "xab" into "xba". "$3" with only two
			// groups throws IndexOutOfBoundsException, which is caught below.
			aResultString = aMatcher.replaceAll(aReplace.label());
		}
		catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			return ValueOrError.Error;
		}

		// Tagged input keeps its tag; otherwise the input's datatype is reused, so the result type
		// follows the first argument.
		if (Literal.isLanguageLiteral(aArg)) {
			aResult = ValueOrError.General.of(Values.literal(aResultString, aArg.lang().get()));
		}
		else {
			aResult = ValueOrError.General.of(Values.literal(aResultString, aArg.datatype()));
		}
		
		return aResult;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Replace copy() {
		return new Replace(this);
	}
}
