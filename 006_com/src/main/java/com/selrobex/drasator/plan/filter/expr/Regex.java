/*
 * Evaluates a regular-expression test. The first argument must be a string literal, the second
 * supplies the pattern, and an optional third supplies flag letters. The flag letters are mapped
 * to java.util.regex flags before the pattern is compiled and searched. The argument list holds
 * two or three entries depending on whether flags were given, and getFlags, get, equals and
 * hashCode all rely on that length.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractNaryValueProvider;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Pattern;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class Regex extends AbstractNaryValueProvider {

	public Regex(final ValueProvider theArg, final ValueProvider thePattern, final ValueProvider theFlags) {
		// A null flags provider is left out rather than stored, so the list has two entries and
		// getFlags returns null.
		super(theFlags == null ? Lists.newArrayList(theArg, thePattern) : Lists.newArrayList(theArg, thePattern, theFlags));
	}

	public Regex(final Regex theRegex) {
		super(theRegex);
	}

	@Override
	public String toString() {
		return "Regex" + getArgs();
	}

	@Override
	public void accept(ValueProviderVisitor theVisitor) {
		theVisitor.visit(this);
	}

	public ValueProvider getArg() {
		return getArgs().get(0);
	}

	public ValueProvider getFlags() {
		List<ValueProvider> aArgs = getArgs();
		return aArgs.size() > 2 ? aArgs.get(2) : null;
	}

	public ValueProvider getPattern() {
		return getArgs().get(1);
	}

	@Override
	public Value get() throws ValueProviderException {
		final List<ValueProvider> aArgs = getArgs();

		Value aVal = aArgs.get(0).get();

		// Non-literals, and literals that EvalUtil does not accept as string literals, raise an
		// exception rather than evaluating to false.
		if (!(aVal instanceof Literal) || !EvalUtil.isStringLiteral((Literal) aVal)) {
			throw new ValueProviderException("Input to regex is not a string literal");
		}

		Literal aLit = ((Literal) aVal);
		// The pattern and the flags are read through stringValue, so they are not checked for
		// being string literals as the input is.
		String aPattern = aArgs.get(1).get().stringValue();
		String aFlags = aArgs.size() > 2 ? aArgs.get(2).get().stringValue() : "";

		int aFlagAttr = 0;

		// map the SPARQL regex flags onto java.util.regex flags
		for (char c : aFlags.toCharArray()) {
			switch (c) {
				case 'd':
					aFlagAttr |= Pattern.UNIX_LINES;
					break;
				case 'i':
					aFlagAttr |= Pattern.CASE_INSENSITIVE;
					break;
				case 'x':
					aFlagAttr |= Pattern.COMMENTS;
					break;
				case 'm':
					aFlagAttr |= Pattern.MULTILINE;
					break;
				case 's':
					aFlagAttr |= Pattern.DOTALL;
					break;
				case 'u':
					aFlagAttr |= Pattern.UNICODE_CASE;
					break;
				// One unknown letter rejects the whole flag string. For example, "ix" gives
				// CASE_INSENSITIVE | COMMENTS, while "ig" throws.
				default:
					throw new ValueProviderException("Invalid Regex flags: " + aFlags);
			}
		}

		// The pattern is compiled anew on every call to get. A malformed pattern raises
		// java.util.regex.PatternSyntaxException, which this method does not wrap in
		// ValueProviderException.
		final Pattern pattern = Pattern.compile(aPattern, aFlagAttr);
		// find succeeds on a match anywhere in the label, so the pattern "b" matches "abc" without
		// needing anchors.
		final boolean aResult = pattern.matcher(aLit.getLabel()).find();

		return Values.literal(aResult);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ValueProvider copy() {
		return new Regex(this);
	}

	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof Regex;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == this) {
			return true;
		}

		if (theObj == null) {
			return false;
		}

		// Equality needs super.equals to agree and the argument lists to be equal in order.
		// hashCode is built from the same list, so equal objects hash alike.
		if (super.equals(theObj)) {
			Regex aRegex = (Regex) theObj;
			return getArgs().equals(aRegex.getArgs());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return getArgs().hashCode();
	}
}
