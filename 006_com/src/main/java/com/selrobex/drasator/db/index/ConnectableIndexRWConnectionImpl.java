package com.selrobex.drasator.db.index;

import static com.selrobex.common.rdf.rio.parser.ParserConfigs.getDefaultParserConfig;
import static com.selrobex.drasator.index.IndexOrders.selectOrder;
import static com.selrobex.tx.api.ResourceTransactions.listenFor;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.Closeable;
import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.GraphStatementIteration;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseConnectionOptions;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.DelegatingMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.impl.DelegatingIndexWriter;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.event.ResourceTransactionCloseEvent;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.ForwardingObject;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of {@link ConnectableIndexRWConnection}, which works with a {@link com.selrobex.drasator.index.IndexConnection
 * Drasator index}. This handles reading from and writing to the index and managing any resources (such as transactions)
 * that interact with the RDF data. In particular, this class ensures that any RDF that is added or removed is also
 * properly mapped via the  {@link MappingDictionary} of the {@link ConnectableIndexRWConnectionImpl#mIndexConn underlying index connection}.
 * </p>
 *
 *
 * @see     #add(com.selrobex.common.rdf.StatementSource)
 * @see     #remove(com.selrobex.common.rdf.StatementSource)
 */
final class ConnectableIndexRWConnectionImpl implements ConnectableIndexRWConnection {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableIndexRWConnectionImpl.class);

    /**
     * Transaction coordinator for this connection.
     */
    private final TransactionManager mTxMgr;

    /**
     * The underlying index connection.
     */
    private final IndexConnection mIndexConn;

    /**
     * Whether or not the connection is closed.
     */
    private boolean mClosed = false;

    /**
     * The name of the database we work with.
     */
    private final String mName;

    /**
     * The namespaces for this connection.
     */
    private final Iterable<Namespace> mNamespaces;

    /**
     * The current active transaction for this connection, which might be <code>null</code> if there is none.
     */
    private IndexResourceTransaction mResTx;

    /**
     * A reusable statement source creator.
     */
    private final StreamStatementSources.StatementSourceCreator mStatementSourceCreator;

    /**
     * The options for the current connection.
     */
    private final Options mOptions;

    /**
     * Create a new {@link ConnectableIndexRWConnectionImpl}.
     *
     * @param theName       the name of the database
     * @param theNamespaces the namespaces for this connection
     * @param theConn       the underlying index connection
     * @param theTxMgr      the transaction manager
     * @param theOptions    the options for the connection
     */
    public ConnectableIndexRWConnectionImpl(final String theName,
                                            final Iterable<Namespace> theNamespaces,
                                            final IndexConnection theConn,
                                            final TransactionManager theTxMgr,
                                            final Options theOptions) {
        mName = theName;
        mNamespaces = theNamespaces;
        // Every reader and writer handed out goes through this wrapper. That is what lets reads
        // follow the transaction state: the committed state outside a transaction, and the
        // writer's view inside one.
        mIndexConn = new ConsistentReadStateIndexConnection(theConn);
        mTxMgr = theTxMgr;
        mOptions = theOptions;

        // One creator serves every transaction on this connection. Its parser settings come from
        // the STRICT_PARSING and PRESERVE_BNODE_IDS connection options, which are fixed at
        // construction.
        mStatementSourceCreator = StreamStatementSources.reusable(DrasatorExecutor.get(), ProtobufRDFFormat.QNP, getDefaultParserConfig("tag:drasator:api:",
                                                                                                                                      theOptions.is(DatabaseConnectionOptions.STRICT_PARSING),
                                                                                                                                      theOptions.is(DatabaseConnectionOptions.PRESERVE_BNODE_IDS)));
    }

    @Override
    public Iterable<Namespace> getNamespaces() {
        return mNamespaces;
    }

    @Override
    public boolean isTransactionActive() {
        // mResTx is cleared by the close listener registered in join, so this turns false as soon
        // as the joined resource transaction closes.
        return mResTx != null;
    }

    @Override
    public <T> Optional<T> as(final Class<T> theType) {
        checkNotNull(theType);

        checkState(!mClosed, "Cannot use a closed connection");

        // A request for any IndexConnection type returns the consistent-read wrapper, never the
        // raw connection given to the constructor. The wrapper is checked first, so it wins even
        // when this object would also match.
        return IndexConnection.class.isAssignableFrom(theType)
               ? Optional.of((T) mIndexConn)
               : theType.isInstance(this)
                 ? Optional.of((T) this)
                 : Optional.absent();
    }

    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public void close() {
        // Closing twice is a no-op. An active transaction is not ended here.
        if (!mClosed) {
            try {
                mIndexConn.close();
            }
            catch (IndexException e) {
                LOGGER.error("There was an error while closing a connection to the index", e);
            }

            // The connection counts as closed even when closing the index fails; that failure is
            // only logged.
            mClosed = true;
        }
    }

    @Override
    public Options getConnectionProperties() {
        checkState(!mClosed, "Cannot use a closed connection");

        return mOptions;
    }

    @Override
    public boolean supportsCaching() {
        checkState(!mClosed, "Cannot use a closed connection");
        
        return true;
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        checkNotNull(theOptimizationPipeline);
        checkState(!mClosed, "Cannot use a closed connection");

    }

    /**
     * Joins lazily. The first change inside a manager transaction joins this connection to it, and
     * later changes reuse the same resource transaction.
     */
    private IndexResourceTransaction transaction() throws DrasatorException, FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        if (mResTx == null) {
            Transaction aTx = mTxMgr.getTransaction();

            if (aTx == null) {
                // Changes are never applied outside a transaction. With no current manager
                // transaction, nothing is written.
                throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
            }

            join(aTx);
        }


        return mResTx;
    }

    @Override
    public void join(final Transaction theTx)
            throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
        // This is a TxStateNotifyingIndexWriter, so its begin() switches the connection's reader
        // to the writer's view.
        IndexWriter aWriter = mIndexConn.getWriter();

        try {
            aWriter.begin();

            mResTx = new IndexResourceTransaction(getId(), aWriter, mStatementSourceCreator);

            // when we're closed, don't hold onto the transaction
            listenFor(mResTx, ResourceTransactionCloseEvent.class, new Function<ResourceTransactionCloseEvent, Void>() {
                @Override
                public Void apply(final ResourceTransactionCloseEvent theEvent) {
                    mResTx = null;

                    return null;
                }
            });

            theTx.join(mResTx);
        }
        catch (IndexException e) {
            // Closing the writer also resets the connection's reader back to a fresh one outside
            // the transaction.
            IndexUtils.closeQuietly(aWriter);

            throw new ResourceTransactionException("Failed to join transaction", e);
        }
    }

    @Override
    public void add(final com.selrobex.common.rdf.StatementSource theSource)
            throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        checkState(!mClosed, "Connection must be open");

        try {
            transaction().add(theSource);
        }
        catch (ResourceTransactionException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void remove(final com.selrobex.common.rdf.StatementSource theSource)
            throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        checkState(!mClosed, "Connection must be open");

        try {
            transaction().remove(theSource);
        }
        catch (ResourceTransactionException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void clearAll() throws DrasatorException, FatalException {
        checkState(!mClosed, "Connection must be open");

        try {
            transaction().clearAll();
        }
        catch (Exception e) {
            // DrasatorException and FatalException pass through unchanged; any other failure is
            // wrapped in a DrasatorException.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            Throwables.propagateIfInstanceOf(e, FatalException.class);

            throw new DrasatorException("There was an error while creating the statement source for the transaction", e);
        }
    }

    @Override
    public void clearContext(final Resource theResource) throws DrasatorException, FatalException {
        checkState(!mClosed, "Connection must be open");

        try {
            transaction().clearContext(theResource);
        }
        catch (Exception e) {
            // DrasatorException and FatalException pass through unchanged; any other failure is
            // wrapped in a DrasatorException.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            Throwables.propagateIfInstanceOf(e, FatalException.class);

            throw new DrasatorException("There was an error while creating the statement source for the transaction", e);
        }
    }

    @Override
    public long size() throws DrasatorException {
        checkState(!mClosed, "Connection must be open");

        return Indexes.size(mIndexConn);
    }

    @Override
    public RecoveryContext createRecoveryContext() {
        // The resource is keyed by getId(). Replay uses ConnectableIndexRecoveryAction and undo
        // uses ConnectableIndexRecoveryUndoAction. Failures during rollback are ignored.
        return DefaultRecoveryContext.builder()
                           .addResource(getId(),
                                        Suppliers.<Transactional>ofInstance(this),
                                        new ConnectableIndexRecoveryAction(),
                                        new ConnectableIndexRecoveryUndoAction(),
                                        RollbackFailurePolicy.Ignore)
                           .build();
    }

    @Override
    public void begin() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        begin(UUID.randomUUID());
    }

    @Override
    public void begin(final UUID theId) throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        // Only one transaction at a time. Call begin while one is joined and this fails before a
        // manager transaction is created.
        checkState(!mClosed, "Connection must be open");
        checkState(mResTx == null, "Cannot belong to a transaction already");

        Transaction aTransaction = mTxMgr.create(theId);

        aTransaction.begin();

        try {
            join(aTransaction);
        }
        catch (ResourceTransactionException e) {
            // If joining fails, the manager transaction just begun is rolled back, so it is not
            // left open without this resource.
            aTransaction.rollback();

            throw new DrasatorException(e);
        }
    }

    @Override
    public void rollback() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        checkState(!mClosed, "Connection must be open");

        // These act on the manager's current transaction, which reaches the index through the
        // joined IndexResourceTransaction.
        mTxMgr.getTransaction().rollback();
    }

    @Override
    public void commit() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException, HeuristicMixedException {
        checkState(!mClosed, "Connection must be open");

        mTxMgr.getTransaction().commit();
    }

    @Override
    public void prepare() throws DrasatorException, IllegalTransactionStateException, FatalException, HeuristicRollbackException, HeuristicMixedException {
        checkState(!mClosed, "Connection must be open");

        mTxMgr.getTransaction().prepare();
    }

    public byte[] getId() {
        // The id is MARKER followed by the UTF-8 bytes of the database name. Connections to the
        // same database therefore share an id, which the recovery context uses to match logged
        // data to this resource.
        return Bytes.concat(MARKER, mName.getBytes(Charsets.UTF_8));
    }

    /**
     * Implementation of {@link ResourceTransaction}, which handles all index-level transactionality. Specifically, this
     * provides a means for controlling the transactionality of a set of additions and removals to the index via the
     * {@link com.selrobex.drasator.index.IndexWriter}. In particular, the transactionality of {@link com.selrobex.drasator.index.IndexWriter}
     * should <b>not</b> be used, or things will behave in an unexpected/undefined manner.
     */
    static class IndexResourceTransaction extends BaseResourceTransaction {
        /**
         * The {@link IndexWriter} to the index
         */
        private final IndexWriter mWriter;

        /**
         * Creator of {@link com.selrobex.common.rdf.StatementSource}
         */
        private final StreamStatementSources.StatementSourceCreator mStatementSourceCreator;

        IndexResourceTransaction(final byte[] theId, final IndexWriter theWriter, final StreamStatementSources.StatementSourceCreator theStatementSourceCreator) {
            super(theId, true);
            mWriter = theWriter;
            mStatementSourceCreator = theStatementSourceCreator;
        }

        @Override
        protected PrepareResult prepare() throws ResourceTransactionException {
            try {
                // Prepare, commit and rollback only forward to the writer. Any index failure
                // becomes a ResourceTransactionException.
                mWriter.prepare();

                return PrepareResult.success();
            }
            catch (IndexException e) {
                throw new ResourceTransactionException("RDF index prepare failed", e);
            }
        }

        @Override
        protected void commit() throws ResourceTransactionException {
            try {
                mWriter.commit();
            }
            catch (IndexException e) {
                throw new ResourceTransactionException("Commit against RDF index failed", e);
            }
        }

        @Override
        protected void rollback() throws ResourceTransactionException {
            try {
                mWriter.rollback();
            }
            catch (IndexException e) {
                throw new ResourceTransactionException("RDF index rollback failed", e);
            }
        }

        @Override
        public void close() {
            try {
                CloseableCloser aCloser = CloseableCloser.create();

                // Every logged change holds a statement source that is cast to Closeable and
                // closed here. A close failure is only logged at debug level.
                for (Change<IndexChange, StatementSource> aChange : unwrapChanges()) {
                    aCloser.register((Closeable) aChange.getChange());
                }

                try {
                    aCloser.close();
                }
                catch (Exception e) {
                    LOGGER.debug("There was an error closing the statement source", e);
                }
            }
            finally {
                // super.close() runs first and fires the close event that clears the owning
                // connection's mResTx. Closing the writer then resets the connection's reader.
                super.close();
                IndexUtils.closeQuietly(mWriter);
            }
        }

        public void add(final com.selrobex.common.rdf.StatementSource theSource) throws DrasatorException {
            // The change is appended to the transaction data before the index is touched, so the
            // entry is recorded even if the index write fails.
            append(TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, theSource)));

            try {
                Indexes.add(mWriter, theSource);
            }
            catch (IndexException e) {
                // The message carries the root cause's text, which is usually more specific than
                // the wrapping exception's.
                String aMsg = Throwables.getRootCause(e).getMessage();
                throw new DrasatorException("An error occurred adding RDF to the index: " + aMsg, e);
            }
        }

        public void remove(final com.selrobex.common.rdf.StatementSource theSource) throws DrasatorException {
            // Same as add: logged first, then applied to the index.
            append(TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Remove, theSource)));

            try {
                Indexes.remove(mWriter, theSource);
            }
            catch (IndexException e) {
                String aMsg = Throwables.getRootCause(e).getMessage();
                throw new DrasatorException("An error occurred removing RDF from the index: " + aMsg, e);
            }
        }

        public void clearContext(final Resource theResource) throws DrasatorException {
            try {
                // The statements of the context are read in SPO order before removal. The logged
                // change then holds what the undo action needs to add them back.
                long aContextId = mWriter.getMappings().getID(theResource);

                Iterator<Statement> aContextStmts = Indexes.statements(mWriter.getMappings(),
                                                                       IteratorBuilder.create(mWriter.getReader(), IndexOrder.SPO)
                                                                               .context(aContextId)
                                                                               .iterator());

                append(TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.ClearContext, mStatementSourceCreator.create(new GraphStatementIteration(aContextStmts), null))));

                // Removal happens after the log entry is appended, so the iterator above is
                // created against the pre-removal state.
                Indexes.removeContext(mWriter, theResource);
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);

                throw new DrasatorException("An error occurred removing a context", e);
            }
        }

        public void clearAll() throws DrasatorException {
            try {
                // All statements are captured before clearing so that the undo action can restore
                // them. selectOrder picks the order to scan from the reader, starting from SPOC.
                Iterator<Statement> aStatements = Indexes.statements(mWriter.getMappings(), IteratorBuilder.create(mWriter.getReader(), selectOrder(mWriter.getReader(), IndexOrder.SPOC)).context(-2L).iterator());

                append(TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.ClearAll, mStatementSourceCreator.create(new GraphStatementIteration(aStatements), null))));

                // The clear runs only after the snapshot source has been appended to the
                // transaction data.
                mWriter.clear();
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);

                throw new DrasatorException("An error occurred clearing the index", e);
            }
        }
    }

    /**
     * Implementation of an index connection that ensures that all readers are consistent with the state of the
     * database. So, for instance, if there is an open transaction the reader will be opened within the transaction.
     */
    private static class ConsistentReadStateIndexConnection extends DelegatingIndexConnection {

        /**
         * The current reader associated with the index connection
         */
        private IndexReader mReader;

        private ConsistentReadStateIndexConnection(IndexConnection theIndexConnection) {
            super(theIndexConnection);
            // Outside a transaction, reads use this reader of the underlying connection.
            // TxStateNotifyingIndexWriter swaps it during a transaction.
            mReader = getConnection().getReader();
        }

        void setReader(final IndexReader theReader) {
            mReader = theReader;
        }

        void resetReader() {
            // Closes whichever reader is current, which is the writer's reader after a
            // transaction. A new reader is opened only if the connection is still open; otherwise
            // the closed reader stays in place.
            IndexUtils.closeQuietly(mReader);

            if (isOpen()) {
                mReader = getConnection().getReader();
            }
        }

        /**
         * <b>NOTE:</b> This must be overridden to ensure that reads occur consistently with the current state of the
         * database. For instance, it would be unexpected to see any results if one is inside a transaction *before* the
         * writer has started but after doing a read (which uses the default index reader) and then modifying/adding
         * statements.
         */
        @Override
        public IndexReader getReader() {
            // A new pass-through reader is returned each time. It looks up the current reader on
            // every call, so a reader obtained before begin() sees the transaction's view once a
            // transaction starts.
            return new PassThroughIndexReader(this);
        }

        @Override
        public IndexWriter getWriter() {
            return new TxStateNotifyingIndexWriter(this, super.getWriter());
        }

        public IndexReader getActualReader() {
            return mReader;
        }
    }

    /**
     * Each call resolves the connection's current reader, so this object stays valid across reader
     * swaps.
     */
    private static class PassThroughIndexReader extends ForwardingObject implements IndexReader {

        /**
         * The wrapped connection, which can change.
         */
        private final ConsistentReadStateIndexConnection mConnection;

        private PassThroughIndexReader(final ConsistentReadStateIndexConnection theConn) {
            super();
            mConnection = theConn;
        }

        @Override
        protected IndexReader delegate() {
            return mConnection.getActualReader();
        }

        @Override
        public BGPIndexCache getBGPIndexCache() {
            return delegate().getBGPIndexCache();
        }

        @Override
        public SelectivityStatistics getStatistics() {
            return delegate().getStatistics();
        }

        @Override
        public long size() {
            return delegate().size();
        }

        @Override
        public PlanCache getPlanCache() {
            return delegate().getPlanCache();
        }

        @Override
        public boolean isOpen() {
            return delegate().isOpen();
        }

        /**
         * A no-op on purpose. The actual reader belongs to the connection and is closed only by
         * resetReader.
         */
        @Override
        public void close() throws IndexException {

        }

        @Override
        public MappingDictionary getMappings() {
            return delegate().getMappings();
        }

        @Override
        public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
            return delegate().getTernaryIndex(theOrder);
        }

        @Override
        public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
            return delegate().getBinaryIndex(theOrder);
        }

        @Override
        public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
            return delegate().getUnaryIndex(theOrder);
        }

        @Override
        public ContextIndex getContextIndex() {
            return delegate().getContextIndex();
        }

        @Override
        public Set<IndexOrder> getOrders() {
            return delegate().getOrders();
        }

    }

    private static class TxStateNotifyingIndexWriter extends DelegatingIndexWriter {

        private final ConsistentReadStateIndexConnection mConnection;

        private TxStateNotifyingIndexWriter(final ConsistentReadStateIndexConnection theParent, final IndexWriter theWriter) {
            super(theWriter);
            mConnection = theParent;
        }

        @Override
        public void close() throws IndexException {
            try {
                super.close();
            }
            finally {
                // The reset runs in finally, so even a failed close, commit or rollback returns
                // reads to the committed state.
                mConnection.resetReader();
            }
        }

        @Override
        public void begin() throws IndexException {
            super.begin();
            // The reader is swapped only after begin succeeds, so a failed begin leaves the
            // previous reader in use.
            mConnection.setReader(super.getReader());
        }

        @Override
        public void commit() throws IndexException {
            try {
                super.commit();
            }
            finally {
                mConnection.resetReader();
            }
        }

        @Override
        public void rollback() throws IndexException {
            try {
                super.rollback();
            }
            finally {
                mConnection.resetReader();
            }
        }
    }

    /**
     * This is a mapping dictionary for use when the connection is joined to a transaction. In particular,
     * all <b>read</b> operations will be handled first by the read-only dictionary used by the {@link com.selrobex.drasator.index.IndexReader reader} and, if one
     * has not been found, will then delegate to the read-write dictionary of the {@link com.selrobex.drasator.index.IndexWriter writer}.
     *
     * In particular, during a transaction what we have is an additional set of mappings that did not exist when we
     * created the dictionary to use for reading. For queries, making use of those additional mappings would be wasteful
     * as they could not possibly be a part of the result set. But for things like validation, we need access to those
     * mappings in order to play back the transaction log to make sure everything is valid.
     *
     * To handle this, we basically provide an overlay to the read-only dictionary held by the connection. For any ids
     * that we read out of the dictionary, we first check the read-only dictionary to see if it has been mapped, and if
     * not then we check the read-write dictionary to see what might have been mapped  in the current transaction.
     *
     * For write operations, we always delegate to the underlying read-write dictionary.
     */
    private static class DelegateReadsMappingDictionary extends DelegatingMappingDictionary implements MappingDictionary {

        private final MappingDictionary mReadOnlyDictionary;

        private DelegateReadsMappingDictionary(MappingDictionary theMappingDictionary, MappingDictionary theRODict) {
            super(theMappingDictionary);
            mReadOnlyDictionary = theRODict;
        }

        @Override
        public long getID(final Value value) {
            final long aId = mReadOnlyDictionary.getID(value);

            // A result other than -3 from the read-only dictionary is used as is. Only -3 falls
            // through to the read-write dictionary.
            return aId != -3
                   ? aId
                   : super.getID(value);
        }

        @Override
        public Value getValue(final long index, final boolean theUseCache) throws NullPointerException {
            final Value aValue = mReadOnlyDictionary.getValue(index);

            // A null from the read-only dictionary falls through to the read-write dictionary.
            return aValue != null
                   ? aValue
                   : super.getValue(index, theUseCache);
        }

        @Override
        public long size() {
            // The two sizes are added without removing values that are mapped in both
            // dictionaries.
            return super.size() + mReadOnlyDictionary.size();
        }

        @Override
        public void close() throws IOException {
            try {
                // The read-only dictionary is closed even if closing the read-write one fails.
                super.close();
            }
            finally {
                mReadOnlyDictionary.close();
            }
        }

        @Override
        public Iterator<Value> iterator() {
            // The read-write entries come first, then the read-only entries.
            return Iterators.concat(super.iterator(), mReadOnlyDictionary.iterator());
        }

        @Override
        public Iterator<ObjectLongCursor<Value>> entries() {
            return Iterators.concat(super.entries(), mReadOnlyDictionary.entries());
        }
    }
}
