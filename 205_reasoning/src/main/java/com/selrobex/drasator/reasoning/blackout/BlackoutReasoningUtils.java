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
 * <p>Utilities for using Blackout properly</p>
 *
 */
public final class BlackoutReasoningUtils {

	/**
	 * Private constructor
	 */			
	private BlackoutReasoningUtils() {}

	/**
	 * Produces the explanation for the given query clause, which was proven
	 * successfully for the given binding set.
	 *
	 * @param theQueryClause 	A Blackout query clause
	 * @param theBinding 		A possible solution to the query clause
	 * @param theConstraint 	The constraint being explained
	 * @return A proof
	 */
	public static MutableProof getExplanation(final Clause theQueryClause, final BindingSet theBinding, final Expression theConstraint) {
		// Delegates proof building to ProofGenerator.
		return ProofGenerator.generateProof(theQueryClause, theBinding, theConstraint);
	}

	/**
	 * Creates a SPARQL query string for the given Blackout query clause, `theQueryClause`,
	 * with the appropriate contexts specified according to the given collection
	 * of contexts `theContexts`.
	 *
	 * @param theQueryClause   the Blackout query clause
	 * @param theContexts       the queried contexts
	 * @return the serialized SPARQL query, or null if the clause body contains an unsupported term
	 * @throws DrasatorException
	 * @throws OperatorException
	 */
	public static String createQuery(final Clause theQueryClause, final Collection<URI> theContexts) throws DrasatorException, OperatorException {
		// A SELECT * over the clause body. Each context adds one FROM clause; an empty collection
		// adds none, so the query runs on the default dataset.
		StringBuilder aBuilder = new StringBuilder("SELECT * \n");
		for (URI c : theContexts) {
			aBuilder.append("FROM <" + c + "> ");
		}

		aBuilder.append("\n");

		aBuilder.append("WHERE {\n");
		for (Term aTerm : theQueryClause.getBody()) {
			// For a class assertion, the term's own name is the class and argument 0 is the
			// instance.
			if (aTerm.getType() == TermType.CLASS_ASSERTION) {
				aBuilder.append(getStringValueForTerm(aTerm.getArgument(0)))
						  .append(" ")
						  .append("<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>")
						  .append(" ")
						  .append(getStringValueForTerm(aTerm))
						  .append(".\n");
			}
			else if (aTerm.getType() == TermType.OBJECT_PROPERTY_ASSERTION || aTerm.getType() == TermType.DATA_PROPERTY_ASSERTION){
				aBuilder.append(getStringValueForTerm(aTerm.getArgument(0)))
						  .append(" ")
						  .append(getStringValueForTerm(aTerm))
						  .append(" ")
						  .append(getStringValueForTerm(aTerm.getArgument(1)))
						  .append(".\n");
			}
			else if (aTerm.getType() == TermType.INEQUALITY_LITERALS_PROPERTY_ASSERTION){
                // The filter holds when the two values differ or their datatypes differ. Values
                // that are equal but carry different datatypes therefore still match.
                final String subject = getStringValueForTerm(aTerm.getArgument(0));
                final String object = getStringValueForTerm(aTerm.getArgument(1));
                // custom blackout filter for inequality literals property
                aBuilder.append("FILTER (")
                        .append(subject)
                        .append(" != ")
                        .append(object)
                        .append(" || ")
                        .append("datatype(" + subject + ")")
                        .append(" != ")
                        .append("datatype(" + object + ")")
                        .append(")\n");
            }
            else {
                // we don't support all body terms in the proof generation
                return null;
            }
        }

        aBuilder.append("}");

        return aBuilder.toString();
    }

    /**
     * Runs the clause as a query. A clause with an unsupported body term yields an empty result
     * with no binding names instead of failing.
     */
    public static TupleQueryResult executeQueryClause(final Clause theQueryClause, final QueryFactory theQueryFactory, final Collection<URI> theContexts) throws DrasatorException, OperatorException, MalformedQueryException, QueryEvaluationException {
        final String aQueryStr = createQuery(theQueryClause, theContexts);
        if (aQueryStr != null) {
            final Query<TupleQueryResult> aQuery = theQueryFactory.select(aQueryStr, "tag:drasator:api:");
            return aQuery.execute();
        }

        return new MutableTupleQueryResult(Collections.<String>emptySet(), new BindingSet[]{});
    }

    /**
     * True when the clause has at least one solution. The result is closed once hasNext has been
     * checked.
     */
    public static boolean executeQueryClauseBoolean(final Clause theQueryClause, final QueryFactory theQueryFactory, final Collection<URI> theContexts) throws DrasatorException, OperatorException, MalformedQueryException, QueryEvaluationException {
	    final TupleQueryResult qresult = executeQueryClause(theQueryClause, theQueryFactory, theContexts);
        final boolean result = qresult.hasNext();
        qresult.close();
        return result;
    }

	/**
	 * Converts a Blackout term into a SESAME value.
	 *
	 * @param theTerm a Blackout term.
	 * @return the converted SESAME value.
	 */
	public static Value createValue(final Term theTerm) {
		// Every term type other than LITERAL is turned into a URI from its name.
		return theTerm.getType() == TermType.LITERAL ? createLiteral((Literal)theTerm) :
					Values.uri(theTerm.getName());
	}

	/**
	 * Converts a Blackout literal into a SESAME literal.
	 *
	 * @param theLiteral a Blackout literal
	 * @return the converted SESAME literal.
	 */
	public static org.openrdf.model.Literal createLiteral(final Literal theLiteral) {
		String aLexicalValue = theLiteral.getLexicalValue();
		String aLang = theLiteral.getLanguage();
		java.net.URI aDatatype = theLiteral.getDatatype();
		// A datatype takes precedence, so a literal with both a datatype and a language keeps only
		// the datatype.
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
     * Individuals and assertion predicates become IRIs, variables become "?name", and a literal's
     * name is inserted as it stands. Any other type, such as a nested non-atomic argument, throws.
     */
    private static String getStringValueForTerm(final Term aTerm) throws OperatorException {
        if (aTerm.getType() == TermType.INDIVIDUAL                    ||
            aTerm.getType() == TermType.CLASS_ASSERTION               || 
            aTerm.getType() == TermType.OBJECT_PROPERTY_ASSERTION     ||
			aTerm.getType() == TermType.DATA_PROPERTY_ASSERTION) {
			return "<" + aTerm.getName() + ">";
        }
        else if (aTerm.getType() == TermType.VARIABLE){
            return "?" + aTerm.getName();
        }
        else if (aTerm.getType() == TermType.LITERAL) {
            return aTerm.getName();
        }
        else {
            throw new OperatorException("Invalid term in query.");
        }
    }
}
