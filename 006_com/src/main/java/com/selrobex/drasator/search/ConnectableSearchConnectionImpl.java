/*
 * Wraps a search-index connection so that search-index updates take part in the database's
 * transactions. join() begins work on the search connection, creates a
 * SearchIndexResourceTransaction, registers it with the global transaction and forwards that
 * transaction's data events to it. transaction() joins the transaction manager's current active
 * transaction on first use. The shared mResTx field holds the live resource transaction and is
 * cleared by its close event. At prepare time the resource transaction brings the index up to date
 * in one of three ways, and commit, rollback or close then finish the search connection's own
 * transaction.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnectionOptions;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.ResourceTransactions;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.Transactions;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.ResourceTransactionCloseEvent;
import com.selrobex.tx.api.event.TransactionDataEvent;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnectableSearchConnectionImpl implements ConnectableSearchConnection {
    
    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableSearchConnectionImpl.class);

    /**
     * Transaction Manager used by the database to keep track of ongoing transactions.
     */
    private final TransactionManager mTxMgr;
    
    /**
     * The physical connection to the search indexer
     */
    private final SearchIndexConnection mSearchConn;
    
    /**
     * Connection status
     */
    private boolean mClosed = false;
    
    /**
     * Source of the index state and of the reindexing routines; the resource transaction also uses
     * it to change and restore that state.
     */
    private final ConnectableSearchIndex mConnectable;
	/**
	 * Name that, after MARKER, forms this connection's id in getId().
	 */
	private final String mName;
    
    /**
     * Whether or not the data should be reindexed in the transaction, or to defer reindexing.
     */
    private final boolean mReindexInTx;

	/**
	 * Resource transaction for the transaction currently joined; it is null until join() runs and
	 * is reset to null by the close listener registered in join().
	 */
	private SearchIndexResourceTransaction mResTx;
	/**
	 * Index connection handed to each resource transaction and passed on to in-transaction
	 * reindexing.
	 */
	private final IndexConnection mIdxConn;

    /**
     * Constructor.
     *
     * @param theSearchConn the actual connection to the search indexer. This is used for direct access to the indexer
     * bypassing the logic related to consistency between the graph database and the search index. This connection should only
     * be used by internal reindexing routines.
     * @param theReindexInTx if true, the data added or removed during a transaction will be reindexed in the transaction.
     */
    public ConnectableSearchConnectionImpl(String theName,
                                     ConnectableSearchIndex theConnectable, 
                                           SearchIndexConnection theSearchConn,
                                           boolean theReindexInTx,
    		                               IndexConnection theConn,
    				                       TransactionManager theTxMgr)
    {
    	mConnectable = theConnectable;
        mSearchConn = theSearchConn;
        mName = theName;
        mTxMgr = theTxMgr;
        mReindexInTx = theReindexInTx;
        mIdxConn = theConn;
    }

    /**
     * Constructor which does not support transactions. Only intended for test cases which do not require transactions
     */
    @VisibleForTesting
    public ConnectableSearchConnectionImpl(SearchIndexConnection theSearchConn) {
    	// Reindexing in the transaction is selected, and every collaborator except the search
    	// connection is null.
    	this(null, null, theSearchConn, true, null, null);
    }
    
    @Override
    public <T> Optional<T> as(Class<T> theOther) {
    	// SearchIndexConnection.class.isAssignableFrom(theOther) holds when theOther is
    	// SearchIndexConnection or a subtype of it, and then the raw indexer connection is
    	// returned; otherwise this object is returned if it is an instance of theOther, else
    	// absent. For example, as(ConnectableSearchConnection.class) yields this connection.
    	Preconditions.checkState(!mClosed, "Cannot use closed connection");
    	return SearchIndexConnection.class.isAssignableFrom(theOther) 
    				? Optional.of((T)mSearchConn)
    				: theOther.isInstance(this) 
    					? Optional.of(theOther.cast(this))
    					: Optional.<T>absent();
    }
        
    @Override
    public SearchIndexValidState getIndexState() {
        return mConnectable.getSearchIndexState();
    }
    
    @Override
    public void reindex(StatementSource theStatementsToReindex) throws DrasatorException, HeuristicRollbackException, FatalException, IllegalTransactionStateException {
    	Preconditions.checkState(!mClosed, "Connection must be open");
    	// Wraps the statements as a single IndexChange.Add in the RDF transaction format;
    	// transaction() joins the current transaction first if none is joined yet.
    	transaction().reindex(TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, theStatementsToReindex)));
	}

	@Override
    public void join(final Transaction theTx) throws ResourceTransactionException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
    	
    	try {
    		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
	        // The search connection's own transaction starts before the resource transaction
	        // exists, so the catch below rolls it back if any later step throws SearchException.
	        mSearchConn.begin();
	        
	        // getId() already carries the MARKER prefix, so the byte[] constructor is chosen and
	        // the prefix is not added twice.
	        mResTx = new SearchIndexResourceTransaction(getId(), mSearchConn, mReindexInTx, mIdxConn, mConnectable);
	        
	        // Clearing mResTx on close lets the next call to transaction() join a fresh
	        // transaction instead of reusing a finished one.
	        ResourceTransactions.listenFor(mResTx, ResourceTransactionCloseEvent.class, new Function<ResourceTransactionCloseEvent, Void>() {
				@Override
				public Void apply(final ResourceTransactionCloseEvent theEvent) {
					mResTx = null;
					return null;
				}
			});
	        
	        // Data events raised by the global transaction are recorded through
	        // reindexNoPropagate, whereas changes made directly on this connection go through
	        // reindex(), which appends them.
	        Transactions.listenFor(theTx, TransactionDataEvent.class, new Function<TransactionDataEvent, Void>() {
				@Override
				public Void apply(final TransactionDataEvent theEvent) {
					mResTx.reindexNoPropagate(theEvent.getData());
					return null;
				}
			});
	        
	        // Registration happens last, after both listeners are in place.
	        theTx.join(mResTx);
    	}
    	catch (SearchException e) {
    		// If the rollback itself fails the search connection is left in an unknown state, so
    		// that failure is reported as fatal; otherwise the original start failure is reported.
    		try {
				mSearchConn.rollback();
			}
    		catch (SearchException e1) {
				throw new FatalException("Failed to rollback search index transaction", e1);
			}
    		throw new ResourceTransactionException("Failed to start search index transaction", e);
    	}
	}
    
    /**
     * Returns the joined resource transaction, joining lazily; the transaction manager must have a
     * transaction in state Active, otherwise a DrasatorException wrapping
     * UnknownTransactionException is thrown.
     */
    SearchIndexResourceTransaction transaction() throws DrasatorException, FatalException, HeuristicRollbackException, IllegalTransactionStateException {
    	
    	if (mResTx == null) {
    		 Transaction aTx =  mTxMgr.getTransaction();
    		if (aTx == null || aTx.getState() != TxState.Active) {
    			throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
    		}
    		try {
    			join(aTx);
    		}
    		catch (ResourceTransactionException e) {
    			// ResourceTransactionException from join() is rewrapped so callers see only
    			// DrasatorException.
    			throw new DrasatorException(e);
    		}
    	}

    	return mResTx;
    }
 
    @Override
    public Searchable searchDocuments() {
    	Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        return mSearchConn.searchable();
    }

    @Override
    public Options getConnectionProperties() {
    	Preconditions.checkState(isOpen(), "Cannot use closed connection");
    	return Options.of(DatabaseConnectionOptions.SEARCH_ENABLED, true);
    }


    @Override
    public void close() {
        // The flag makes close() idempotent; a failure to close the indexer connection is logged
        // rather than thrown, and the connection still counts as closed.
        if (!mClosed) {
            mClosed = true;

            try {
                mSearchConn.close();
            }
            catch (SearchException e) {
                LOGGER.error("There was an error closing the connection to the search index", e);
            }
        }
    }

    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public boolean supportsCaching() {
    	Preconditions.checkState(isOpen(), "Cannot use closed connection");
        return true;
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
    	Preconditions.checkState(isOpen(), "Cannot use closed connection");
    	Preconditions.checkNotNull(theOptimizationPipeline);

    }

    @Override
    public RecoveryContext createRecoveryContext() {
    	// Registers this connection under its id with the search-index recovery and undo actions;
    	// failures during rollback in recovery are ignored.
    	return DefaultRecoveryContext.<ConnectableSearchConnection>builder()
    			.addResource(getId(), 
    					     Suppliers.ofInstance(this), 
    					     new ConnectableSearchIndexRecoveryAction(), 
    					     new ConnectableSearchIndexRecoveryUndoAction(), 
    					     RollbackFailurePolicy.Ignore).build();
    }
    
    public byte[] getId() {
    	// The id is the MARKER bytes followed by the UTF-8 bytes of the name.
    	return Bytes.concat(MARKER, mName.getBytes(Charsets.UTF_8));
    }
    
    /**
     * Resource transaction that collects the index changes of a transaction and brings the
     * search index up to date with them when the transaction is prepared.
     */
    static final class SearchIndexResourceTransaction extends BaseResourceTransaction {
    	
    	private final SearchIndexConnection mConnection;
    	
    	private final boolean mReindexInTx;
    	
    	/**
    	 * Changes queued for reindexing at prepare time; equal changes are kept only once.
    	 */
    	private List<Change> mDataToReindex = Lists.newArrayList();
    	
    	private final ConnectableSearchIndex mConnectable;
    	
    	/**
    	 * Set by a ClearAll change, meaning the index is cleared before the queued changes are
    	 * applied.
    	 */
    	private boolean mClearFirst = false;
    	
    	/**
    	 * Index state read at the start of prepare(), which rollback() restores.
    	 */
    	private SearchIndexValidState mPrevState = null;
    	
    	private final IndexConnection mIdxConn;
    	
    	private boolean mRequiresFullReindex = false;
    	
    	/**
    	 * Semaphore from maybeReindex(), held from prepare() until close() releases it.
    	 */
    	private Semaphore mBarrier;
    	
    	@VisibleForTesting
    	SearchIndexResourceTransaction(final String theId,
    				                   final SearchIndexConnection theConnection,
    				                   final boolean theReindexInTx, 
    				                   final IndexConnection theConn, 
    				                   final ConnectableSearchIndex theConnectable) {
    		this(Bytes.concat(ConnectableSearchConnection.MARKER, theId.getBytes(Charsets.UTF_8)), theConnection, theReindexInTx, theConn, theConnectable);
    	}

    	/**
    	 * Create a new transaction.
    	 * @param theId the transaction id.
    	 */
    	SearchIndexResourceTransaction(final byte[] theId, final SearchIndexConnection theConnection, final boolean theReindexInTx, final IndexConnection theConn, final ConnectableSearchIndex theConnectable) {
    		super(theId, true);
    		mConnection = theConnection;
    		mReindexInTx = theReindexInTx;
    		mConnectable = theConnectable;
    		mIdxConn = theConn;
    	}

    	/**
    	 * Add changes to reindex at commit time
    	 * <p>
    	 * The data is expected to be a collection of changes with an IndexChangeType. All other data is disregarded.
    	 * </p>
    	 * @param theData
    	 */
		public void reindex(final TransactionData theData) {
			// we do poorly typed drasator
			if (theData.getData() instanceof Change && ((Change)theData.getData()).getChangeType() instanceof IndexChange 
					&& !mDataToReindex.contains(theData.getData())) {
				// Only Change data whose type is an IndexChange and that is not already queued
				// gets past the check above.
				append(theData);
				Change aChange = (Change) theData.getData();
				// ClearAll drops queued changes because the whole index is cleared anyway; changes
				// added later are queued again. For example Add A, Add B, ClearAll, Add C leaves
				// mClearFirst true and the queue as [C].
				if (aChange.getChangeType() == IndexChange.ClearAll) {
					mClearFirst = true;
					mDataToReindex.clear();
				}
				else {
					mDataToReindex.add(aChange);
				}
			}
		}
		
		/**
		 * Like {@link #reindex}, but records the data in the local changes instead of appending it.
		 */
		private void reindexNoPropagate(final TransactionData theData) {
			// we do poorly typed drasator
			if (theData.getData() instanceof Change && ((Change)theData.getData()).getChangeType() instanceof IndexChange 
					&& !mDataToReindex.contains(theData.getData())) {
				// Stored in the local change list; apart from this the queueing rules are the same
				// as in reindex().
				getChanges().add(theData);
				Change aChange = (Change) theData.getData();
				if (aChange.getChangeType() == IndexChange.ClearAll) {
					mClearFirst = true;
					mDataToReindex.clear();
				}
				else {
					mDataToReindex.add(aChange);
				}
			}
		}

		/**
		 * Makes the next prepare() run a full reindex, ignoring the queued changes and the clear
		 * flag.
		 */
		void fullReindex() {
			mRequiresFullReindex = true;
		}
		
		@Override
		protected void commit() throws ResourceTransactionException {
			try {
				mConnection.commit();
			}
			catch (SearchException e) {
				throw new ResourceTransactionException("There was an error committing changes to the search index", e);
			}
		}
		
		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				// Recorded before any state change so rollback() can undo the SCHEDULE or EXECUTE
				// transitions made below.
				mPrevState = mConnectable.getSearchIndexState();
				if (mRequiresFullReindex) {
					mConnectable.changeSearchIndexState(SearchIndexStateEvent.SCHEDULE);					
					mConnectable.reindex();
				}
				else {
					// With in-transaction reindexing the queued changes are applied to this
					// transaction's own search connection between the SCHEDULE and EXECUTE state
					// events.
					if (mReindexInTx) {
						mConnectable.changeSearchIndexState(SearchIndexStateEvent.SCHEDULE);					
						mConnectable.reindex(mIdxConn, mConnection, mDataToReindex, mClearFirst);
						mConnectable.changeSearchIndexState(SearchIndexStateEvent.EXECUTE);
					}
					else {
						// Deferred reindexing may return a semaphore; acquiring it blocks
						// prepare() until a permit is free, and close() later gives the permit
						// back.
						mBarrier = mConnectable.maybeReindex(mClearFirst, mDataToReindex);
						if (mBarrier != null) {
							try {
								mBarrier.acquire();
							}
							catch (InterruptedException e) {
								// On interruption no permit is held, so the barrier is dropped to
								// keep close() from releasing it, and a full reindex is scheduled
								// in place of the deferred one; prepare() still succeeds.
								mBarrier = null;
								mConnectable.scheduleFullSearchReindex();
							}
						}
					}
				}
				// Runs on every path, after the index content has been updated.
				mConnection.prepare();
				return PrepareResult.success();
			}
			catch (final SearchException se) {
				throw new ResourceTransactionException("There was an error preparing the search index for commit", se);
			}
			catch (final IOException ex) {
				throw new ResourceTransactionException("There was an error removing data from the search index", ex);
			} 
			catch (final IndexingException e) {
				throw new ResourceTransactionException("There was an error while indexing the new data", e);
			}
		}

		@Override
		protected void rollback() throws ResourceTransactionException {
			try {
				// mPrevState is null when prepare() never ran, and then the index state is left as
				// it is.
				if (mPrevState != null) {
					mConnectable.setSearchIndexState(mPrevState);
				}
				mConnection.rollback();
			}
			catch (SearchException e) {
				throw new ResourceTransactionException("There was an error while rolling back changes to the search index", e);
			}
		}
		
		@Override
		public void close() {
			super.close();
			// Gives back the permit taken in prepare(), whether the transaction committed or
			// rolled back.
			if (mBarrier != null) {
				mBarrier.release();
			}
			// An unfinished transaction is rolled back here; if that fails the index content is
			// uncertain, so a full reindex is scheduled.
			if (!isDone()) {
				// somehow we did not go through rollback or commit
				try {
					mConnection.rollback();
				}
				catch (SearchException e) {
					LOGGER.warn("Transaction was closed without completion and Waldo failed to rollback.  The contents of the search index are currently in-doubt.  A reindex will be scheduled to correct the state of the index.", e);
					mConnectable.scheduleFullSearchReindex();
				}
			}
		}

    }
}
