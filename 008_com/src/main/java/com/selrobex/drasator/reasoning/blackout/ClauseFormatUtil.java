/*
 * Renders Blackout clauses and terms as short readable strings and gives clauses a fixed order.
 * Variables print with a leading "?", names are shortened by formatURI, and compound terms print
 * their arguments in parentheses, recursively. A clause prints as its head, then " <- ", then its
 * body terms joined with " ^ ".
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.selrobex.common.util.NamespaceUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Comparator;
import java.util.List;

public class ClauseFormatUtil {

	/**
	 * Applies itself to each argument, so nested terms are formatted to any depth.
	 */
	public static Function<Term, String> TERM_FORMATTER = new Function<Term, String>() {
		@Override
		public String apply(final Term theTerm) {
			if (theTerm.getType() == TermType.VARIABLE) {
				return "?" + theTerm.toString();
			}

			final String aName = formatURI(theTerm.getName());
			if (theTerm.getArity() == 0) {
				return aName;
			}

			return aName + "(" + Joiner.on(", ").join(Iterables.transform(theTerm.getArguments(), this)) + ")";
		}
	};

	public static Function<Clause, String> CLAUSE_FORMATTER = theClause -> {
		final StringBuilder sb = new StringBuilder();

		sb.append(TERM_FORMATTER.apply(theClause.getHead()));
		sb.append(" <- ");

		Joiner.on(" ^ ").appendTo(sb, Iterators.transform(theClause.getBody().iterator(), TERM_FORMATTER));

		return sb.toString();
	};

	/**
	 * Sorts by head name as a string, then by body size with the smallest first. Clauses with the
	 * same head name and body size compare as equal.
	 */
	public static final Ordering<Clause> CLAUSE_SORTER = Ordering.from(new Comparator<Clause>() {
		@Override
		public int compare(final Clause c1, final Clause c2) {
			final int cmp = c1.getHead().getName().compareTo(c2.getHead().getName());
			return cmp != 0
			       ? cmp
			       : Ints.compare(c1.getBody().size(), c2.getBody().size());
		}
	});

	public static List<Clause> sortedCopy(final Iterable<Clause> theClauses) {
		return CLAUSE_SORTER.sortedCopy(theClauses);
	}

	public static String formatClauses(final Iterable<Clause> theClauses) {
		return Joiner.on("\n").join(Iterables.transform(theClauses, CLAUSE_FORMATTER));
	}

	public static String formatClause(final Clause theClause) {
		return CLAUSE_FORMATTER.apply(theClause);
	}

	public static String formatTerm(final Term theTerm) {
		return TERM_FORMATTER.apply(theTerm);
	}

	/**
	 * Only IRIs are shortened; other values use their toString form.
	 */
	public static String formatValue(final Value theValue) {
		return (theValue instanceof IRI)
		       ? formatURI(theValue.toString())
		       : theValue.toString();
	}

	/**
	 * Keeps the text from the index returned by NamespaceUtils.findNameStartIndex onwards; a
	 * negative index returns the whole string unchanged.
	 */
	public static String formatURI(final String aURI) {
		final int aIndex = NamespaceUtils.findNameStartIndex(aURI);
		return (aIndex < 0)
		       ? aURI
		       : aURI.substring(aIndex);
	}
}
