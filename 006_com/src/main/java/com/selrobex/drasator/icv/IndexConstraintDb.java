package com.selrobex.drasator.icv;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.openrdf.model.Resource;

/**
 * <p>An instance of {@link ConstraintDb} backed by a {@link IndexConnection}.</p>
 *
 */
final class IndexConstraintDb extends AbstractConstraintDb implements ConstraintDb {

    private final IndexConnection mIndexConn;

    private final Resource mContext;

    private final ICVLimit mLimit;

    private final ImmutableSet<Constraint> mBuiltinConstraints;

    /**
     * Create a new constraint database backed by the specified index.
     * @param theIndex the index
     * @param theContext the context in which to store the constraints
     * @param theLimit the {@link ICVLimit}
     */
    public IndexConstraintDb(final IndexConnection theIndex, final Resource theContext, final ICVLimit theLimit) {
        this(theIndex, theContext, theLimit, ImmutableSet.<Constraint>of());
    }

    /**
     * Create a new constraint database backed by the specified index.
     * @param theIndex the index
     * @param theContext the context in which to store the constraints
     * @param theLimit the {@link ICVLimit}
     * @param theBuiltinConstraints built-in constraints that should always be present
     */
    public IndexConstraintDb(final IndexConnection theIndex, final Resource theContext, final ICVLimit theLimit, final Set<Constraint> theBuiltinConstraints) {
        mIndexConn = theIndex;
        mContext = theContext;
        mLimit = theLimit;
        mBuiltinConstraints = ImmutableSet.copyOf(theBuiltinConstraints);
    }

    @Override
    protected void changeConstraints(final ChangeType theType, final Iterable<Constraint> theChange) throws DrasatorException {
        StatementSource aSource = null;
        try {
            aSource = StatementSources.usingContext(ICV.constraintsToSource(theChange), mContext);
            if (theType == ChangeType.Remove) {
                Indexes.remove(mIndexConn, aSource);
            }
            else {
                Indexes.add(mIndexConn, aSource);
            }
        }
        catch (Exception e) {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        } finally {
            StatementSources.closeQuietly(aSource);
        }
    }

    @Override
    protected void _clearConstraints() throws DrasatorException {
        IndexWriter aWriter = null;
        try {
            aWriter = mIndexConn.getWriter();
            aWriter.begin();
            Indexes.removeContext(aWriter, mContext);
            aWriter.commit();
        }
        catch (IndexException e) {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        } finally {
            IndexUtils.closeQuietly(aWriter);
        }
    }

    @Override
    protected Iterable<Constraint> _getConstraints() throws DrasatorException {
        IndexReader aReader = mIndexConn.getReader();

        Set<Constraint> aConstraints;
        try {
            aConstraints = ConstraintFactory.constraints(Indexes.statements(aReader, null, null, null, mContext));
        }
        finally {
            IndexUtils.closeQuietly(aReader);
        }

        if (!mBuiltinConstraints.isEmpty()) {
            // add built-in constraints to the ones that are stored
            aConstraints.addAll(mBuiltinConstraints);
        }

        return aConstraints;
    }

    @Override
    public void close() throws DrasatorException {
        try {
            mIndexConn.close();
        }
        catch (Exception e) {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public boolean isOpen() {
        return mIndexConn.isOpen();
    }

    @Override
    public ICVLimit getLimit() {
        return mLimit;
    }
}
