package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.reasoning.ExpressionWriter;
import com.google.common.collect.Iterables;

import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * Utility class for converting statements/expressions to their string representation.
 * 
 */
public final class ExplanationUtil {

	/**
	 * Don't let anyone create me
	 */
	private ExplanationUtil () {
	}

	/**
	 * Return the String representation of the proof
	 * 
	 * @param theExprs
	 *            the explanation
	 * @return the string representation of the explanation
	 * @deprecated use {@link ExpressionWriter#toString(Iterable, Iterable)}
	 */
	@Deprecated
	public static String toString(final Set<Expression> theExprs) {
		// Prefixes come from Namespaces.DEFAULT.
		return toString(theExprs, Namespaces.DEFAULT);
	}

	/**
	 * Return the String representation of the proof
	 * 
	 * @param theExprs
	 *            the explanation
	 * @param theNamespaces
	 *            the namespaces to use
	 * @return the string representation of the explanation
	 * @deprecated use {@link ExpressionWriter#toString(Iterable, Iterable)}
	 */
	@Deprecated
	public static String toString(final Set<Expression> theExprs, final Iterable<Namespace> theNamespaces) {
		// Iterables.concat flattens the expressions into one run of statements in the set's
		// iteration order. The writer takes namespaces first, the reverse of this method's
		// parameter order.
		return ExpressionWriter.toString(theNamespaces, Iterables.concat(theExprs));
	}

	/**
	 * Return the String representation of the proof
	 * 
	 * @param theStmts
	 *            the proof
	 * @param theNamespaces
	 *            the namespaces to use
	 * @return the string representation of the proof
	 * @deprecated use {@link ExpressionWriter#toString(Iterable, Iterable)}
	 */
	@Deprecated
	public static String toString(final Iterable<Statement> theStmts, final Iterable<Namespace> theNamespaces) {
		// Statements go straight to the writer. Note the swapped argument order: namespaces come
		// first there.
		return ExpressionWriter.toString(theNamespaces, theStmts);
	}
}
