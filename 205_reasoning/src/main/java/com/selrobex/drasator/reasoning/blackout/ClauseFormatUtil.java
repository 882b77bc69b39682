/*
 * Renders Blackout clauses and terms as short readable strings and orders clauses for display.
 * CLAUSE_FORMATTER writes the head, then " <- ", then the body terms joined by " ^ ", and each
 * term is formatted by TERM_FORMATTER. TERM_FORMATTER prefixes variables with "?", cuts other
 * names to their local part with formatURI, and formats arguments recursively, so a term p with
 * arguments ?x and ?y prints as p(?x, ?y). CLAUSE_SORTER orders clauses by head name and then by
 * body size.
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

import java.util.Comparator;
import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

public class ClauseFormatUtil {

	/**
	 * TERM_FORMATTER is declared below, but apply reads that field only when it runs, after class
	 * initialization has set both fields.
	 */
	public static Function<Clause, String> CLAUSE_FORMATTER = new Function<Clause, String>() {
		@Override
		public String apply(Clause aClause) {
			StringBuilder sb = new StringBuilder();
			sb.append(TERM_FORMATTER.apply(aClause.getHead()));
			sb.append(" <- ");
			Joiner.on(" ^ ").appendTo(sb, Iterators.transform(aClause.getBody().iterator(), TERM_FORMATTER));
			return sb.toString();
		}
	};

	public static Function<Term, String> TERM_FORMATTER = new Function<Term, String>() {
		@Override
		public String apply(Term theTerm) {

			if (theTerm.getType() == TermType.VARIABLE) {
				return "?" + theTerm.toString();
			}

			String aName = formatURI(theTerm.getName());
			if (theTerm.getArity() == 0) {
				return aName;
			}
			// Passing this makes nested argument terms use the same formatter recursively.
			return aName + "(" + Joiner.on(", ").join(Iterables.transform(theTerm.getArguments(), this)) + ")";
		}
	};

	public static final Ordering<Clause> CLAUSE_SORTER = Ordering.from(new Comparator<Clause>() {

		@Override
		public int compare(Clause c1, Clause c2) {
			// Clauses with equal head names are ordered by body size, so two clauses with the same
			// head and body size compare as equal.
			int cmp = c1.getHead().getName().compareTo(c2.getHead().getName());
			return cmp != 0 ? cmp : Ints.compare(c1.getBody().size(), c2.getBody().size());
		}
	});



	/**
	 * Returns a new sorted list; the input iterable is not changed.
	 */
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

	public static String formatValue(final Value theValue) {
		return theValue instanceof URI ? formatURI(theValue.stringValue()) : theValue.toString();
	}

	public static String formatURI(String aURI) {
		int aIndex = NamespaceUtils.findNameStartIndex(aURI);
		// formatURI keeps the whole string when findNameStartIndex returns a negative index;
		// otherwise it keeps the text from that index, so an index of 5 on "abcdefgh" gives "fgh".
		return aIndex < 0
		       ? aURI
		       : aURI.substring(aIndex);
	}

}
