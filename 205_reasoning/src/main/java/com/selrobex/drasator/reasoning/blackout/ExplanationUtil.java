package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.PropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.selrobex.drasator.reasoning.ExpressionWriter;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.vocabs.RDF;

import java.util.Set;

public final class ExplanationUtil {

	private ExplanationUtil () {
	}

	@Deprecated
	public static String toString(final Set<com.drasator.stark.Axiom> theExprs) {
		// Prefixes come from Namespaces.DEFAULT.
		return toString(theExprs, Namespaces.DEFAULT);
	}

	@Deprecated
	public static String toString(final Set<com.drasator.stark.Axiom> theExprs, final Iterable<Namespace> theNamespaces) {
		// Iterables.concat flattens the expressions into one run of statements in the set's
		// iteration order. The writer takes namespaces first, the reverse of this method's
		// parameter order.
		return ExpressionWriter.toString(theNamespaces, Iterables.concat(theExprs));
	}

	@Deprecated
	public static String toString(final Iterable<Statement> theStmts, final Iterable<Namespace> theNamespaces) {
		// Statements go straight to the writer. Note the swapped argument order: namespaces come
		// first there.
		return ExpressionWriter.toString(theNamespaces, theStmts);
	}

	/**
	 * The statement of a type or property assertion atom whose variables take their values from the binding.
	 *
	 * @throws IllegalArgumentException for another kind of atom, or a variable the binding leaves unbound
	 */
	public static Statement convertToStatement(final Axiom theAxiom, final BindingSet theBinding) {
		if (theAxiom instanceof TypeAssertion) {
			final TypeAssertion aAssertion = (TypeAssertion) theAxiom;
			return Values.statement((Resource) value(aAssertion.getIndividual(), theBinding), RDF.TYPE,
			                        value(aAssertion.getType(), theBinding));
		}
		else if (theAxiom instanceof PropertyAssertion) {
			final PropertyAssertion aAssertion = (PropertyAssertion) theAxiom;
			return Values.statement((Resource) value(aAssertion.getSubject(), theBinding), (IRI) value(aAssertion.getProperty(), theBinding),
			                        value(aAssertion.getObject(), theBinding));
		}
		throw new IllegalArgumentException("Only type and property assertions are statements: " + theAxiom);
	}

	private static Value value(final Term theTerm, final BindingSet theBinding) {
		if (theTerm instanceof Variable) {
			final Value aValue = theBinding.get(((Variable) theTerm).getName());
			if (aValue == null) {
				throw new IllegalArgumentException("Unbound variable " + theTerm);
			}
			return aValue;
		}
		else if (theTerm instanceof Literal) {
			final Literal aLiteral = (Literal) theTerm;
			if (aLiteral.getLanguage() != null && !aLiteral.getLanguage().isEmpty()) {
				return Values.literal(aLiteral.getLexicalValue(), aLiteral.getLanguage());
			}
			return aLiteral.getDatatype() == null
			       ? Values.literal(aLiteral.getLexicalValue())
			       : Values.literal(aLiteral.getLexicalValue(), Values.iri(aLiteral.getDatatype().getName()));
		}
		else if (theTerm instanceof AnonIndividual) {
			return Values.bnode(((AnonIndividual) theTerm).getName());
		}
		else if (theTerm instanceof NamedTerm) {
			return Values.iri(((NamedTerm) theTerm).getName());
		}
		throw new IllegalArgumentException("No value for " + theTerm);
	}
}
