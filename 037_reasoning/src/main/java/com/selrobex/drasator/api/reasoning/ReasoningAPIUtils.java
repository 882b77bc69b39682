/*
 * Builds SPARQL query strings from fixed templates, filling each %s slot with either a variable
 * name or a rendered class expression. toURICollection runs a select query and gathers the IRIs
 * bound to one variable.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.sparql.SPARQL;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.stream.Collectors;

public final class ReasoningAPIUtils {

	private ReasoningAPIUtils() {
		// Throwing here stops even reflective instantiation.
		throw new AssertionError();
	}

	/**
	 * The %s slot takes a bare variable name, because the template already supplies the leading
	 * question mark.
	 */
	private static final String QUERY_DP  = "select * { ?%s a <" + OWL.DATATYPEPROPERTY + "> }";

	private static final String QUERY_OP  = "select * { ?%s a <" + OWL.OBJECTPROPERTY + "> }";

	private static final String QUERY_CLASSES = "select * { ?%s a <" + OWL.CLASS + "> }";

	private static final String QUERY_UNSATS = "select * { ?%s <" + RDFS.SUBCLASSOF + "> <" + OWL.NOTHING + "> }";

	/**
	 * This is an ask query, so a true answer means the class is a subclass of owl:Nothing, that
	 * is, unsatisfiable.
	 */
	private static final String QUERY_SAT = "ask { %s <" + RDFS.SUBCLASSOF + "> <" + OWL.NOTHING + "> }";

	public static String getSatisfiabilityQuery(final IRI theClass) {
		return getSatisfiabilityQuery(Axioms.namedClass(theClass));

	}

	public static String getSatisfiabilityQuery(final Axiom.ClassExpression theExpr) {
		// Only the expression's main node is rendered into the template.
		return String.format(QUERY_SAT, SPARQL.toQueryString(theExpr.mainNode()));
	}

	public static String getAllClassesQuery(final String theVarName) {
		// For example, "c" yields select * { ?c a <owl:Class IRI> }.
		return String.format(QUERY_CLASSES, theVarName);
	}

	public static String getAllUnsatisfiableClassesQuery(final String theVarName) {
		return String.format(QUERY_UNSATS, theVarName);
	}

	public static String getAllObjectPropertiesQuery(final String theVarName) {
		return String.format(QUERY_OP, theVarName);
	}

	public static String getAllDataPropertiesQuery(final String theVarName) {
		return String.format(QUERY_DP, theVarName);
	}

	public static Collection<IRI> toURICollection(SelectQuery theQuery, String theVarName) throws DrasatorException {
		// The try-with-resources block closes the result even if streaming fails.
		try (SelectQueryResult aResult = theQuery.execute()) {
			return aResult
				       .stream()
				       .map(aBindings -> aBindings.get(theVarName))
				       .filter(v -> v instanceof IRI)
				       .map(IRI.class::cast)
				       .collect(Collectors.toList());
		}
	}
}
