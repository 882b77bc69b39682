package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.openrdf.model.IRI;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * Utility methods for common operations in the reasoning API.
 * 
 */
public final class ReasoningAPIUtils {

	
	private ReasoningAPIUtils () {
		// Throwing here blocks instances even when the private constructor is reached by
		// reflection.
		throw new AssertionError();
	}

	/**
	 * @return a sparql query to test a class for satisfiability
	 */
	public static String getSatisfiabilityQuery(IRI theClass) {
		return getSatisfiabilityQuery(ExpressionFactory.namedClass(theClass));
	}
	

	/**
	 * @return a sparql query to test a class for satisfiability
	 */
	public static String getSatisfiabilityQuery(ExpressionFactory.ClassExpression theExpr) {		
		// The ask answers true when the class is a subclass of owl:Nothing, that is, when it is
		// unsatisfiable.
		return "ask { " + SesameQueryUtils.getSPARQLQueryString(theExpr.getClassResource()) + 
				" <" + RDFS.SUBCLASSOF +"> <" + OWL2.NOTHING+ "> }";		
	}

	/**
	 * @return a sparql query for all the classes in the reasoner's domain	
	 */
	public static String getAllClassesQuery(String theVarName) {	
		// The name is pasted after "?" unchecked, so pass it without the question mark and as a
		// legal SPARQL variable name.
		return "select * { ?" + theVarName + " a <" + OWL2.CLASS + "> }";
	}

	/**
	 * @return a sparql query for all unsatisfiable classes	
	 */
	public static String getAllUnsatisfiableClassesQuery(String theVarName) { 
		return "select * { ?" + theVarName +
				" <" + RDFS.SUBCLASSOF +"> <" + OWL2.NOTHING+ "> }";
	}

	/**
	 * @return a sparql query for all the object properties in the reasoner's domain	
	 */
	public static String getAllObjectPropertiesQuery(String theVarName) {	
		return "select * { ?" + theVarName + " a <" + OWL2.OBJECTPROPERTY + "> }";
	}

	
	/**
	 * @return a sparql query for all the data properties in the reasoner's domain	
	 */
	public static String getAllDataPropertiesQuery(String theVarName) {	
		return "select * { ?" + theVarName + " a <" + OWL2.DATATYPEPROPERTY + "> }";
	}

	/**
	 * Executes a query and creates a collection of IRIs.  The variable the result is bound to must match the variable specified.
	 */
	public static Collection<IRI> toURICollection(SelectQuery theQuery, String theVarName) throws DrasatorException	{
		Collection<IRI> result = Lists.newArrayList();
		
		try {
			TupleQueryResult theQueryResult = theQuery.execute();
			try {
			while(theQueryResult.hasNext()) {
				BindingSet aBs = theQueryResult.next();
				try {
					// Only values that are not IRIs, such as literals or blank nodes, are skipped;
					// the variable must be bound in every row.
					result.add((IRI)aBs.getBinding(theVarName).getValue());
				} catch (ClassCastException e) {
					// ignore this binding if it's not a uri.				
				}
			}
			} finally {
				theQueryResult.close();
			}
		} catch (QueryEvaluationException e) {
			// Any IRIs gathered before the failure are dropped.
			throw new DrasatorException (e);
		}			
		
		return result;	
	}
}
