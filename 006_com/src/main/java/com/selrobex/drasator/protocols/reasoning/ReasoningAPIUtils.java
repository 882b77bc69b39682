/*
 * Builds SPARQL query strings for reasoning checks by concatenating RDFS and OWL2 vocabulary URIs
 * around a class or a caller's variable name. It also turns a select query's results into URIs.
 * The variable name is inserted verbatim after "?", so it must already be a valid SPARQL variable
 * name and must match the name later passed to toURICollection.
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
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>Utilities for working with the Reasoning API.</p>
 *
 */
public final class ReasoningAPIUtils {

	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private ReasoningAPIUtils() {
		throw new AssertionError();
	}

	public static String getSatisfiabilityQuery(final URI theClass) {
		return getSatisfiabilityQuery(ExpressionFactory.namedClass(theClass));
	}

	public static String getSatisfiabilityQuery(final ExpressionFactory.ClassExpression theExpr) {
		// For a class C this yields ask { <C> <rdfs:subClassOf> <owl:Nothing> } with full URIs, so
		// a true answer means C is unsatisfiable. SesameQueryUtils renders the expression's class
		// resource.
		return "ask { " + SesameQueryUtils.getSPARQLQueryString(theExpr.getClassResource()) + " <" + RDFS.SUBCLASSOF +"> <" + OWL2.NOTHING + "> }";
	}

	public static String getAllClassesQuery(final String theVarName) {
		return "select * { ?" + theVarName + " a <" + OWL2.CLASS + "> }";
	}

	public static String getAllUnsatisfiableClassesQuery(final String theVarName) {
		// Same subClassOf owl:Nothing pattern as the ask query, selecting every class that
		// matches.
		return "select * { ?" + theVarName + " <" + RDFS.SUBCLASSOF + "> <" + OWL2.NOTHING + "> }";
	}

	public static String getAllObjectPropertiesQuery(final String theVarName) {
		return "select * { ?" + theVarName + " a <" + OWL2.OBJECTPROPERTY + "> }";
	}

	public static String getAllDataPropertiesQuery(final String theVarName) {
		return "select * { ?" + theVarName + " a <" + OWL2.DATATYPEPROPERTY + "> }";
	}

	/**
	 * Runs the query and gathers the value bound to theVarName in each row. Rows whose value is
	 * not a URI are skipped, and evaluation failures come back as DrasatorException.
	 */
	public static Collection<URI> toURICollection(SelectQuery theQuery, String theVarName) throws DrasatorException {
		// Results keep the order of the rows, and duplicates are not removed.
		Collection<URI> result = Lists.newArrayList();
		try {
			TupleQueryResult theQueryResult = theQuery.execute();
			try {
				while (theQueryResult.hasNext()) {
					BindingSet aBs = theQueryResult.next();
					try {
						Binding aBndng = aBs.getBinding(theVarName);
						// A row in which the variable is unbound gives a null binding and adds
						// nothing.
						if (aBndng != null) {
							result.add((URI) aBndng.getValue());
						}
					} catch (ClassCastException e) {
					}
				}
			} finally {
				// The finally block closes the result even when iteration or a row fails.
				theQueryResult.close();
			}
		} catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
		return result;
	}

}
