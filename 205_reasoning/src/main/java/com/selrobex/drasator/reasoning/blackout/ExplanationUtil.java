/*
 * Deprecated helpers that render axioms or statements as text through ExpressionWriter, using
 * either the given namespaces or Namespaces.DEFAULT.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.drasator.reasoning.ExpressionWriter;
import com.google.common.collect.Iterables;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Set;

public final class ExplanationUtil {

	private ExplanationUtil () {
	}

	@Deprecated
	public static String toString(final Set<com.drasator.stark.Axiom> theExprs) {
		return toString(theExprs, Namespaces.DEFAULT);
	}

	@Deprecated
	public static String toString(final Set<com.drasator.stark.Axiom> theExprs, final Iterable<Namespace> theNamespaces) {
		// Iterables.concat flattens the set, so the contents of each axiom are written one after
		// another in the set's iteration order.
		return ExpressionWriter.toString(theNamespaces, Iterables.concat(theExprs));
	}

	@Deprecated
	public static String toString(final Iterable<Statement> theStmts, final Iterable<Namespace> theNamespaces) {
		return ExpressionWriter.toString(theNamespaces, theStmts);
	}
}
