/*
 * Buffers pending statement additions and removals for a connection and pushes them in batches.
 * Single statements and small collections go into two in-memory sets, while other statement
 * sources are queued in a change list tagged with whether they add or remove. Before a change of
 * the opposite kind is queued, the pending ones are pushed so the connection sees them in order.
 * Once either buffer grows past the buffer size, or on pushOutstanding, everything is applied
 * through the connection, optionally with a commit, and the buffers are emptied.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines memory and non-memory based statement sources.
 *
 *
 */
public class MixedChangeCollector implements ChangeCollector {

    /**
     * Logger that is to be used in derived classes.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

    /**
     * Threshold compared with a strict greater-than: with 1000, the sets may hold 1000 statements
     * in total without a push, and the 1001st triggers one.
     */
    private final int mBufferSize;

    /**
     * Non-memory based changes (collections/file)
     */
    protected ChangeList<ConnectionChangeType, Object> mNonMemoryChanges = ChangeList.create();

    /**
     * Whether or not the current StatementSource to be committed is reflecting statement additions (or removals)
     */
    protected Boolean mNonMemoryAdd = null;

    /**
     * List of triples that will be added to the database
     */
    protected Set<Statement> mAdditions = Sets.newHashSet();

    /**
     * List of triples that will be removed from the database
     */
    protected Set<Statement> mRemovals = Sets.newHashSet();

    private final AbstractConnection mConnection;

    protected MixedChangeCollector(AbstractConnection theConnection, int theBufferSize) {
        mConnection = theConnection;
        mBufferSize = theBufferSize;
    }

    @Override
    @VisibleForTesting
    public ChangeList<ConnectionChangeType, Object> getPendingChanges() {
        // Builds a fresh list so the pending view leaves the buffers untouched; removals are
        // listed before additions, the same order pushOutstanding uses.
        final ChangeList<ConnectionChangeType, Object> mPendingChanges = ChangeList.create();
        mPendingChanges.appendAll(mNonMemoryChanges);
        if (! mRemovals.isEmpty()) {
            mPendingChanges.append(Change.of(ConnectionChangeType.Remove, MemoryStatementSource.of(mRemovals)));
        }
        if (! mAdditions.isEmpty()) {
            mPendingChanges.append(Change.of(ConnectionChangeType.Add, MemoryStatementSource.of(mAdditions)));
        }
        return mPendingChanges;
    }

    @Override
    public void cleanupPendingChanges(boolean theClosePending) {
        if (theClosePending) {
            // pushOutstanding passes false here, so the queued sources are only dropped from the
            // list, not closed.
            AutoCloser.close(mNonMemoryChanges);
        }
        mNonMemoryChanges.clear();
        mNonMemoryAdd = null;
        mRemovals = Sets.newHashSet();
        mAdditions = Sets.newHashSet();
    }

    @Override
    public final void pushOutstandingIfNecessary() throws DrasatorException {
        // Memory and non-memory buffers are measured separately: 600 additions plus 500 removals
        // against a size of 1000 overflows even with an empty change list.
        boolean memoryChangesOverflow = mAdditions.size() + mRemovals.size() > mBufferSize;
        boolean nonMemoryChangesOverflow = mNonMemoryChanges.size() > mBufferSize;
        if (memoryChangesOverflow || nonMemoryChangesOverflow) {
            pushOutstanding(false);
        }
    }

    @Override
    public final CommitResult pushOutstanding(boolean doCommit) throws DrasatorException {

        if (!mRemovals.isEmpty()) {
            mNonMemoryChanges.append(Change.of(ConnectionChangeType.Remove, MemoryStatementSource.of(mRemovals)));
        }

        if (!mAdditions.isEmpty()) {
            mNonMemoryChanges.append(Change.of(ConnectionChangeType.Add, MemoryStatementSource.of(mAdditions)));
        }

        CommitResult aResult = null;

        if (!mNonMemoryChanges.isEmpty()) {
            LOGGER.debug("Pushing outstanding changes to index: {} statement sources, {} additions, {} removals",
                    mNonMemoryChanges.size(), mAdditions.size(), mRemovals.size());

            try {
                // The finally block empties every buffer even when applyChanges throws, so a
                // failed push is not retried with the same changes on the next call.
                aResult = mConnection.applyChanges(mNonMemoryChanges, doCommit);
            }
            finally {
                cleanupPendingChanges(false);
            }

            LOGGER.debug("Index sync complete");
        }
        else if (doCommit) {
            // When nothing is pending, a requested commit still goes through; with nothing pending
            // and no commit, the method returns null.
            aResult = mConnection._commit();
        }

        return aResult;
    }


    /**
     * Pushes out the pending non-memory changes if they are of a different change type than the given one, in order
     * to support alternating additions and removals.
     *
     * @param theChangeType the changetype to be applied.
     * @throws DrasatorException
     */
    public final void pushNonMemoryChangesIfNecessary(ConnectionChangeType theChangeType) throws DrasatorException {
        // mNonMemoryAdd is null when no typed non-memory change is queued; the comparison unboxes
        // it, so it is a true/false check, not a reference check.
        if(mNonMemoryAdd != null && mNonMemoryAdd != theChangeType.isAdd()) {
            pushNonMemoryChanges();
        }
    }

    private void pushNonMemoryChanges() {
        // Only the queued sources are applied and cleared here; the in-memory sets keep their
        // contents.
        mConnection.applyChanges(mNonMemoryChanges, false);
        mNonMemoryChanges.clear();
        mNonMemoryAdd = null;
    }

    @Override
    public void apply(ConnectionChangeType theChangeType, Statement theChange) throws DrasatorException {
        assert theChangeType == ConnectionChangeType.Add || theChangeType == ConnectionChangeType.Remove;
        pushNonMemoryChangesIfNecessary(theChangeType);

        if (theChangeType.isAdd()) {
            // Removing from the opposite set first means the last call wins: adding s and then
            // removing s leaves s only in mRemovals.
            mRemovals.remove(theChange);
            mAdditions.add(theChange);
        }
        else {
            mAdditions.remove(theChange);
            mRemovals.add(theChange);
        }

        pushOutstandingIfNecessary();
    }

    @Override
    public void apply(ConnectionChangeType theChangeType, Collection<Statement> theChange) throws DrasatorException {
        assert theChangeType == ConnectionChangeType.Add || theChangeType == ConnectionChangeType.Remove;
        pushNonMemoryChangesIfNecessary(theChangeType);

        long aSize = theChange.size();
        // Batches larger than the buffer skip the sets and are applied at once. Buffered memory
        // changes are flushed first, so this batch reaches the connection after them.
        if (aSize > mBufferSize) {
            pushOutstanding(false);
            mNonMemoryChanges.append(Change.of(theChangeType, MemoryStatementSource.of(theChange)));
            pushNonMemoryChanges();
            return;
        }

        if (theChangeType.isAdd()) {
            mRemovals.removeAll(theChange);
            mAdditions.addAll(theChange);
        }
        else {
            mAdditions.removeAll(theChange);
            mRemovals.addAll(theChange);
        }

        pushOutstandingIfNecessary();
    }

    @Override
    public void apply(Change<ConnectionChangeType, Object> theChange) throws DrasatorException {
        ConnectionChangeType aChangeType = theChange.getChangeType();

        // A source of one kind must not overtake buffered memory changes of the other kind, so all
        // buffers are pushed; otherwise only queued sources of the other kind need pushing.
        final boolean aPushOutstanding =
                (aChangeType.isAdd() && !mRemovals.isEmpty()) ||
        (aChangeType.isRemove() && !mAdditions.isEmpty());
        if (aPushOutstanding) {
            pushOutstanding(false);
        }
        else {
            pushNonMemoryChangesIfNecessary(aChangeType);
        }

        mNonMemoryChanges.append(theChange);
        // Records the kind of the queued sources so the next apply can tell whether it reverses
        // direction.
        mNonMemoryAdd = aChangeType.isAdd();
    }
}
