package com.selrobex.drasator.index;

import com.carrotsearch.hppc.ObjectLongHashMap;
import com.carrotsearch.hppc.ObjectLongMap;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.ArrayIterator;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.rdf.rio.RDFStatementHandler;
import com.selrobex.common.rdf.rio.RDFStatementList;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.io.RDFHandlerException;

import java.util.Iterator;
import java.util.function.Supplier;

/**
 * An {@link RDFStatementHandler} implementation letting the resolved data be added to an {@link IndexUpdater}.
 *
 */
public class IndexUpdaterHandler implements RDFStatementHandler {

	/**
	 * Where the quads should be added
	 */
	private final IndexUpdater<Quad> mUpdater;

	/**
	 * The index values are just ids so we need the dict to resolve real values
	 */
	private final ValueMapper mDict;

	/**
	 * Check this in case we need to abort early
	 */
	private final CancellationPoint mCancellationPoint;

	/**
	 * Simple cache of most recent values so we can skip look up in some cases, it's limited but that's ok.
	 * Note that we can assume that contexts appear less frequently than other components and general cache them better.
	 */
	private final ObjectLongMap<Resource> mLocalCache;

	/**
	 * Quads waiting to be written. When add() returns true the batch goes to the updater and the
	 * list is cleared. finish() sends whatever is left.
	 */
	private final BufferList<Quad> mQuads;


	/**
	 * Namespaces are not index data: the bulk loader collects them through its own handler.
	 */
	@Override
	public void handleNamespace(final String thePrefix, final String theNS) {
		// the index holds quads only
	}

	/**
	 * Construct the handler to add all resolved statements to the provided builder.
	 * @param theLoader
	 */
	IndexUpdaterHandler(final IndexUpdater<Quad> theLoader, final ValueMapper theDict, final int theEstimatedSize,
	                    final CancellationPoint theCancellationPoint) {
		mUpdater = theLoader;
		mDict = theDict;
		mCancellationPoint = theCancellationPoint;
		mLocalCache = new ObjectLongHashMap<>();
		mQuads = BufferLists.limitedWithExpectedSize(theEstimatedSize);
	}


	/** {@inheritDoc} */
	@Override
	public void handleStatements(final RDFStatementList theList) throws RDFHandlerException {
		handleStatements(new ArrayIterator<>(theList.statements(), 0, theList.size()), theList.getContext());
	}

	void handleStatements(final Iterator<Statement> theStatements, final Resource theResource) throws RDFHandlerException {
		try {

			// A null context means each statement's own context is used. Otherwise the given
			// context applies to every statement and to embedded statement subjects.
			boolean useStmtContext = theResource == null;

			Resource prevSubj = null;
			Resource prevContext = null;
			long s = 0;
			// A null context maps to -1 here. When per-statement contexts are used, this value is
			// replaced before the first quad is built.
			long c = mapWithCache(theResource);

			while (theStatements.hasNext()) {

				// Checked once per statement, so cancellation takes effect between quads.
				mCancellationPoint.check();

				Statement aStatement = theStatements.next();

				Resource newSubj = aStatement.subject();
				// This is an identity check, not equals(). Only the same subject object in a row
				// skips the dictionary, and equal but distinct instances are looked up again.
				if (prevSubj != newSubj) {
					if (!useStmtContext && newSubj instanceof Statement) {
						newSubj = Statements.APPLY_CONTEXT.apply(((Statement) newSubj), theResource);
					}
					prevSubj = newSubj;
					s = mDict.add(prevSubj);
				}

				// Predicates and contexts go through the local cache. Objects always go to the
				// dictionary.
				final long p = mapWithCache(aStatement.predicate());
				final long o = mDict.add(aStatement.object());

				if (useStmtContext) {
					Resource newContext = aStatement.context();
					// Identity check as for subjects. A null or default context maps to -1.
					if (newContext != prevContext) {
						prevContext = newContext;
						c = mapWithCache(newContext);
					}
				}

				if (mQuads.add(Quads.create(s, p, o, c))) {
					try {
						mUpdater.values(mQuads);
					}
					finally {
						// The batch is cleared even if values() throws, so a failed batch is never
						// resent by this handler.
						mQuads.clear();
					}
				}

			}
		}
		catch (IndexException e) {
			throw new RDFHandlerException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void finish() throws RDFHandlerException {
		try {

			if (!mQuads.isEmpty()) {
				mUpdater.values(mQuads);
				mQuads.clear();
			}

			mUpdater.finish();
		}
		catch (IndexException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public String toString() {
		return "IndexUpdaterHandler{" +
		       "mUpdater=" + mUpdater +
		       '}';
	}

	/**
	 * Null and the default context map to -1 without touching the dictionary.
	 */
	private long mapWithCache(final Resource theResource) {
		if (theResource != null && !theResource.equals(Contexts.DEFAULT)) {

			long aID = mLocalCache.get(theResource);
			// hppc returns 0 for a missing key, so an id of 0 is never taken from the cache. Once
			// the cache holds 1000 entries, new resources always go to the dictionary and nothing
			// is evicted.
			if (aID == 0) {
				aID = mDict.add(theResource);

				// don't let the cache get too big
				if (mLocalCache.size() < 1000) {
					mLocalCache.put(theResource, aID);
				}
			}

			return aID;
		}

		return -1;
	}

	/**
	 * Creates a new {@link IndexUpdaterHandler} for each call to {@link #create()}
	 *
	 */
	public static class Factory implements RDFStatementHandler.Factory {

		private final Supplier<IndexUpdater<Quad>> mUpdaterSupply;

		private final ValueMapper mDict;
		private final int mEstimatedSize;
		private final CancellationPoint mCancellationPoint;

		public Factory(final IndexUpdater<Quad> theLoader, final ValueMapper theDict, final int estimatedSize,
		               final CancellationPoint theCancellationPoint) {
			// Every handler created by this factory writes to the same updater.
			this(() -> theLoader, theDict, estimatedSize, theCancellationPoint);
		}

		public Factory(final Supplier<IndexUpdater<Quad>> theLoaderSupply, final ValueMapper theDict, final int estimatedSize,
		               final CancellationPoint theCancellationPoint) {
			mUpdaterSupply = theLoaderSupply;
			mDict = theDict;
			mEstimatedSize = estimatedSize;
			mCancellationPoint = theCancellationPoint;
		}

		public Factory(final Supplier<IndexUpdater<Quad>> theLoaderSupply, final ValueMapper theDict, final int estimatedSize) {
			this(theLoaderSupply, theDict, estimatedSize, new DummyCancellationPoint());
		}


		/** {@inheritDoc} */
		@Override
		public RDFStatementHandler create() {
			// Each handler gets its own buffer and cache. The dictionary and cancellation point
			// are shared across handlers.
			return new IndexUpdaterHandler(mUpdaterSupply.get(), mDict, mEstimatedSize, mCancellationPoint);
		}
	}
}
