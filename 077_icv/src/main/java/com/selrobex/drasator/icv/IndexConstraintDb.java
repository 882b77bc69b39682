/*
 * Keeps a database's constraints as statements in one context of an index connection. Adds and
 * removes convert the constraints to statements and apply them in a single write transaction.
 * Clearing removes that whole context. Reads rebuild the constraints from the context's statements
 * and then merge in the built-in constraints, which live only in memory and are never written to
 * the index.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;

import java.util.Set;

final class IndexConstraintDb extends AbstractConstraintDb implements ConstraintDb {

    private final IndexConnection mIndexConn;
    private final Resource mContext;
    private final ICVLimit mLimit;
    private final ImmutableSet<Constraint> mBuiltinConstraints;
    
	public IndexConstraintDb(IndexConnection theIndex, Resource theContext, ICVLimit theLimit) {
	    // Used when there are no built-in constraints.
	    this(theIndex, theContext, theLimit, ImmutableSet.of());
	}

	public IndexConstraintDb(IndexConnection theIndex, Resource theContext, ICVLimit theLimit, Set<Constraint> theBuiltinConstraints) {
		mIndexConn = theIndex;
		mContext = theContext;
		mLimit = theLimit;
		// Copied, so later changes to the caller's set do not reach this store.
		mBuiltinConstraints = ImmutableSet.copyOf(theBuiltinConstraints);
	}

    @Override
    protected Iterable<Namespace> getNamespaces() {
        // The database's configured namespaces take precedence; the parent's namespaces are used
        // only when that option is absent.
        if (mIndexConn.getOptions().contains(DatabaseOptions.NAMESPACES)) {
            return mIndexConn.getOptions().get(DatabaseOptions.NAMESPACES);
        }

        return super.getNamespaces();
    }

    @Override
    protected void changeConstraints(final ChangeType theType, final Iterable<Constraint> theChange) throws DrasatorException {
        // Declared outside the writer block so the finally can close the source even when opening
        // the writer or the write itself fails.
        StatementSource aSource = null;

        try {
            try (IndexWriter aWriter = mIndexConn.getWriter()) {
                aWriter.begin();
                aSource = ICV.constraintsToSource(theChange, mContext);

                // Every change type other than Remove is applied as an add.
                if (theType == ChangeType.Remove) {
                    Indexes.remove(aWriter, aSource);
                } else {
                    Indexes.add(aWriter, aSource);
                }

                aWriter.commit();
            }
        }
        catch (Exception e) {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            StatementSources.closeQuietly(aSource);
        }
    }

	@Override
	protected void _clearConstraints(boolean isDrop) throws DrasatorException {
		try (IndexWriter aWriter = mIndexConn.getWriter()) {
		    aWriter.begin();
            Indexes.removeContext(aWriter, mContext);
            aWriter.commit();
        }
        catch (IndexException e) {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

	@Override
	protected Iterable<Constraint> _getConstraints() throws DrasatorException {
	    
		try (IndexReader aReader = mIndexConn.getReader()) {
			// The null arguments leave subject, predicate and object unrestricted, so every
			// statement in the context is read.
			Set<Constraint> aConstraints = ConstraintFactory.constraints(Indexes.statements(aReader, null, null, null, mContext));
			if (!mBuiltinConstraints.isEmpty()) {
			    // Built-ins are merged on every read, so they still appear after a clear.
			    aConstraints.addAll(mBuiltinConstraints);
			}
			return aConstraints;
        }
		catch (Exception e) {
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void close() throws DrasatorException {
		try {
            // Closes the index connection this store was given, after which isOpen reports false
            // through the same connection.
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
