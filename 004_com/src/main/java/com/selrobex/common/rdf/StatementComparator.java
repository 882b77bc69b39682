package com.selrobex.common.rdf;

import com.drasator.stark.Statement;

import java.util.Comparator;

/**
 * A total ordering for {@link Statement statements}
 *
 *
 */
public class StatementComparator {

	/**
	 * A default comparator for statements
	 */
	public static final Comparator<Statement> COMPARATOR = StatementComparator::compare;
	
	/**
	 * Returns the default statement comparator
	 */
	public static Comparator<Statement> comparator() {
		// Gives the same ordering as COMPARATOR.
		return StatementComparator::compare;
	}
	
	/**
	 * Compare Statements {@code s1} and {@code s2} by default ordering: context, subject, predicate, object.
	 */
	public static int compare(Statement s1, Statement s2) {
		// Terms compare by their string forms, so the result is lexical, not by term kind. Two
		// statements compare equal only when all four string forms match.
		int cmp = s1.context().toString().compareTo(s2.context().toString());
		
		if (cmp != 0) {
			return cmp;
		}

		cmp = s1.subject().toString().compareTo(s2.subject().toString());
		
		if (cmp != 0) {
			return cmp;
		}

		cmp = s1.predicate().toString().compareTo(s2.predicate().toString());
		
		if (cmp != 0) {
			return cmp;
		}

		return s1.object().toString().compareTo(s2.object().toString());
	}
}
