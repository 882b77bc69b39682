package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class used for moving changes from the in-memory cache to the underlying index.
 */
public class OrderedChangeCollector implements ChangeCollector {

	/**
	 * A logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

	/**
	 * The maximum size of the change list. Once the maximum is exceeded, the list will automatically be flushed.
	 */
	private final int mBufferSize;

	/**
	 * A collection of the changes since the last push.
	 */
	protected ChangeList<ConnectionChangeType, Object> mPendingChanges = ChangeList.create();

	/**
	 * A change which is currently being tracked.  Once it is moved to mPendingChanges, a new {@link Change} will be created
	 * to hold further changes.  This allows adjacent changes to be merged.
	 */
	protected Change<ConnectionChangeType, List<Statement>> mCurrPending = null;

	/**
	 * The total number of statements pending since the last push
	 */
	protected long mNumPending = 0;

	/**
	 * The connection.
	 */
	private final AbstractConnection mConnection;

	/**
	 * Creates a new {@link OrderedChangeCollector} with the given buffer size.
	 */
	protected OrderedChangeCollector(final AbstractConnection theConnection, final int theBufferSize) {
		mConnection = theConnection;
		mBufferSize = theBufferSize;
	}

	@Override
	@VisibleForTesting
	public ChangeList<ConnectionChangeType, Object> getPendingChanges() {
		// Builds a new list so callers see the open batch as its last entry without it being moved
		// into mPendingChanges or closed.
		ChangeList<ConnectionChangeType, Object> aChangeList = ChangeList.create().appendAll(mPendingChanges);
		if (mCurrPending != null) {
			aChangeList.append(Change.<ConnectionChangeType, Object>of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
		}
		return aChangeList;
	}

	/**
	 * Pushes any pending changes to the database, committing if requested.
	 */
	@Override
	public final CommitResult pushOutstanding(final boolean doCommit) throws DrasatorException {
		LOGGER.debug("Pushing outstanding changes to index");
		CommitResult aResult = null;
		if (mCurrPending != null) {
			// The open batch is appended last so its statements reach the index after every
			// earlier change, keeping call order. It is not reset here; cleanupPendingChanges does
			// that.
			mPendingChanges.append(Change.<ConnectionChangeType, Object>of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
		}
		if (!mPendingChanges.isEmpty()) {
			try {
				aResult = mConnection.applyChanges(mPendingChanges, doCommit);
			}
			finally {
				// Runs even when applyChanges throws, so a failed push drops the batch rather than
				// keeping it for a retry.
				cleanupPendingChanges(false);
			}
		}
		else if (doCommit) {
			// With nothing queued, a commit request still commits. With neither, the method
			// returns null.
			aResult = mConnection._commit();
		}
		LOGGER.debug("Index sync complete");
		return aResult;
	}

	@Override
	public void cleanupPendingChanges(final boolean theClosePending) {
		if (theClosePending) {
			AutoCloser.close(mPendingChanges);
		}
		mPendingChanges.clear();
		mNumPending = 0;
		mCurrPending = null;
	}

	@Override
	public final void pushOutstandingIfNecessary() throws DrasatorException {
		// Either limit triggers a push without commit. The test is strictly greater, so with a
		// buffer of 100 the 101st statement pushes.
		if (mNumPending > mBufferSize || mPendingChanges.size() > mBufferSize) {
			pushOutstanding(false);
		}
	}

	@Override
	public void apply(final ConnectionChangeType theChangeType, final Statement theChange) throws DrasatorException {
		// Adjacent statements whose types can merge share one list. A type that cannot merge
		// closes the batch, which keeps removes and adds in their original order.
		if (mCurrPending == null) {
			mCurrPending = Change.of(theChangeType, Lists.newArrayList(theChange));
		}
		else if (ConnectionChangeType.canMerge(mCurrPending.getChangeType(), theChangeType)) {
			mCurrPending.getChange().add(theChange);
		}
		else {
			mPendingChanges.append(Change.<ConnectionChangeType, Object>of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
			mCurrPending = Change.of(theChangeType, Lists.newArrayList(theChange));
		}
		mNumPending++;
		pushOutstandingIfNecessary();
	}

	@Override
	public void apply(final ConnectionChangeType theChangeType, final Collection<Statement> theChange) throws DrasatorException {
		final long aSize = theChange.size();
		// A collection larger than the buffer is queued as its own entry rather than copied into
		// the open batch. The open batch is closed first so it still goes out ahead of it.
		if (aSize > mBufferSize) {
			if (mCurrPending != null) {
				mPendingChanges.append(Change.<ConnectionChangeType, Object>of(mCurrPending.getChangeType(),
				                                                               MemoryStatementSource.of(mCurrPending.getChange())));
				mCurrPending = null;
			}
			mPendingChanges.append(Change.<ConnectionChangeType, Object>of(theChangeType, MemoryStatementSource.of(theChange)));
		}
		else if (mCurrPending == null) {
			mCurrPending = Change.of(theChangeType, Lists.newArrayList(theChange));
		}
		else if (ConnectionChangeType.canMerge(mCurrPending.getChangeType(), theChangeType)) {
			mCurrPending.getChange().addAll(theChange);
		}
		else {
			mPendingChanges.append(Change.<ConnectionChangeType, Object>of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
			mCurrPending = Change.of(theChangeType, Lists.newArrayList(theChange));
		}
		// Oversized collections count too, so with a buffer of 100 a 150-statement collection
		// makes mNumPending at least 150 and forces a push at once.
		mNumPending += theChange.size();
		pushOutstandingIfNecessary();
	}

	@Override
	public void apply(final Change<ConnectionChangeType, Object> theChange) throws DrasatorException {
		// A prebuilt change closes the open batch only when the types cannot merge. It does not
		// add to mNumPending, so only the entry count can trigger the push below.
		if (mCurrPending != null && !ConnectionChangeType.canMerge(mCurrPending.getChangeType(), theChange.getChangeType())) {
			mPendingChanges.append(Change.<ConnectionChangeType, Object>of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
			mCurrPending = null;
		}
		mPendingChanges.append(theChange);
		pushOutstandingIfNecessary();
	}
}
