/*
 * Turns a Blackout query clause into a SPARQL SELECT over the given graphs, runs it through a
 * query factory, and converts Blackout terms into openrdf values. Control runs from createQuery
 * through executeQueryClause to executeQueryClauseBoolean. A clause that createQuery cannot
 * express yields an empty result rather than an error. Explanations are handed to ProofGenerator.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Literal;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.reasoning.MutableProof;

import java.util.Collection;
import java.util.Collections;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MutableTupleQueryResult;

/**
 * <p>
 * Utilities for the Blackout reasoner
 * </p>
 */
public final class BlackoutReasoningUtils {

	private BlackoutReasoningUtils() {

		// Util class
	}

	/**
	 * Delegates directly to ProofGenerator with the clause, the binding and the constraint.
	 */
	public static MutableProof getExplanation(final Clause theQueryClause, final BindingSet theBinding, final Expression theConstraint) {

		return ProofGenerator.generateProof(theQueryClause, theBinding, theConstraint);
	}

	/**
	 * Adds one FROM per context; an empty collection adds none. Each body term becomes a line of
	 * the WHERE block. For example, a class assertion named ex:C with the variable x becomes "?x
	 * <rdf type IRI> <ex:C>.".
	 */
	public static String createQuery(final Clause theQueryClause, final Collection<URI> theContexts) throws DrasatorException, OperatorException {
		final StringBuilder aBuilder = new StringBuilder("SELECT * \n");

		for (URI c : theContexts) {
			aBuilder.append("FROM <" + c + "> ");
		}
		aBuilder.append("\n");
		aBuilder.append("WHERE {\n");
		for (Term aTerm : theQueryClause.getBody()) {

			if (aTerm.getType() == TermType.CLASS_ASSERTION) {
				aBuilder.append(getStringValueForTerm(aTerm.getArgument(0))).append(" ").append("<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>").append(" ").append(
						getStringValueForTerm(aTerm)).append(".\n");
			}
			else if (aTerm.getType() == TermType.PROPERTY_ASSERTION) {
				aBuilder.append(getStringValueForTerm(aTerm.getArgument(0))).append(" ").append(getStringValueForTerm(aTerm)).append(" ").append(
						getStringValueForTerm(aTerm.getArgument(1))).append(".\n");
			}
			else if (aTerm.getType() == TermType.INEQUALITY_LITERALS_PROPERTY_ASSERTION) {
				final String subject = getStringValueForTerm(aTerm.getArgument(0));
				final String object = getStringValueForTerm(aTerm.getArgument(1));
				// The filter passes when the two values differ, or when their datatypes differ
				// even though the values are equal.
				aBuilder.append("FILTER (").append(subject).append(" != ").append(object).append(" || ").append("datatype(" + subject + ")")
						.append(" != ").append("datatype(" + object + ")").append(")\n");
			}
			else {
				// Any other term type makes the whole clause inexpressible, and null signals this
				// to executeQueryClause.
				return null;
			}
		}
		aBuilder.append("}");

		return aBuilder.toString();
	}

	public static TupleQueryResult executeQueryClause(final Clause theQueryClause, QueryFactory theQueryFactory, Collection<URI> theContexts)
			throws DrasatorException, OperatorException, MalformedQueryException, QueryEvaluationException {
		final String aQueryStr = createQuery(theQueryClause, theContexts);

		if (aQueryStr != null) {
			// The query is parsed with the rule base IRI "tag:drasator:api:".
			final Query<TupleQueryResult> aQuery = theQueryFactory.select(aQueryStr, "tag:drasator:api:");

			return aQuery.execute();
		}
		else {
			// A clause with no query stands for no answers, so callers always get a result they
			// can iterate.
			return new MutableTupleQueryResult(Collections.emptySet());
		}
	}

	public static boolean executeQueryClauseBoolean(final Clause theQueryClause, QueryFactory theQueryFactory, Collection<URI> theContexts)
			throws DrasatorException, OperatorException, MalformedQueryException, QueryEvaluationException {
		final TupleQueryResult qresult = executeQueryClause(theQueryClause, theQueryFactory, theContexts);
		boolean result;
		// The result is closed in finally even if hasNext throws. Only the presence of a first row
		// matters.
		try {
			result = qresult.hasNext();
		}
		finally {
			qresult.close();
		}
		return result;
	}

	public static Value createValue(final Term theTerm) {
		// LITERAL terms become literals; every other term type becomes a URI built from its name.
		return theTerm.getType() == TermType.LITERAL ? createLiteral((Literal) theTerm) : Values.uri(theTerm.getName());
	}

	public static org.openrdf.model.Literal createLiteral(final Literal theLiteral) {
		final String aLexicalValue = theLiteral.getLexicalValue();
		final String aLang = theLiteral.getLanguage();
		final java.net.URI aDatatype = theLiteral.getDatatype();

		// A datatype takes precedence over a language tag. Without either, a plain literal is
		// made.
		if (aDatatype != null) {
			return Values.literal(aLexicalValue, Values.uri(aDatatype.toString()));
		}
		else if (aLang != null) {
			return Values.literal(aLexicalValue, aLang);
		}
		else {
			return Values.literal(aLexicalValue);
		}
	}

	/**
	 * Individuals and the class or property of an assertion are written as IRIs, and variables get
	 * a "?" prefix. Literal names are inserted as they are.
	 */
	private static String getStringValueForTerm(final Term aTerm) throws OperatorException {
		if (aTerm.getType() == TermType.INDIVIDUAL || aTerm.getType() == TermType.CLASS_ASSERTION || aTerm.getType() == TermType.PROPERTY_ASSERTION) {
			return "<" + aTerm.getName() + ">";
		}
		else if (aTerm.getType() == TermType.VARIABLE) {
			return "?" + aTerm.getName();
		}
		else if (aTerm.getType() == TermType.LITERAL) {
			return aTerm.getName();
		}
		else {
			// Any other term type ends the query build with an OperatorException.
			throw new OperatorException("Invalid term in query.");
		}
	}
}
