/*
 * Checks data against integrity constraints by turning each constraint into a SPARQL select query.
 * Any rows that query returns count as violations of that constraint. Stored constraints come from
 * the ConstraintDb, and constraints passed in by the caller replace them for one check. The
 * database's ICVLimit gates both the use of caller-supplied constraints and the number of
 * constraints checked. Each constraint's query is built and executed, and only constraints whose
 * query returned rows are passed on as TupleResultConstraintViolation values.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.query.SPARQLSerializer;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.reasoning.rule.SPARQLRuleSyntaxParser;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple index based implementation of the ICValidator interface backed by a
 * {@link com.selrobex.drasator.index.IndexConnection}
 * 
 */
public final class ICValidatorIndex implements ICValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ICValidatorIndex.class);

	/**
	 * The {@link QueryFactory} to use for the creation of queries
	 */
    private final QueryFactory mQueryFactory;

	/**
	 * The constraint db.
	 */
    private final ConstraintDb mConstraintDb;

	public ICValidatorIndex(final ConstraintDb theConstraintDb, QueryFactory theFactory) {
		mQueryFactory = theFactory;
		mConstraintDb = theConstraintDb;
	}

	protected void assertContainsConstraint(final Constraint... theConstraints) throws DrasatorException {

	}

    /**
     * Returns the query text without running it, and only when the license allows external
     * constraints; otherwise DrasatorLicenseException is thrown before any conversion.
     */
    public String convertConstraint(final Collection<IRI> theActiveGraphs, final Constraint theConstraint)
            throws DrasatorLicenseException {
        ICVLimit aLimit = mConstraintDb.getLimit();
        if (!aLimit.getAllowExternalConstraints()) {
            throw new DrasatorLicenseException("Converting constraints to query not allowed by license.");
        }

        return toQuery(theConstraint, theActiveGraphs);
    }

    private void assertOpen(String theMessage) {
        Preconditions.checkState(mConstraintDb.isOpen(), theMessage);
    }

    public void addConstraints(List<RDFStream> theStreams) throws DrasatorException {

        assertOpen("Cannot add constraints to a closed connection");

        // Add only the constraints in the graph.
        try {
            // All streams are parsed into one graph, and only the statements that form constraints
            // are stored. Non-DrasatorException failures are wrapped, while DrasatorException and
            // unchecked exceptions pass through unchanged.
            mConstraintDb.addConstraints(ICV.constraintsFromGraph(RDFStreams.parse(theStreams)));
        }
        catch (Exception e) {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    public void addConstraint(final Constraint... theConstraints) throws DrasatorException {
        // A null array fails with IllegalArgumentException; an empty one returns without touching
        // the store.
        Preconditions.checkArgument(theConstraints != null, "Cannot add a null constraint");
        if (theConstraints.length == 0) {
            return;
        }

        mConstraintDb.addConstraints(Arrays.asList(theConstraints));
    }

    public void clearConstraints() throws DrasatorException {
        mConstraintDb.clearConstraints();
    }

	public void removeConstraints(List<RDFStream> theStreams) throws DrasatorException {

		assertOpen("Cannot remove constraints to a closed connection");

		// Remove only the constraints in the graph
		try {
            // Mirrors addConstraints: constraints are extracted from the parsed graph and deleted,
            // and other statements in the streams are ignored.
            mConstraintDb.removeConstraints(ICV.constraintsFromGraph(RDFStreams.parse(theStreams)));
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}

	}

    public void removeConstraint(final Constraint... theConstraints) throws DrasatorException {
        Preconditions.checkArgument(theConstraints != null, "Cannot remove a null constraint");
        if (theConstraints.length == 0) {
            return;
        }

        mConstraintDb.removeConstraints(Arrays.asList(theConstraints));
    }

    @Override
    public Set<Constraint> getConstraints() throws DrasatorException {
        // A fresh copy, so callers may change the returned set without affecting the store.
        return Sets.newHashSet(mConstraintDb.getConstraints());
    }

    @Override
    public final boolean isValid(final Collection<IRI> theContexts, final Constraint... theConstraints) throws DrasatorException {

        // The iterator is closed by try-with-resources, and the result is true only when no
        // constraint passed the violation filter.
        try (CloseableIterator<ConstraintViolation<BindingSet>> aResult = getViolationBindings(theContexts, theConstraints)) {
			return !aResult.hasNext();
		}
	}

    @Override
    public final CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(final Collection<IRI> theContexts,
             final Constraint... theConstraints) throws DrasatorException {
        return getOneTimeViolationBindings(theContexts, theConstraints);
	}

	public final CloseableIterator<ConstraintViolation<BindingSet>> getOneTimeViolationBindings(Collection<IRI> theContexts,
	                                                                                        Constraint... theConstraints) throws DrasatorException {
	    // Both arguments must be non-null, but an empty constraints array is allowed and means the
	    // stored constraints are used.
	    Preconditions.checkArgument(theContexts != null, "Cannot get the violations of null contexts");
	    Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");

		assertOpen("Cannot check the validity of a closed connection");
		assertContainsConstraint(theConstraints);

        ICVLimit aLimit = mConstraintDb.getLimit();

        // if adding external constraints then this feature needs to be enabled
        boolean aExternalContraints = theConstraints.length > 0;
		if (aExternalContraints && ! aLimit.getAllowExternalConstraints()) {
			throw new DrasatorLicenseException("Validating external constraints not allowed by license. Only constraints added to the database can be used for validation.");
		}

		// Duplicates among the passed constraints collapse in the set before the size check.
		// Stored constraints include any built-in ones supplied by the store.
		Set<Constraint> aConstraints = aExternalContraints ? Sets.newHashSet(theConstraints) : getConstraints();

		// The number of constraints should not exceed certain limit
		int aConstraintSizeLimit = aLimit.getConstraintSizeLimit();
		// Example: with a limit of 2, passing three distinct constraints throws, and so does
		// having three stored constraints and passing none.
		if (aConstraints.size() > aConstraintSizeLimit) {
			throw new DrasatorLicenseException("Number of constraints exceed the limit allowed by license: " + aConstraintSizeLimit);
		}

		CloseableIterator<Constraint> aConstraintsIt = CloseableIterator.toCloseable(aConstraints.iterator());
		
		// Each constraint's query is built and executed when TupleResultConstraintViolation is
		// constructed, and constraints whose query returned no rows are dropped from the result.
		return CloseableIterator.filter(CloseableIterator.transform(aConstraintsIt, violationFunction(theContexts)),
					TupleResultConstraintViolation::hasViolations);
	}

	private Function<Constraint, TupleResultConstraintViolation> violationFunction(final Collection<IRI> theContexts) {
		// Checked failures from query building or execution are wrapped in RuntimeException
		// because java.util.function.Function cannot throw them.
		return theConstraint -> {
			try {
				String aQueryStr = toQuery(theConstraint, theContexts);
                LOGGER.debug("ICV query: {}", aQueryStr);
				// Query text goes to the factory together with the fixed base IRI string passed
				// alongside it.
				Query<SelectQueryResult> aQuery = mQueryFactory.select(aQueryStr, "tag:drasator:api:");
				return new TupleResultConstraintViolation(theContexts, theConstraint, aQuery);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

    private String toQuery(final Constraint theConstraint,
                           final Collection<IRI> theContexts) {
		if (theConstraint instanceof AxiomConstraint) {
			// Each context is added as a graph URI on the query object before serialising, so the
			// check is scoped to those graphs.
			SelectQuery aQuery = ((AxiomConstraint) theConstraint).getAxiomConstraint().getQuery();
			theContexts.forEach(aGraph -> aQuery.addGraphURI(aGraph.toString()));
            return toSPARQL(aQuery);
		}
		else if (theConstraint instanceof SPARQLConstraint) {
			// SPARQL constraints are used as written, and the contexts are not applied to them.
			return ((SPARQLConstraint) theConstraint).getQuery();
		}
		else if (theConstraint instanceof RuleConstraint) {
            Rule aRule = getRule((RuleConstraint) theConstraint);
            // Selects every binding that matches the rule body but not its head, that is, each
            // case where the rule's condition holds without its conclusion.
            return com.clarkparsia.pellet.api.query.QueryFactory.selectAll()
                          .where(queryAnd(aRule.getBody()),
                                 TermFactory.queryNot(queryAnd(aRule.getHead())))
                          .build()
                          .toString();
		}
        else {
            // Any other Constraint type cannot be converted.
            throw new IllegalArgumentException();
        }
    }

    private static QueryAtom queryAnd(TermCollection theAtoms) {
        // A single atom is used directly instead of being wrapped in a one-element conjunction.
        return (QueryAtom) (theAtoms.size() == 1
                            ? theAtoms.iterator().next()
                            : TermFactory.queryAnd(theAtoms));
    }

	private Rule getRule(RuleConstraint theRuleConstraint) {
		// A new parser is created for every rule conversion.
		return new SPARQLRuleSyntaxParser().parseRule(theRuleConstraint.getRule());
	}

    /**
     * One serializer instance is shared by all validators, with the SPARQL11 option set to true.
     */
    private static final SPARQLSerializer SERIALIZER = new SPARQLSerializer(Options.of(SPARQLSerializer.SPARQL11, Boolean.TRUE));

    /**
     * Synchronized on the class so that the shared serializer handles one query at a time.
     */
    static synchronized String toSPARQL(com.clarkparsia.pellet.api.query.Query<?> theQuery) {
		return SERIALIZER.serialize(theQuery);
	}
}
