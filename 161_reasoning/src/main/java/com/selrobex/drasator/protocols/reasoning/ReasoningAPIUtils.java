/*
 * Builds SPARQL query strings for satisfiability and vocabulary lookups, and turns select query
 * results into URI collections. The builders wrap fixed patterns around the vocabulary URIs and a
 * variable name chosen by the caller. toURICollection runs a select query, reads that variable
 * from each row and keeps only URI values.
 */
package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

public final class ReasoningAPIUtils {
	/**
	 * Throwing here stops the class from being instantiated, even through reflection.
	 */
	private ReasoningAPIUtils() {
		throw new AssertionError();
	}
	
	public static String getSatisfiabilityQuery(URI theClass) {
		return getSatisfiabilityQuery(ExpressionFactory.namedClass(theClass));
	}
	
	public static String getSatisfiabilityQuery(ExpressionFactory.ClassExpression theExpr) {
		// The ask query is true when the class is a subclass of owl:Nothing, which means the class
		// is unsatisfiable.
		return "ask { " + SesameQueryUtils.getSPARQLQueryString(theExpr.getClassResource()) + " <" + RDFS.SUBCLASSOF + "> <" + OWL2.NOTHING + "> }";
	}
	
	/**
	 * varName is given without the leading question mark; for example, "c" yields select * { ?c a
	 * <owl:Class URI> }.
	 */
	public static String getAllClassesQuery(String varName) {
		return "select * { ?" + varName + " a <" + OWL2.CLASS + "> }";
	}
	
	public static String getAllUnsatisfiableClassesQuery(String varName) {
		return "select * { ?" + varName + " <" + RDFS.SUBCLASSOF + "> <" + OWL2.NOTHING + "> }";
	}
	
	public static String getAllObjectPropertiesQuery(String varName) {
		return "select * { ?" + varName + " a <" + OWL2.OBJECTPROPERTY + "> }";
	}
	
	public static String getAllDataPropertiesQuery(String varName) {
		return "select * { ?" + varName + " a <" + OWL2.DATATYPEPROPERTY + "> }";
	}
	
	public static Collection<URI> toURICollection(SelectQuery query, String varName) throws DrasatorException {
		Collection<URI> result = Lists.newArrayList();
		try {
			TupleQueryResult theQueryResult = (TupleQueryResult) query.execute();
			try {
			while (theQueryResult.hasNext()) {
				BindingSet aBs = theQueryResult.next();
				try {
					result.add((URI) aBs.getBinding(varName).getValue());
				}
				catch (ClassCastException e) {
					// values that are not URIs are skipped
				}
			}
			} finally {
				// Closing in finally releases the query result even when iteration throws.
				theQueryResult.close();
			}
		} catch (QueryEvaluationException e) {
			// Evaluation failures reach callers only as DrasatorException.
			throw new DrasatorException(e);
		}
		// Rows keep the order of the query result, and duplicates are not removed.
		return result;
	}
}
