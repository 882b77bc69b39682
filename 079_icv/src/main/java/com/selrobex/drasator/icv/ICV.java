package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.query.Query;
import com.clarkparsia.pellet.api.query.SPARQLSerializer;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * <p>Provides several utility methods for Integrity Constraint Validation (ICV) support.</p>
 */
public final class ICV {

	/**
	 * The permission that controls access to ICV operations
	 */
	public static final String PERMISSION_ICV = "icv-constraints";

	/**
	 * The permission that controls access to toggling the ICV guard and add/change constraints with the
	 * guard on
	 */
	public static final String PERMISSION_ICV_GUARD = "icv-guard";

	/**
	 * <p> A flag which controls whether or not membership constraints should be included along with
	 * other constraints when performing integrity constraint validation. </p>
	 */
	public static final boolean ENFORCE_MEMBERSHIP = false;

	/**
	 * The id of the default ICV Ontology
	 */
	public static final URI ID = Values.uri(ICVVocab.ontology().uri().toString());

	private static final SPARQLSerializer SERIALIZER = new SPARQLSerializer(Options.of(SPARQLSerializer.SPARQL11, Boolean.TRUE));

	private ICV() {
		// Throwing here blocks instantiation even through reflection.
		throw new AssertionError();
	}

	/**
	 * <p> Given a set of binding sets, such as would be returned from a query generated from a set of
	 * constraints, extract the <em>first</em> binding's variable for each binding set as a potential
	 * resource that violated the constraint. Multiple values will be returned if the constraint ends up
	 * not being guarded. </p>
	 *
	 * @param theViolations the bindings representing invalid resources
	 * @return the iterable of resource values
	 */
	public static Iteration<Resource, DrasatorException> asIndividuals(final Iteration<BindingSet, DrasatorException> theViolations) throws DrasatorException {
		// Several binding sets can name the same violating resource, so duplicates are dropped
		// after mapping.
		return Iterations.unique(Iterations.transform(theViolations, BindingSetToResource));
	}

	private static Function<BindingSet, Resource> BindingSetToResource = new Function<BindingSet, Resource>() {

		public Resource apply(final BindingSet theBinding) {
			// A violator bound to a literal makes this cast throw ClassCastException.
			return (Resource) theBinding.getValue(getViolatorBindingName(theBinding));
		}
	};

	public static Collection<Statement> toStatements(final Constraint theConstraint) {
		if (theConstraint instanceof AbstractConstraint) {
			return ((AbstractConstraint) theConstraint).toStatements();
		}
		else {
			// Only AbstractConstraint can be serialized to statements.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Builds the validation query for the constraint, restricted to the given contexts for axiom constraints.
	 */
	static String toQuery(final Constraint theConstraint, final Collection<URI> theContexts) {
		if (theConstraint instanceof AbstractConstraint) {
			// Only AxiomConstraint queries are restricted to theContexts. Other constraints ignore
			// the contexts.
			final String aQuery = theConstraint instanceof AxiomConstraint
			                ? ((AxiomConstraint) theConstraint).toQuery(theContexts)
			                : ((AbstractConstraint) theConstraint).toQuery();
			// A constraint may yield no query, and null is passed through to the caller.
			if (aQuery == null) {
				return null;
			}

			return aQuery;
		}
		else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * <p>
	 * Get the explanation for the given constraint and binding
	 * </p>
	 */
	public static Pair<Set<Statement>, Set<Statement>> getExplanation(final Constraint theConstraint,
	                                                               final BindingSet theBinding) {

		// Explanations need the constraint's select query, which only AbstractConstraint provides.
		if (! (theConstraint instanceof AbstractConstraint)) {
			throw new IllegalArgumentException();
		}

		final Set<Statement> aExistingStatements = Sets.newHashSet();
		final Set<Statement> aMissingStatements = Sets.newHashSet();

		final SelectQuery aConstraintQuery = ((AbstractConstraint) theConstraint).toSelectQuery();

		// we collect the triples from each of the violating query patterns
		OrtizViolationPatternCollector aCollector = new OrtizViolationPatternCollector();
		aConstraintQuery.getBody().accept(aCollector);

		// create statements for everything collected above and add them to the answer
		for (Axiom aAxiom : aCollector.getViolations()) {

			aExistingStatements.add(ExplanationUtil.convertToStatement(aAxiom, theBinding));
		}

		for (Axiom aAxiom : aCollector.getExpected()) {
			aMissingStatements.add(ExplanationUtil.convertToStatement(aAxiom, theBinding));
		}

		// The first set holds existing statements and the second holds missing ones.
		return Pair.create(aExistingStatements,aMissingStatements);
	}


	/**
	 * All callers share one SERIALIZER instance, so serialization is done one call at a time.
	 */
	static synchronized String toSPARQL(final Query<?> theQuery) {
		return SERIALIZER.serialize(theQuery);
	}

	static String getViolatorBindingName(final BindingSet theBinding) {
		return getViolatorBindingName(theBinding.getBindingNames());
	}

	static String getViolatorBindingName(final Set<String> theBinding) {
		// x0 is preferred when present. Otherwise the violator is whichever name the set's
		// iterator yields first, which depends on the set's iteration order. An empty set throws
		// NoSuchElementException.
		if (theBinding.contains("x0")) {
			return "x0";
		}
		else {
			return theBinding.iterator().next();
		}
	}

	public static Set<Constraint> constraintsFromGraph(final Iterable<Statement> theGraph) throws DrasatorException {
		return ConstraintFactory.constraints(theGraph);
	}

	public static StatementSource constraintsToSource(final Iterable<Constraint> theConstraints) {
		// Statements from all constraints are concatenated in iteration order without removing
		// duplicates.
		List<Statement> aGraph = Lists.newArrayList();

		for (Constraint aConstraint : theConstraints) {
			for (Statement aStmt : ICV.toStatements(aConstraint)) {
				aGraph.add(aStmt);
			}
		}

		return MemoryStatementSource.of(aGraph);
	}
}
