package com.selrobex.drasator.icv;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.reasoning.rule.SPARQLRuleSyntaxParser;
import com.google.common.base.Throwables;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>Abstract base class for {@link ConstraintDb} implementations.</p>
 *
 */
public abstract class AbstractConstraintDb implements ConstraintDb {

    /**
     * One lock guards the backing store. Add, remove, clear and drop take the write lock and
     * getConstraints takes the read lock, so the subclass hooks always run while this lock is
     * held.
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    protected enum ChangeType {
        Add, Remove;
    }

    protected Iterable<Namespace> getNamespaces() {
        return Namespaces.DEFAULT;
    }

    /**
     * @see com.selrobex.drasator.icv.ConstraintDb#addConstraints(Iterable)
     */
    @Override
    public final void addConstraints(final Iterable<Constraint> theConstraints) throws DrasatorException {

        // Every constraint is parsed before the write lock is taken. If any one fails, the
        // exception propagates and nothing is changed. Constraint types other than these two are
        // not checked here.
        for (Constraint aConstraint : theConstraints) {
            if (aConstraint instanceof RuleConstraint) {
                new SPARQLRuleSyntaxParser().parseRule(((RuleConstraint) aConstraint).getRule()); // Validate the rule
            }
            else if (aConstraint instanceof SPARQLConstraint) {
                try {
                    new QueryParserImpl(getNamespaces()).parseQuery(((SPARQLConstraint) aConstraint).getQuery(), "tag:drasator:api:");
                }
                catch (Exception e) {
                    // A DrasatorException is rethrown unchanged, and anything else is wrapped in
                    // one.
                    Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                    throw new DrasatorException(e);
                }
            }
        }

        mLock.writeLock().lock();
        try {
            // The same Iterable was already walked by the validation loop, so a one-shot Iterable
            // would reach changeConstraints already consumed.
            changeConstraints(ChangeType.Add, theConstraints);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see ConstraintDb#removeConstraints(Iterable)
     */
    @Override
    public final void removeConstraints(final Iterable<Constraint> theConstraints) throws DrasatorException {
        mLock.writeLock().lock();
        try {
            changeConstraints(ChangeType.Remove, theConstraints);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see ConstraintDb#clearConstraints()
     */
    @Override
    public final void clearConstraints() throws DrasatorException {
        mLock.writeLock().lock();
        try {
            _clearConstraints(false);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see ConstraintDb#drop()
     */
    @Override
    public void drop() throws DrasatorException {
        mLock.writeLock().lock();
        try {
            // This is the same as clearConstraints except for passing true, which asks the
            // implementation to decommission the store as well.
            _clearConstraints(true);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @see com.selrobex.drasator.icv.ConstraintDb#getConstraints()
     */
    @Override
    public final Iterable<Constraint> getConstraints() throws DrasatorException {
        mLock.readLock().lock();
        try {
            // The read lock covers only the _getConstraints call. Iterating the returned Iterable
            // happens after the lock has been released.
            return _getConstraints();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Returns the results of the implementation specific getConstraints call. These
     * constraints are not necessarily pre-parsed or validated.
     *
     * @return The constraints in the database
     * @throws DrasatorException Something went wrong.
     */
    protected abstract Iterable<Constraint> _getConstraints() throws DrasatorException;

    /**
     * Clear all constraints, optionally decommisioning the database.
     *
     * @param theDrop <code>true</code> if the Db should be decommisioned
     */
    protected abstract void _clearConstraints(boolean theDrop) throws DrasatorException;

    /**
     * Using the implementation specific access methods to the persistent storage system, add or remove
     * the specified constraints.
     *
     * @param theType        the type of change (add or removed)
     * @param theConstraints the constraints to add
     */
    protected abstract void changeConstraints(final ChangeType theType, final Iterable<Constraint> theConstraints)
            throws DrasatorException;
}
