/*
 * Keeps integrity constraints as statements in one context of an index connection. Writes turn
 * constraints into statements with ICV.constraintsToSource, and reads parse the context's
 * statements back with ConstraintFactory. Reads also add the built-in constraints, which are never
 * written to the index. Each change, clear and read runs between begin and commit on the shared
 * connection, rolls back on failure, and surfaces errors as DrasatorException.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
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
import com.google.common.collect.Sets;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;

import java.util.Set;

final class IndexConstraintDb extends AbstractConstraintDb implements ConstraintDb {

	private final IndexConnection mIndexConn;

	private final Resource mContext;

	private final ICVLimit mLimit;

	private final ImmutableSet<Constraint> mBuiltinConstraints;

	IndexConstraintDb(final IndexConnection theSystemIndex, final Resource theContext, final ICVLimit theLimit) {
		// Used when there are no built-in constraints.
		this(theSystemIndex, theContext, theLimit, ImmutableSet.of());
	}


	public IndexConstraintDb(final IndexConnection theSystemIndex, final Resource theContext, final ICVLimit theLimit, final Set<Constraint> theBuiltinConstraints) {
		mIndexConn = theSystemIndex;
		mContext = theContext;
		mLimit = theLimit;
		// Copied into an immutable set, so later changes to the caller's set do not reach this
		// instance.
		mBuiltinConstraints = ImmutableSet.copyOf(theBuiltinConstraints);
	}

	@Override
	protected Iterable<Namespace> getNamespaces() {
		// Namespaces set in the connection's options take precedence; otherwise the superclass
		// default is used.
		if (mIndexConn.getOptions().contains(DatabaseOptions.NAMESPACES)){
			return mIndexConn.getOptions().get(DatabaseOptions.NAMESPACES);
		}

		return super.getNamespaces();
	}

	@Override
	protected void changeConstraints(final ChangeType theType, final Iterable<Constraint> theChange) throws DrasatorException {
		// Declared outside the try so the finally block can close the source whether the write
		// succeeded or failed.
		StatementSource aSource = null;

		try {
			// Each change runs in its own transaction. On an index failure it is rolled back, with
			// any rollback failure attached as suppressed, and the error is rethrown as a
			// DrasatorException.
			mIndexConn.begin();
			Iterable<Constraint> aChange = theChange;
			// the blank nodes of a constraint are new each time it is written, so the stored statements of a constraint
			// are not those of the one given to remove: the stored constraints but the given ones replace them all
			if (theType == ChangeType.Remove) {
				try (final IndexReader aReader = mIndexConn.getReader();
				     final CloseableIterator<Statement> aStatements = Indexes.statements(aReader, null, null, null, mContext)) {
					final Set<Constraint> aKept = ConstraintFactory.constraints(aStatements);
					// Relies on Constraint equality: with stored {A, B, C} and a removal of {B,
					// D}, the kept set is {A, C}, and D, which is not stored, has no effect.
					aKept.removeAll(Sets.newHashSet(theChange));
					aChange = aKept;
				}
				catch (Exception re) {
					try {
						mIndexConn.rollback();
					}
					catch (IndexException rie) {
						re.addSuppressed(rie);
					}
					// The rethrown exception reaches the outer catch, which wraps it; the
					// transaction has already been rolled back here.
					throw re;
				}
			}
			try (final IndexWriter aWriter = mIndexConn.getWriter()) {
				aSource = ICV.constraintsToSource(aChange, mContext);
				if (theType == ChangeType.Remove) {
					// Only a removal clears the context before writing; an addition writes the new
					// statements next to the existing ones.
					Indexes.removeContext(aWriter, mContext);
				}
				Indexes.add(aWriter, aSource);
			}
			catch (IndexException ie) {
				try {
					mIndexConn.rollback();
				}
				catch (IndexException rie) {
					ie.addSuppressed(rie);
				}
				throw ie;
			}
			mIndexConn.commit();
		}
		catch (Exception e) {
			// DrasatorException and unchecked exceptions pass through unchanged; any other checked
			// exception, such as IndexException, is wrapped below.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			StatementSources.closeQuietly(aSource);
		}
	}

	@Override
	protected void _clearConstraints(boolean isDrop) throws DrasatorException {
		try {
			mIndexConn.begin();
			try (final IndexWriter aWriter = mIndexConn.getWriter()) {
				// Removes every statement of the context; built-in constraints are not stored, so
				// they still appear in later reads.
				Indexes.removeContext(aWriter, mContext);
			}
			catch (IndexException ie) {
				try {
					mIndexConn.rollback();
				}
				catch (IndexException rie) {
					ie.addSuppressed(rie);
				}
				throw ie;
			}
			mIndexConn.commit();
		}
		catch (IndexException e) {
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	protected Iterable<Constraint> _getConstraints() throws DrasatorException {

		try {
			mIndexConn.begin();
			try (final IndexReader aReader = mIndexConn.getReader();
			     final CloseableIterator<Statement> aStatements = Indexes.statements(aReader, null, null, null, mContext)) {

				final Set<Constraint> aConstraints = ConstraintFactory.constraints(aStatements);
				aStatements.close();

				// we should now have all the actual database context constraints at this point

				// add in any built-in constraints as well
				if (!mBuiltinConstraints.isEmpty()) {
					// Built-ins are merged into the returned set only; a stored constraint equal
					// to a built-in one appears once.
					aConstraints.addAll(mBuiltinConstraints);
				}
				mIndexConn.commit();
				return aConstraints;
			}
			catch (Exception e) {
				try {
					mIndexConn.rollback();
				}
				catch (IndexException theE) {
					e.addSuppressed(theE);
				}
				throw e;
			}
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void close() throws DrasatorException {
		try {
			// Closes the underlying index connection, wrapping checked failures other than
			// DrasatorException.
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
