/*
 * Wraps an Index so it can act as a Connectable database. An instance must be initialized before
 * optimize, backup or openConnection. Close marks it unusable for good, since initialize refuses a
 * closed instance. openConnection builds a read-write connection whose name, namespaces and
 * parsing flags come from the metadata, with the transaction manager taken from the connection
 * context. The static of factories instead wrap an already open IndexConnection in a lightweight
 * connection that exposes size, typed views and a fixed namespace set.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnectionOptions;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.impl.UncloseableIndexConnection;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.openrdf.model.Namespace;

public final class ConnectableIndex implements Connectable {

	/**
	 * The underlying index.
	 */
	private final Index mIndex;

	/**
	 * The metadata used for this instance.
	 */
	private final ConnectableMetadata mDbOptions;
	
	/**
	 * The Index IO used for reading and writing
	 * the indexes. Can be used for backup/restoring
	 */
	private final IndexIO mIndexIO;

	/**
	 * Flag to provide some safety checks.
	 */
	private boolean mInitialized = false;

	/**
	 * Flag to indicate the index has been closed and is not available for
	 * requests.
	 */
	private boolean mClosed = false;

	/**
	 * Create a new ConnectableIndex instance from the index.
	 */
	public ConnectableIndex(ConnectableMetadata theMetadata, IndexIO theIndexIO, Index theIndex) {
		mDbOptions = theMetadata;
		mIndex = theIndex;
		mIndexIO = theIndexIO;
	}

	public void initialize() throws Exception {
		// A closed instance can never be re-initialized. After this check mClosed is already
		// false, so the flags end as initialized and open.
		Preconditions.checkState(!mClosed, "Cannot use a closed index.");

		mInitialized = true;
		mClosed = false;
	}

	/**
	 * Closing only flips the flags; neither the wrapped index nor any connection already opened
	 * from it is closed here.
	 */
	public void close() throws Exception {
		mClosed = true;
		mInitialized = false;
	}

	/**
	 * Provided the ability to force an optimization of the raw index.
	 */
	public void optimize() throws Exception {
		Preconditions.checkState(mInitialized, "Must be initialized");
		Preconditions.checkState(!mClosed, "Cannot use a closed index.");

		mIndex.optimize();
	}

    public void backup(final Backup.BackupSink theBackupSink) throws DatabaseException {
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot use a closed connection");

        // A null sink is rejected before the IndexIO is touched.
        Preconditions.checkNotNull(theBackupSink);

        try {
            mIndexIO.backup(mIndex, theBackupSink);
        }
        catch (IndexException e) {
            // Both checked failures from the IndexIO are wrapped, so callers only handle
            // DatabaseException.
            throw new DatabaseException(e);
        }
        catch (IOException e) {
            throw new DatabaseException(e);
        }
    }

	@Override
	public String toString() {
		// The name is read from the metadata on every call rather than cached.
		return "RDFIndex(" + mDbOptions.get().get(DatabaseOptions.NAME) + ")";
	}
	
	/**
	 * <p>
	 * Opens a connection to this index.
	 * </p>
	 */
	public ConnectableIndexRWConnection openConnection(ConnectionContext theConnectionContext) throws DrasatorException {
		Preconditions.checkState(mInitialized, "Must be initialized");
		Preconditions.checkState(!mClosed, "Cannot open a connection to a closed index.");
		Preconditions.checkNotNull(theConnectionContext, "Connection properties must not be null");

		try {
			IndexConnection aConn = mIndex.openConnection();
			Metadata aMetadata = mDbOptions.get();
			// Each connection copies the database-level STRICT_PARSING and PRESERVE_BNODE_IDS
			// flags into its own connection options.
			Options aOpts = Options.of(DatabaseConnectionOptions.STRICT_PARSING, aMetadata.is(DatabaseOptions.STRICT_PARSING),
			                           DatabaseConnectionOptions.PRESERVE_BNODE_IDS, aMetadata.is(DatabaseOptions.PRESERVE_BNODE_IDS));
					
			// The metadata NAME wins; only when the metadata lacks it does the name come from the
			// index's own options.
			String aName = aMetadata.contains(DatabaseOptions.NAME) ? aMetadata.get(DatabaseOptions.NAME) : mIndex.getOptions().get(DatabaseOptions.NAME);
			// The context must supply a TransactionManager, fetched through require, and the
			// namespaces come from the metadata.
			return new ConnectableIndexRWConnectionImpl(aName, aMetadata.get(DatabaseOptions.NAMESPACES), aConn, theConnectionContext.require(TransactionManager.class), aOpts);
		}
		catch (IndexException e) {
			// Index failures while opening are rethrown as DrasatorException.
			throw new DrasatorException(e);
		}
	}

    public static ConnectableIndexConnection of(final IndexConnection theConnection) {
        // With no namespaces given, the wrapper reports Namespaces.EXTENDED.
        return of(theConnection, Namespaces.EXTENDED);
    }

    public static ConnectableIndexConnection of(final IndexConnection theConnection, final Iterable<Namespace> theNamespaces) {
        // The closed flag belongs to this wrapper alone; most methods check it, but isOpen and
        // getNamespaces do not.
        return new ConnectableIndexConnection() {
            private boolean closed = false;

            public long size() throws DrasatorException {
                Preconditions.checkState(!closed);

                return Indexes.size(theConnection);
            }

            public <T> Optional<T> as(Class<T> theType) {
                Preconditions.checkState(!closed);

                // Branch order matters: a type assignable from IndexConnection wins first, so
                // as(Object.class) returns the wrapped index connection rather than this wrapper.
                // Asking for ConnectableIndexConnection falls through to the third branch.
                if (IndexConnection.class.isAssignableFrom(theType)) {
                    // The caller gets the connection wrapped in UncloseableIndexConnection, not
                    // the raw connection itself.
                    return Optional.of((T) new UncloseableIndexConnection(theConnection));
                }
                else if (IndexReader.class.isAssignableFrom(theType)) {
                    return Optional.of((T) theConnection.getReader());
                }
                else if (theType.isInstance(this)) {
                    return Optional.of((T) this);
                }

                return Optional.absent();
            }

            public boolean isOpen() {
                // Reports the underlying connection's state, ignoring this wrapper's closed flag.
                return theConnection.isOpen();
            }

            public void close() {
                // The connection is closed quietly first, then the flag is set, so later guarded
                // calls fail their state check.
                IndexUtils.closeQuietly(theConnection);
                this.closed = true;
            }

            public boolean supportsCaching() {
                Preconditions.checkState(!closed);

                return true;
            }

            public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
                Preconditions.checkState(!closed);

                // Only the argument is validated; no optimization steps are added to the pipeline.
                Preconditions.checkNotNull(theOptimizationPipeline);
            }

            public Options getConnectionProperties() {
                Preconditions.checkState(!closed);

                return Options.empty();
            }

            public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
                Preconditions.checkState(!closed);

                // Only the argument is validated; the wrapper does not enlist in the transaction.
                Preconditions.checkNotNull(theTransaction);
            }

            public RecoveryContext createRecoveryContext() {
                // Recovery is not supported for these wrappers.
                throw new UnsupportedOperationException();
            }

            @Override
            public Iterable<Namespace> getNamespaces() {
                // The namespaces are returned exactly as passed to of.
                return theNamespaces;
            }
        };
    }
}
