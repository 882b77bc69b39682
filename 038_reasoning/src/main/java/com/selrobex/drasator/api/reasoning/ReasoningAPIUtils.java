package com.selrobex.drasator.api.reasoning;

import com.selrobex.common.openrdf.query.BindingSets;
import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;

import info.aduna.iteration.Iterations;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openrdf.model.IRI;
import org.openrdf.model.vocabulary.RDFS;

/**
 * <p>Reasoning utility class</p>
 *
 */
public final class ReasoningAPIUtils {

	/**
	 * Private constructor
	 */
	private ReasoningAPIUtils() {
		// Throws so the class cannot be instantiated even through reflection.
		throw new AssertionError();
	}

    /**
     * Return the satisfiability query for the {@link IRI}
     *
     * @param theClass      the class
     * @return              the satisfiability query
     */
    public static String getSatisfiabilityQuery(final IRI theClass) {
		return getSatisfiabilityQuery(ExpressionFactory.namedClass(theClass));
	}

    /**
     * Return the satisfiability query for the {@link ExpressionFactory.ClassExpression}
     *
     * @param theExpr   the class expression
     * @return          the query
     */
    public static String getSatisfiabilityQuery(final ExpressionFactory.ClassExpression theExpr) {
        // Being a subclass of owl:Nothing marks a class as unsatisfiable, so a true answer means
        // unsatisfiable and isSatisfiable negates it.
        return "ask { " + SesameQueryUtils.getSPARQLQueryString(theExpr.getClassResource()) + " <" + RDFS.SUBCLASSOF + "> <" + OWL2.NOTHING + "> }";
    }

    /**
     * Returns a query to retrieve all the classes in a graph.
     *
     * @param theVarName    the name of the variable for the bindings
     * @return              the query
     */
    public static String getAllClassesQuery(final String theVarName) {
        // theVarName is spliced in unescaped after '?', so it must be a bare SPARQL variable name;
        // "class" yields "select * { ?class a <owl:Class IRI> }".
        return "select * { ?" + theVarName + " a <" + OWL2.CLASS + "> }";
    }

    /**
     * Returns a query to retrieve all the unsatisfiable classes in a graph.
     *
     * @param theVarName    the name of the variable for the bindings
     * @return              the query
     */
    public static String getAllUnsatisfiableClassesQuery(final String theVarName) {
        return "select * { ?" + theVarName + " <" + RDFS.SUBCLASSOF + "> <" + OWL2.NOTHING + "> }";
    }

    /**
     * Returns a query to retrieve all the object properties in a graph.
     *
     * @param theVarName    the name of the variable for the bindings
     * @return              the query
     */
    public static String getAllObjectPropertiesQuery(final String theVarName) {
        return "select * { ?" + theVarName + " a <" + OWL2.OBJECTPROPERTY + "> }";
    }

    /**
     * Returns a query to retrieve all the data properties in a graph.
     *
     * @param theVarName    the name of the variable for the binding
     * @return              the query
     */
    public static String getAllDataPropertiesQuery(final String theVarName) {
        return "select * { ?" + theVarName + " a <" + OWL2.DATATYPEPROPERTY + "> }";
    }

	/**
	 * Returns the set of {@link IRI} objects part of an OWL entailment query.
	 *
	 * @param theQuery  the query issued
     * @param theVarName the name of the variable whose IRI bindings are collected
	 * @return the URIs representing each of the class expressions
	 */
	public static Collection<IRI> toURICollection(final SelectQuery theQuery, final String theVarName) throws DrasatorException {
		// Values that are not IRIs, such as blank nodes, literals or null, fail the instanceof
		// test and are dropped. The result is a list in query order, so duplicates are kept.
		try (Stream<IRI> aStream = Iterations.stream(theQuery.execute())
						 .map(BindingSets.select(theVarName))
						 .filter(v -> v instanceof IRI)
						 .map(IRI.class::cast)) {
			return aStream.collect(Collectors.toList());
		}
	}

}
