/*
 * Validates data against integrity constraints by turning each constraint into a SPARQL select
 * query and running it through the query factory, while storing and listing constraints through
 * the ConstraintDb. Every validation path checks that the database is open, then applies the
 * license limits from ConstraintDb.getLimit before any query runs. getOneTimeViolationBindings
 * does the core work: it picks the constraint set, builds one TupleResultConstraintViolation per
 * constraint and keeps only those whose query returned rows. isValid and getViolationBindings are
 * built on top of it.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>
 * Converts Drasator Constraint objects into queries and executes them on a Drasator DB Connection.
 * </p>
 */
public final class ICValidatorIndex extends AbstractICValidator implements ICValidator {

	/**
	 * The query factory used to generate the queries
	 */
	private final QueryFactory mQueryFactory;

	/**
	 * Source of the stored constraints, the open state and the license limits used throughout this
	 * class.
	 */
	private final ConstraintDb mConstraintDb;

	public ICValidatorIndex(final ConstraintDb theConstraintDb, final QueryFactory theFactory) {
		mQueryFactory = theFactory;
		mConstraintDb = theConstraintDb;
	}

	@Override
	public String convertConstraint(final Collection<URI> theActiveGraphs, final Constraint theConstraint) throws DrasatorLicenseException {
		ICVLimit aLimit = mConstraintDb.getLimit();

		// The same license flag that controls validating with passed-in constraints also controls
		// returning a constraint's query text.
		if (!aLimit.getAllowExternalConstraints()) {
			throw new DrasatorLicenseException("Converting constraints to query not allowed by license.");
		}

		return ICV.toQuery(theConstraint, theActiveGraphs);
	}

	@Override
	protected void assertOpen(final String theMessage) {
		Preconditions.checkState(mConstraintDb.isOpen(), theMessage);
	}

	/**
	 * Any failure while parsing the streams or storing the constraints reaches the caller as a
	 * DrasatorException.
	 */
	public void addConstraints(final List<RDFStream> theStreams) throws DrasatorException {
		assertOpen("Cannot add constraints to a closed connection");

		try {
			// The streams are parsed into one graph, the graph is turned into constraints, and
			// those are stored; a failure at any step means nothing is stored.
			mConstraintDb.addConstraints(ICV.constraintsFromGraph(RDFStreams.parse(theStreams)));
		}
		catch (Exception e) {
			// DrasatorException, RuntimeException and Error are rethrown as they are. Only other
			// checked exceptions are wrapped below.
			Throwables.propagateIfPossible(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	@Override
	public void addConstraint(final Constraint... theConstraints) throws DrasatorException {
		Preconditions.checkArgument(theConstraints != null, "Cannot add a null constraint");

		// An empty array is a no-op, so nothing reaches the database.
		if (theConstraints == null || theConstraints.length == 0) {
			return;
		}

		mConstraintDb.addConstraints(Arrays.asList(theConstraints));
	}

	@Override
	public void clearConstraints() throws DrasatorException {
		mConstraintDb.clearConstraints();
	}

	public void removeConstraints(final List<RDFStream> theStreams) throws DrasatorException {
		assertOpen("Cannot remove constraints to a closed connection");

		try {
			// Uses the same parse-then-convert path as addConstraints, with the same exception
			// handling.
			mConstraintDb.removeConstraints(ICV.constraintsFromGraph(RDFStreams.parse(theStreams)));
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	@Override
	public void removeConstraint(final Constraint... theConstraints) throws DrasatorException {
		Preconditions.checkArgument(theConstraints != null, "Cannot remove a null constraint");

		if (theConstraints == null || theConstraints.length == 0) {
			return;
		}

		mConstraintDb.removeConstraints(Arrays.asList(theConstraints));
	}

	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		// Returns a new set on each call, so changing the returned set does not change the stored
		// constraints.
		return Sets.newHashSet(mConstraintDb.getConstraints());
	}

	@Override
	public final boolean isValid(final Collection<URI> theContexts, final Constraint... theConstraints) throws DrasatorException {
		Iteration<ConstraintViolation<BindingSet>, DrasatorException> aResult = null;

		try {
			// Only the first element matters: the data is valid exactly when no constraint yields
			// a violation, and the iteration is closed right after one hasNext check.
			aResult = getViolationBindings(theContexts, theConstraints);

			return !aResult.hasNext();
		}
		finally {
			Iterations.closeQuietly(aResult);
		}
	}

	@Override
	public final Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(final Collection<URI> theContexts, final Constraint... theConstraints) throws DrasatorException {
		// Generic types are invariant, so an iteration of TupleResultConstraintViolation is
		// returned through a raw cast.
		return (Iteration) getOneTimeViolationBindings(theContexts, theConstraints);
	}

	public final Iteration<TupleResultConstraintViolation, DrasatorException> getOneTimeViolationBindings(final Collection<URI> theContexts,
	                                                                                                      final Constraint... theConstraints) throws DrasatorException {
		Preconditions.checkArgument(theContexts != null, "Cannot get the violations of null contexts");
		Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");

		assertOpen("Cannot check the validity of a closed connection");
		assertContainsConstraint(theConstraints);

		ICVLimit aLimit = mConstraintDb.getLimit();
		// An empty array means validate against the stored constraints; passing any constraint
		// switches to the passed ones only, which the license must allow.
		boolean aExternalContraints = theConstraints.length > 0;

		if (aExternalContraints && !aLimit.getAllowExternalConstraints()) {
			throw new DrasatorLicenseException("Validating external constraints not allowed by license. Only constraints added to the database can be used for validation.");
		}

		// Passed constraints go into a set, so equal constraints count once: passing the same
		// constraint twice gives a size of 1.
		final Set<Constraint> aConstraints = aExternalContraints
		                                     ? Sets.newHashSet(theConstraints)
		                                     : getConstraints();

		int aConstraintSizeLimit = aLimit.getConstraintSizeLimit();

		// Example: with a limit of 10, eleven constraints fail here before any query runs, while
		// exactly 10 pass.
		if (aConstraints.size() > aConstraintSizeLimit) {
			throw new DrasatorLicenseException("Number of constraints exceed the limit allowed by license: " + aConstraintSizeLimit);
		}

		// Each constraint is mapped to a violation object, whose construction runs its query once,
		// and the filter keeps only those whose query returned at least one row.
		return Iterations.filter(Iterations.transform(Iterations.toIteration(aConstraints.iterator()), violationFunction(theContexts)),
		                         hasViolations());
	}

	/**
	 * Function.apply cannot throw checked exceptions, so a failure while building or running the
	 * query comes out as a RuntimeException that wraps the cause.
	 */
	private Function<Constraint, TupleResultConstraintViolation> violationFunction(final Collection<URI> theContexts) {
		return new Function<Constraint, TupleResultConstraintViolation>() {
			@Override
			public TupleResultConstraintViolation apply(Constraint theConstraint) {
				try {
					String aQueryStr = ICV.toQuery(theConstraint, theContexts);

					LOGGER.debug("ICV query: {}", aQueryStr);

					Query<TupleQueryResult> aQuery = mQueryFactory.select(aQueryStr, "tag:drasator:api:");

					return new TupleResultConstraintViolation(theContexts, theConstraint, aQuery);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	private Predicate<TupleResultConstraintViolation> hasViolations() {
		return new Predicate<TupleResultConstraintViolation>() {
			@Override
			public boolean apply(TupleResultConstraintViolation theViolation) {
				return theViolation.hasViolations();
			}
		};
	}

}
