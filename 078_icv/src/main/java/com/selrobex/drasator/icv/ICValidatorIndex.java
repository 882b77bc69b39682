/*
 * Checks integrity constraints by turning each one into a select query run through a query
 * factory. Constraints come from a ConstraintDb, which also supplies the license limits enforced
 * here. Constraints can be added or removed from parsed RDF streams or given directly. Validation
 * either uses constraints passed by the caller or, when none are passed, every stored constraint.
 * It returns a closeable iterator that builds one query-backed violation object per constraint and
 * keeps only those reporting violations. isValid just asks whether that iterator yields anything.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.openrdf.model.IRI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ICValidator that uses a {@link ConstraintDb} as the storage mechanism for constraints and checks them by running
 * queries created from the constraints.
 */
public final class ICValidatorIndex implements ICValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ICValidatorIndex.class);

    private final QueryFactory mQueryFactory;
    private final ConstraintDb mConstraintDb;

    /**
     * Creates a validator over the given constraint storage.
     *  @param theConstraintDb the storage of the constraints
     * @param theFactory to make query objects
     */
    public ICValidatorIndex(ConstraintDb theConstraintDb, QueryFactory theFactory) {
        mQueryFactory = theFactory;
        mConstraintDb = theConstraintDb;
    }

    /**
     * Called at the start of every snapshot validation. The empty body accepts any constraints.
     */
    protected void assertContainsConstraint(Constraint... theConstraints) throws DrasatorException {
    }

    @Override
    public String convertConstraint(Collection<IRI> theActiveGraphs, final Constraint theConstraint) 
                               throws DrasatorLicenseException {
        ICVLimit aLimit = mConstraintDb.getLimit();
        // Turning a constraint into query text needs the external-constraints license permission,
        // which is checked before conversion.
        if (!aLimit.getAllowExternalConstraints()) {
            throw new DrasatorLicenseException("Converting constraints to query not allowed by license.");
        }
        
        return ICV.toQuery(theConstraint, theActiveGraphs);
    }

    private void assertOpen(String theMessage) {
        Preconditions.checkState(mConstraintDb.isOpen(), theMessage);
    }

    @Override
    public void addConstraints(final List<RDFStream> theStreams) throws DrasatorException {
        assertOpen("Cannot add constraints to a closed connection");
        try {
            // The streams are parsed into one RDF graph, constraints are extracted from it, and
            // the result is stored. Parse errors enter the catch below.
            mConstraintDb.addConstraints(ICV.constraintsFromGraph(RDFStreams.parse(theStreams)));
        }
        catch (Exception e) {
            // DrasatorException and unchecked exceptions are rethrown as they are. Any other
            // exception is wrapped.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void addConstraint(Constraint... theConstraints) throws DrasatorException {
        // A null array is rejected, and an empty one returns without touching the store.
        Preconditions.checkArgument(theConstraints != null, "Cannot add a null constraint");
        if (theConstraints.length == 0) return;

        mConstraintDb.addConstraints(Arrays.asList(theConstraints));
    }

    @Override
    public void clearConstraints() throws DrasatorException {
        mConstraintDb.clearConstraints();
    }

    @Override
    public void removeConstraints(final List<RDFStream> theStreams) throws DrasatorException {
        // Removal follows the same parse-and-extract path as addConstraints, with the same
        // exception handling.
        assertOpen("Cannot remove constraints to a closed connection");

        try {
            mConstraintDb.removeConstraints(ICV.constraintsFromGraph(RDFStreams.parse(theStreams)));
        }
        catch (Exception e) {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void removeConstraint(Constraint... theConstraints) throws DrasatorException {
        Preconditions.checkArgument(theConstraints != null, "Cannot remove a null constraint");
        if (theConstraints.length == 0) return;

        mConstraintDb.removeConstraints(Arrays.asList(theConstraints));
    }

    @Override
    public Set<Constraint> getConstraints() throws DrasatorException {
        // Returns a new HashSet, so duplicates collapse and callers cannot change the stored
        // collection through it.
        return Sets.newHashSet(mConstraintDb.getConstraints());
    }

    @Override
    public final boolean isValid(final Collection<IRI> theContexts, Constraint... theConstraints) throws DrasatorException {
        try(CloseableIterator<ConstraintViolation<BindingSet>> aResult = getViolationBindings(theContexts, theConstraints)) {
            // Only the first violation is needed, so checking can stop early. The try block closes
            // the iterator either way.
            return !aResult.hasNext();
        }
    }

    @Override
    public final CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(final Collection<IRI> theContexts,
            Constraint... theConstraints) throws DrasatorException {
        return getOneTimeViolationBindings(theContexts, theConstraints);
    }


    /**
     * Get violation bindings for a database snapshot
     *
     * @param theContexts The graphs to use
     * @param theConstraints the constraints to check
     * @return all violations in the database
     * @throws DrasatorException If there is an internal error
     */
    public final CloseableIterator<ConstraintViolation<BindingSet>> getOneTimeViolationBindings(final Collection<IRI> theContexts,
                                                                                          Constraint... theConstraints) throws DrasatorException {
        Preconditions.checkArgument(theContexts != null, "Cannot get the violations of null contexts");
        Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");
        assertOpen("Cannot check the validity of a closed connection");
        // Arguments and open state are checked before any constraint is loaded, so a null context
        // collection fails even with no stored constraints.
        assertContainsConstraint(theConstraints);


        ICVLimit aLimit = mConstraintDb.getLimit();
        // Passing any constraint switches to external mode, where stored constraints are ignored
        // and the license must allow external constraints.
        boolean aExternalContraints = theConstraints.length > 0;

        if(aExternalContraints) {
            if (!aLimit.getAllowExternalConstraints()) {
                throw new DrasatorLicenseException("Validating external constraints not allowed by license. Only constraints added to the database can be used for validation.");
            }
        }

        // For example, passing two constraints validates just those two, while passing none loads
        // every stored constraint.
        Set<Constraint> aConstraints = aExternalContraints ?  Sets.newHashSet(theConstraints) :  getConstraints();
        int aConstraintSizeLimit = aLimit.getConstraintSizeLimit();
        // The limit counts distinct constraints after hashing. With a limit of 10, eleven distinct
        // constraints throw, while ten distinct ones plus repeats pass.
        if (aConstraints.size() > aConstraintSizeLimit) {
            throw new DrasatorLicenseException("Number of constraints exceed the limit allowed by license: "
                    + aConstraintSizeLimit);
        }

        // Each constraint is mapped to a query-backed violation object, and only those reporting
        // violations are kept.
        return CloseableIterator.toCloseable(Iterators.filter(Iterators2.transform(aConstraints.iterator(), violationFunction(theContexts)),
                                                              violation -> ((TupleResultConstraintViolation) violation).hasViolations()));
    }

    /**
     * Function for transforming a constraint check into an actual query which can be executed, that produces either bindings or a boolean
     *
     * @param theContexts The contexts to use for the query
     * @return The function, which when given a constraint will return a query
     */
    private Function<Constraint, TupleResultConstraintViolation> violationFunction(final Collection<IRI> theContexts) {
        return theConstraint -> {
            try {
                // Query text is built from the constraint and the same contexts. No license check
                // is done here, unlike convertConstraint.
                final String aQueryStr = ICV.toQuery(theConstraint, theContexts);

                LOGGER.debug("ICV query: {}",  aQueryStr);

                // Queries are created with the base IRI "tag:drasator:api:".
                final Query<TupleQueryResult> aQuery = (Query) mQueryFactory.select(aQueryStr, "tag:drasator:api:");

                return new TupleResultConstraintViolation(theContexts, theConstraint, aQuery);
            }
            catch (Exception e) {
                // Function cannot throw checked exceptions, so failures are wrapped unchecked and
                // surface from the iterator's calls, such as hasNext in isValid.
                throw new RuntimeException(e);
            }
        };
    }
}
