/*
 * Builds and caches the schema reasoning state for a database and answers explanation and
 * consistency requests with the Blackout query rewriter. Connections get the state through
 * getState. It reuses the cached BlackoutReasonerState unless markDirty has flagged a schema
 * change; otherwise computeState rebuilds it under the write lock. For DL the extracted TBox is
 * kept whole and checked with a tableau ABox; otherwise it is filtered to the configured OWL
 * profile, then classified and clausified in parallel. setState publishes the result and refreshes
 * the equality index. Explanations rewrite query clauses into unions of conjunctive queries,
 * evaluate them, turn each solution into a proof and can attach the named graphs holding asserted
 * statements.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClausificationResult;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.blackout.OWLProfile;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.RewriterOptions;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.Timer;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.disk.rocks.RocksIndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnectionImpl;
import com.selrobex.drasator.reasoning.MutableProof;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.ProofWriter;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerExplainerOptions;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.ReasoningLimit;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.reasoning.equality.EqualityIndex;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.selrobex.drasator.reasoning.equality.RocksEqualityIndex;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Provider;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.RDF;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A reasoner which uses the Blackout rewriting engine to make inferences.</p>
 *
 */
public final class BlackoutReasoner implements Reasoner {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutReasoner.class);

	/**
	 * Current reasoning state. It is replaced by setState and cleared by close; while it is null,
	 * canReuseState fails and the next getState recomputes it.
	 */
	private final AtomicReference<BlackoutReasonerState> mState;

	/**
	 * If there has been a change to the TBox since the last reasoner configuration.
	 */
	private volatile boolean mDirty = true;

	/**
	 * Incremented by every markDirty. getState snapshots it before computing, because setState
	 * clears mDirty and would otherwise hide a change that arrived during the computation.
	 */
	private final AtomicLong mDirtyCount = new AtomicLong();

	/**
	 * All open {@link ReasonerConnection}s which must be closed when the reasoner is closed.
	 */
	private final Map<BlackoutConnection, BlackoutConnection> mOpenConnections = new MapMaker().weakKeys().makeMap();
	/**
	 * Lock for the state of the reasoner, there is a read lock for reading the state and a write lock for updating the state.
	 */
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	/**
	 * The Drasator configuration needed for getting the database state and accessing the state of the reasoner.
	 */
	private final Supplier<Metadata> mDbOptions;

	/**
	 * Equality index, null when equality reasoning is OFF or the index could not be opened.
	 * setState may replace it with an updated instance and release the old one.
	 */
	private EqualityIndex mEqualityIndex;

	/**
	 * Never null, because the constructor substitutes UNLIMITED; computeState compares its schema
	 * size limit with the TBox axiom count.
	 */
	private final ReasoningLimit mLimit;

	private final String mSchema;
    /**
     * Graphs from which the TBox is extracted. They are resolved once in the constructor from the
     * metadata available then, and never recomputed.
     */
    private final Collection<IRI> mSchemaGraphs;
	/**
	 * Registers the cancellation points that wrap reasoning pre-processing and explanation.
	 */
	private final CancellationManager mCancellationManager;

	/**
	 * Create and configure a new reasoner.
	 *
	 * @param theDir the directory of the equality index
	 * @param theOptions the configuration for the reasoner
	 */
	public BlackoutReasoner(File theDir, Supplier<Metadata> theOptions, ReasoningLimit theLimit, String theSchema,
							MetricRegistry theMetricRegistry,
							NativeStorageKernel theNativeStorageKernel,
							Provider<TransactionOracle> theTxnOracleProvider,
							RocksIndexReader theRocksIndexReader,
							CancellationManager theCancellationManager,
							IndexLimit theIndexLimit) {
		// Delegates with a null state, so the reasoner starts dirty and computes its state when
		// the first connection opens.
		this(theOptions, createEqualityIndex(theDir, theOptions, theMetricRegistry, theNativeStorageKernel, theTxnOracleProvider, theRocksIndexReader, theIndexLimit), null, theLimit, theSchema, theCancellationManager);
	}

	/**
	 * Lets an equality index update and sameAs connections share an existing index and state. A
	 * non-null state marks the reasoner clean, so it is reused until markDirty is called.
	 */
	public BlackoutReasoner(final Supplier<Metadata> theOptions, final EqualityIndex theEqualityIndex, final BlackoutReasonerState theState, final ReasoningLimit theLimit, final String theSchema, CancellationManager theCancellationManager) {
		mDbOptions = theOptions;
		mEqualityIndex = theEqualityIndex;
		mLimit = theLimit == null ? ReasoningLimit.UNLIMITED : theLimit;
		mDirty = theState == null;
		mState = new AtomicReference<>(theState);

		mSchema = theSchema;
        // Calls the metadata supplier during construction, so the supplier must already be usable
        // here.
        mSchemaGraphs = BlackoutReasonerUtils.getSchemaGraphs(mDbOptions.get(), mSchema);
		mCancellationManager = theCancellationManager;
	}

	@Override
	public String getSchemaName() {
		return mSchema;
	}

    @Override
    public Collection<IRI> getSchemaGraphs() {
        return mSchemaGraphs;
    }

	/**
	 * Returns null instead of failing construction, both when equality reasoning is OFF and when
	 * opening the index throws; callers test hasEqualityIndex or get an
	 * UnsupportedOperationException from openEqualityIndexConnection.
	 */
	private static EqualityIndex createEqualityIndex(File theDir, Supplier<Metadata> theOptions,
													 MetricRegistry theMetricRegistry,
													 NativeStorageKernel theNativeStorageKernel,
													 Provider<TransactionOracle> theTxnOracleProvider,
													 RocksIndexReader theRocksIndexReader,
													 IndexLimit theIndexLimit) {
		EqualityIndex aEqIndex = null;
		try {
			Metadata aMetadata = theOptions.get();
			boolean aEqEnabled = aMetadata.get(ReasoningOptions.EQUALITY_REASONING) != EqualityReasoningLevel.OFF;
			if (aEqEnabled) {
				// The acquired index is released by setState once an updated index replaces it.
				aEqIndex = new RocksEqualityIndex(theDir, theOptions).acquire();
			}
		}
		catch (Exception aEx) {
			LOGGER.error("Error reading equality index, equality reasoning will not be available", aEx);
		}
		return aEqIndex;
	}

	@Override
	public void close() {
		// Closes every tracked connection before dropping the state. The map holds its keys
		// weakly, so connections already garbage collected are no longer in it.
		mOpenConnections.values().forEach(BlackoutConnection::close);
		mOpenConnections.clear();
		// With the state cleared, the next openConnection recomputes it.
		mState.set(null);
	}

	@Override
	public ReasonerConnection openConnection(IndexConnection theConn) throws ReasoningException {
		// get the (possibly just created) state
		@SuppressWarnings("unchecked")
		Iterable<Namespace> aNamespaces = getOptions().get(DatabaseOptions.NAMESPACES);

		// Passes false for consistency, so a cached state whose consistency is still unknown is
		// reused without a check.
		BlackoutConnection aConn = new BlackoutConnection(this, theConn, getState(theConn, false), aNamespaces);

		// The map serves as a set of connections; its keys are weak, so an unclosed connection
		// does not keep itself alive.
		mOpenConnections.put(aConn, aConn);

		return aConn;
	}

	/**
	 * Called when a connection closes; removing it here stops the reasoner's close from closing it
	 * a second time.
	 */
	void close(BlackoutConnection theConn) {
		try {
			mLock.readLock().lock();
			mOpenConnections.remove(theConn);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean isConsistent() {
		try {
			mLock.readLock().lock();
			// Reports the consistency stored with the current state. Nothing is checked here, so
			// the result reflects the last computeState call and may be unknown.
			return mState.get().getConsistency().asBoolean();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	public ConsistencyResult getConsistency() {
		try {
			mLock.readLock().lock();
			return mState.get().getConsistency();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public void markDirty() {
		// Counted before the flag is set, so a state being computed meanwhile sees the change.
		mDirtyCount.incrementAndGet();
		mDirty = true;
	}

	void setState(final BlackoutReasonerState theState, final IndexConnection theConnection) {
		try {
			mLock.writeLock().lock();
			// The equality index is rebuilt only when the schema has changed or its options differ
			// from the current metadata. The callback gives the update a reasoner built around the
			// new index and the new state.
			if (mEqualityIndex != null && (mDirty || mEqualityIndex.isOptionsUpdated(mDbOptions.get()))) {
				try {
					EqualityIndex aOldEqIndex = mEqualityIndex;
					mEqualityIndex = aOldEqIndex.update(theConnection, (theEqIndex) -> new BlackoutReasoner(mDbOptions, theEqIndex, theState, mLimit, "default", mCancellationManager));
					// The old index is released only after a successful update. If the update
					// throws, the old index stays in use and the new state is still published.
					aOldEqIndex.release();
				} catch (Exception aEx) {
					LOGGER.warn("Cannot update equality index", aEx);
				}
			}
			// Publishing the state and clearing the dirty flag happen together under the write
			// lock; getState may set the flag again afterwards.
			mState.set(theState);
			mDirty = false;
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	/**
	 * Reuse needs a clean reasoner, an existing state and, when consistency is requested, a state
	 * whose consistency was actually computed. For example, a state built for openConnection with
	 * automatic checking off has unknown consistency, so a later consistency request recomputes.
	 */
	private boolean canReuseState(boolean theConsistency) {
		return !mDirty && mState.get() != null && (!theConsistency || mState.get().getConsistency().isKnown());
	}

	private BlackoutReasonerState getState(final IndexConnection theConn, boolean theConsistency) throws ReasoningException {
		// The first check is made without a lock for the common fast path. It is repeated after
		// taking the write lock, because another thread may have computed the state in the
		// meantime.
		if (!canReuseState(theConsistency)) {
			mLock.writeLock().lock();
			try {
				if (!canReuseState(theConsistency)) {
					// Snapshot taken before computing, compared after setState has cleared the
					// flag.
					final long aDirtyCount = mDirtyCount.get();
					final BlackoutReasonerState aState = computeState(theConn, theConsistency);
					setState(aState, theConn);
					// A change marked while the state was being computed keeps the reasoner dirty.
					if (mDirtyCount.get() != aDirtyCount) {
						// For example, the count is 4 when computation starts and a concurrent
						// markDirty makes it 5. setState has just cleared the flag, so it is
						// restored and the next getState recomputes.
						mDirty = true;
					}
					// Returns the state just computed rather than re-reading the shared reference.
					return aState;
				}
			}
			finally {
				mLock.writeLock().unlock();
			}
		}

		try {
			mLock.readLock().lock();
			// The read lock keeps the state from being swapped by setState while it is read.
			return mState.get();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@SuppressWarnings("rawtypes")
	BlackoutReasonerState computeState(IndexConnection theConnection, boolean theConsistency) throws ReasoningException {
		LOGGER.debug("Performing Blackout Reasoning");

		final Timer t = new Timer();
		t.start();

		final ExecutorService aExecutor = DrasatorExecutor.get();

		final Metadata aDbOptions = mDbOptions.get();

		// consistency is always computed when automatic consistency checking is enabled
		theConsistency |= aDbOptions.is(ReasoningOptions.CONSISTENCY_AUTOMATIC);

		final ReasoningType aReasoningType = aDbOptions.get(ReasoningOptions.REASONING_TYPE);

		// Without schema reasoning, the state has an empty KB and clausification, no empty-term
		// checker, no non-individuals and an empty vocabulary. It is reported consistent without
		// any check.
		if (!aReasoningType.isSchemaReasoning()) {
			TableauKB aKb = TableauKnowledgeBaseFactory.getInstance().create();
			ClausificationResult aEmptyClausification = ClausificationResult.builder(aKb).build();

			return new BlackoutReasonerState(Consistency.consistent(),
											aKb,
											null,
											aEmptyClausification,
											null,
											CarrotUtil.EMPTY_LONG_SET,
											HashBiMap.create(),
                                            mSchemaGraphs);
		}

		// The cancellation point is registered under the index name and closed by
		// try-with-resources.
		try (CancellationPoint cancellationPoint = mCancellationManager.registerCancellationPoint("Reasoning pre-processing", theConnection.getIndex().getName())) {
			// The caller getState holds the write lock. ReentrantReadWriteLock lets that same
			// thread also take the read lock, so this does not deadlock.
			mLock.readLock().lock();
			// Returns whether this call opened the transaction. Only such a transaction is ended
			// in the finally block, and it ends with a rollback because reasoning only reads.
			boolean txStarted = IndexUtils.beginOrThrow(theConnection, (aEx) -> aEx);
			try (IndexReader aReader = theConnection.getReader()) {
				// Maps the reader's IDs for built-in terms to IRIs; TBox extraction and
				// non-individual computation both use it.
				BiMap<Long, IRI> aBuiltinVocabulary = BlackoutReasonerUtils.computeVocabulary(aReader.getMappings());

				// Extract the schema
				t.restart();
				TableauKB aKb = BlackoutReasonerUtils.extractTBox(aReader, aDbOptions, mSchemaGraphs, aBuiltinVocabulary);
				LOGGER.debug("Extracted {} schema axioms with expressivity {} in {}", aKb.getAxioms().size(), aKb.getExpressivity(), DurationFormat.LONG.format(t.getElapsed()));

				boolean eagerClassify = mDbOptions.get().is(ReasoningOptions.EAGER_CLASSIFY);
				// ClassificationTask classifies only when this option is set; otherwise the KB is
				// returned unclassified.
				aKb.getOptions().set(PelletReasoningOptions.EAGER_CLASSIFY, eagerClassify);

				// Only TBox axioms count toward the limit. With a limit of 1000, a TBox of 1001
				// axioms throws the license exception, which the outer catch logs and rethrows.
				if (mLimit.getSchemaSizeLimit() < aKb.getTBox().getAxioms().size()) {
					throw new DrasatorLicenseException("Number of axioms exceeds the limit allowed by the license: " + mLimit.getSchemaSizeLimit());
				}

				// DL keeps the whole KB for the tableau reasoner, with an empty clausification and
				// no Blackout consistency queries.
				final boolean usePellet = aReasoningType == ReasoningType.DL;

				if (usePellet) {
					t.restart();
					ClausificationResult aEmptyClausification = ClausificationResult.builder(aKb).build();
					ConsistencyResult aConsistency = Consistency.unknown();
					KnowledgeBase aABox = null;

					// The ABox is extracted only when consistency is requested, and the
					// consistency result is derived from it.
					if (theConsistency) {
						aABox = BlackoutReasonerUtils.extractABox(aReader, aKb, -2L);
						aConsistency = Consistency.forPellet(aABox);
					}

					LOGGER.debug("Extracted {} instance axioms in {}", aKb.getAxioms().size(), DurationFormat.LONG.format(t.getElapsed()));

					// The DL state has no empty-term checker and no non-individuals.
					return new BlackoutReasonerState(aConsistency, aKb, aABox, aEmptyClausification, null, CarrotUtil.EMPTY_LONG_SET, aBuiltinVocabulary, mSchemaGraphs);
				}

				// only the axioms of the database's reasoning type (the OWL profile of its name; SL takes them all)
				aKb = (TableauKB) BlackoutUtilities.filter(aKb, aReasoningType == ReasoningType.SL ? OWLProfile.ALL : OWLProfile.valueOf(aReasoningType.name()));

				// The previous state is used only to compare axioms, so the classification and
				// clausification work can be skipped.
				BlackoutReasonerState aPrevState = mState.get();

				Future<TableauKB> aClassifyFuture;
				final Future<ClausificationResult> aClausifyFuture;

				// Classify and clausify TBox - reuse if possible
				if (aPrevState != null && aKb.getAxioms().equals(aPrevState.getKb().getAxioms())) {
					// With equal axiom sets, the previous KB and clausification are wrapped as
					// completed futures and neither task runs.
					aKb = (TableauKB) aPrevState.getKb();
					aClassifyFuture = Futures.immediateFuture(aKb);
					aClausifyFuture = Futures.immediateFuture(aPrevState.getClausificationResult());
				} else {
					// Classification and clausification run concurrently on the shared executor;
					// both futures are awaited below, and their failures reach the outer catch.
					aClassifyFuture = aExecutor.submit(new ClassificationTask(aKb));
					aClausifyFuture = aExecutor.submit(new ClausificationTask(aKb));
				}

				t.restart();
				// The checker scans the reader only when precomputing non-empty terms is enabled;
				// otherwise a dummy checker is used.
				EmptyTermChecker aOracle = aDbOptions.is(ReasoningOptions.PRECOMPUTE_NON_EMPTY_TERMS) ? new DrasatorEmptyPredicateChecker(aReader, cancellationPoint) : EmptyTermChecker.dummy();

				if (LOGGER.isDebugEnabled() && !aOracle.isTrivial()) {
					LOGGER.debug("Created empty term checker in {}: {}", DurationFormat.LONG.format(t.getElapsed()), aOracle);
				}

				t.restart();
				// Computed against the profile-filtered KB.
				LongSet aNonIndividuals = BlackoutReasonerUtils.computeNonIndividuals(aKb, aReader, aDbOptions, aBuiltinVocabulary);
				LOGGER.debug("Computed {} non-individuals in {}", aNonIndividuals.size(), DurationFormat.LONG.format(t.getElapsed()));

				t.restart();
				// Waits for clausification, then runs its consistency queries through Blackout
				// over the local context graphs; without a request, consistency stays unknown.
				ConsistencyResult aConsistencyResult = !theConsistency
														? Consistency.unknown()
														: checkConsistency(theConnection, aClausifyFuture.get().getConsistencyQueries(), ContextSets.LOCAL, new Blackout(aClausifyFuture.get(), aOracle));

				LOGGER.debug("Checked consistency in {}", DurationFormat.LONG.format(t.getElapsed()));

				// Blocks until classification ends. If classification failed, the task returned an
				// RDFS-filtered KB, and that KB is what this state holds.
				BlackoutReasonerState aState = new BlackoutReasonerState(aConsistencyResult, aClassifyFuture.get(), null, aClausifyFuture.get(), aOracle, aNonIndividuals, aBuiltinVocabulary, mSchemaGraphs);

				t.stop();

				LOGGER.debug("TBox Reasoning: {}", DurationFormat.LONG.format(t.getTotal()));

				return aState;
			} finally {
				if (txStarted) {
					// Ends only a transaction opened by this method.
					IndexUtils.rollbackAndRethrow(theConnection);
				}
			}
		}
		catch (Exception aEx) {
			LOGGER.error("Cannot initialize reasoner", aEx);
			// ReasoningException and unchecked exceptions are rethrown unchanged; any other
			// exception is wrapped in a ReasoningException.
			Throwables.propagateIfPossible(aEx, ReasoningException.class);
			throw new ReasoningException(aEx);
		}
		finally {
			// Releases the read lock taken at the start of the try block.
			mLock.readLock().unlock();
		}
	}

	ConsistencyResult checkConsistency(IndexConnection theConn, Collection<Clause> theConsistencyQueries, Collection<IRI> theActiveGraphs, Blackout aBlackout) {
		LOGGER.debug("Blackout consistency check");

		// A count limit of 1 stops the search at the first proof. No proof means consistent;
		// otherwise that proof is kept as the witness of inconsistency.
		Options aOptions = Options.create().set(ReasonerExplainerOptions.COUNT_LIMIT, 1).set(ReasonerExplainerOptions.ACTIVE_GRAPHS, theActiveGraphs);

		List<Proof> aProofs = explain(theConsistencyQueries, theConn, aOptions, aBlackout, true);

		return aProofs.isEmpty() ? Consistency.consistent() : Consistency.forProof(aProofs.get(0));
	}

	List<Proof> explainInference(final Clause theInference, IndexConnection theConn, final Options theOptions, Blackout aBlackout) {
		// Not an inconsistency search, so the proofs carry no constraint axiom.
		return explain(ImmutableList.of(theInference), theConn, theOptions, aBlackout, false);
	}

	List<Proof> explainInconsistency(IndexConnection theConn, final Options theOptions, Blackout aBlackout) throws ReasoningException {
		// DL has no consistency queries: its inconsistency is explained by Pellet, as it was checked
		if (mDbOptions.get().get(ReasoningOptions.REASONING_TYPE) == ReasoningType.DL) {
			// Computes a full state with consistency forced and uses only its result; this state
			// is not published.
			final ConsistencyResult aConsistency = computeState(theConn, true).getConsistency();
			return aConsistency.isConsistent() ? ImmutableList.of() : ImmutableList.of(aConsistency.explain());
		}
		// Runs the consistency queries of the current state's clausification.
		return explain(mState.get().getClausificationResult().getConsistencyQueries(), theConn, theOptions, aBlackout, true);
	}

	/**
	 * Rewrites each query clause and evaluates every rewritten clause, turning each solution into
	 * a proof until the count or time limit is reached. It joins a transaction that is already
	 * open, or opens and commits its own.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private List<Proof> explain(final Collection<Clause> aQueryClauses,
								IndexConnection theConn,
								final Options theOptions,
								Blackout aBlackout,
								boolean theInconsistency) {
		final Collection<IRI> aGraphs = theOptions.get(ReasonerExplainerOptions.ACTIVE_GRAPHS);
		final Set<IRI> aActiveGraphs;
		// Avoids copying when the active graphs are already a Set.
		if (aGraphs instanceof Set<?>) {
			aActiveGraphs = (Set<IRI>) aGraphs;
		} else {
			aActiveGraphs = Sets.newHashSet(aGraphs);
		}

		final int aCountLimit = theOptions.get(ReasonerExplainerOptions.COUNT_LIMIT);
		// checkConsistency sets only the count limit, so its time limit is whatever the options
		// yield by default.
		final long aTimeLimit = theOptions.get(ReasonerExplainerOptions.TIME_LIMIT_MS);
		List<MutableProof> aProofs = Lists.newArrayList();

		// Only a transaction opened here is committed or rolled back here.
		final boolean startTx = !theConn.isInTransaction();

		try (CancellationPoint explainCancellation = mCancellationManager.registerCancellationPoint("Explaining inferences", theConn.getIndex().getName())) {
			if (startTx) {
				theConn.begin();
			}

			// One stopwatch covers all query clauses, not each clause separately.
			Stopwatch aWatch = Stopwatch.createStarted();
			queries:
			for (Clause queryClause : aQueryClauses) {
				LOGGER.debug("Query clause: {}", queryClause);

				Axiom aConstraint = null;
				// Inconsistency proofs get a constraint: the generic INCONSISTENCY axiom, or the
				// converted original axiom when the clause came from one.
				if (theInconsistency) {
					aConstraint = DrasatorExplainer.INCONSISTENCY;
					if (queryClause instanceof ObjectClause) {
						Object aObj = ((ObjectClause) queryClause).original();
						if (aObj instanceof com.clarkparsia.pellet.api.term.axiom.Axiom) {
							aConstraint = ReasoningUtils.convertToExpression((com.clarkparsia.pellet.api.term.axiom.Axiom) aObj);
						}
					}
				}

				// The rewriting yields a UCQ to evaluate plus additional clauses, which are used
				// both for evaluation and for building proofs.
				RewritingResult rewriting = aBlackout.rewrite(queryClause,
															  Options.of(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION, false),
															  explainCancellation);

				Set<Clause> additionalClauses = Sets.newHashSet(rewriting.getAdditionalClauses());
				Set<Clause> ucq = rewriting.getUCQ();

				LOGGER.debug("Query rewritings: {}", additionalClauses);

				for (Clause clause : ucq) {
					// The time limit is checked only before each rewritten clause starts, so a
					// clause already being evaluated always runs to completion.
					if (aWatch.elapsed(TimeUnit.MILLISECONDS) >= aTimeLimit) {
						LOGGER.debug("Explanation time limit reached: {}", aTimeLimit);
						break queries;
					}

					LOGGER.debug("Query rewriting: {}", clause);

					// Every rewritten clause gets a fresh connection, which also goes into its
					// proofs.
					ConnectableConnection sameAsConn = createSameAsConnection(theConn);

					try (SolutionIterator<?> results = BlackoutEvalUtils.executeQueryClause(clause, aActiveGraphs, sameAsConn, additionalClauses)) {
						for (Solution aBindingSet; results.hasNext(); ) {
							aBindingSet = results.next();

							LOGGER.debug("Binding: {}", aBindingSet);

							MutableProof p = ProofGenerator.generateProof(clause,
																		  aBindingSet,
																		  aConstraint,
																		  additionalClauses,
																		  sameAsConn,
																		  aActiveGraphs);
							aProofs.add(p);

							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Proof {}: {}", aProofs.size(), ProofWriter.toString(p));
							}

							// This break leaves only the solution loop; the same test after the
							// iterator closes leaves all clauses. With a count limit of 1, the
							// first solution ends both loops.
							if (aProofs.size() >= aCountLimit) {
								LOGGER.debug("Explanation count limit reached: {}", aCountLimit);
								break;
							}
						}
					}

					if (aProofs.size() >= aCountLimit) {
						break queries;
					}
				}
			}

			if (theOptions.is(ReasonerExplainerOptions.MERGE_EXPLANATIONS)) {
				// Merging happens after collection, so the merged list can be shorter than the
				// count limit.
				aProofs = Proofs.merge(aProofs);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Merged proofs:");
					int i = 0;
					for (Proof aProof : aProofs) {
						LOGGER.debug("Proof {}: {}", ++i, ProofWriter.toString(aProof));
					}
				}
			}

			if (theOptions.is(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS)) {
				// Named graphs are looked up with SPARQL queries over the same connection, inside
				// the same transaction.
				QueryFactory aQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(theConn, BlackoutReasonerUtils.getNamespaces(mDbOptions.get())));
				TurtleValueWriter aWriter = new TurtleValueWriter(ImmutableList.of());

				for (MutableProof aProof : aProofs) {
					computeNamedGraphs(aProof, aQueryFactory, aWriter);
				}
			}

			if (startTx) {
				theConn.commit();
			}
		}
		catch (Exception aEx) {
			// Errors are logged, not thrown, so callers get whatever proofs were collected before
			// the failure; an inconsistency search that found none rethrows, as no proof reads as consistent.
			LOGGER.warn("Error computing proofs for explanations", aEx);
			// Rolls back only a transaction this call opened and that is still open.
			if (startTx && theConn.isInTransaction()) {
				IndexUtils.rollbackAndRethrow(theConn);
			}
			if (theInconsistency && aProofs.isEmpty()) {
				throw Throwables.propagate(aEx);
			}
		}

		// The raw cast exposes the same list as List<Proof> without copying.
		return (List<Proof>) (List) aProofs;
	}

	/**
	 * Without an equality index, queries use a plain index connection. Otherwise they go through a
	 * second reasoner with the SAMEAS reasoning type that shares this index, limit and schema.
	 */
	private ConnectableConnection createSameAsConnection(IndexConnection theConn) {
		if (!hasEqualityIndex()) {
			return ConnectableIndex.of(theConn);
		}

		// Copies the metadata so switching the reasoning type leaves this reasoner's options
		// untouched.
		Metadata options = getOptions().copy().set(ReasoningOptions.REASONING_TYPE, ReasoningType.SAMEAS);

		// Receives the current state, so when one exists the sameAs reasoner starts clean and does
		// not recompute.
		BlackoutReasoner sameAsReasoner = new BlackoutReasoner(() -> options, mEqualityIndex, mState.get(), mLimit, mSchema, mCancellationManager);
		return new ConnectableReasonerConnectionImpl(theConn.getIndex().getName(),
													 getSchemaName(),
													 (schema) -> new BlackoutConnection(sameAsReasoner, theConn, mState.get(), (Iterable<Namespace>) options.get(DatabaseOptions.NAMESPACES)),
													 theConn);
	}

	/**
	 * Walks the proof tree through children and alternates. Only asserted proofs with at least one
	 * statement are queried. An exception skips the rest of that proof and its subtree, while
	 * sibling subtrees are still visited.
	 */
	private static void computeNamedGraphs(MutableProof theProof, QueryFactory theQueryFactory, TurtleValueWriter theWriter) {
		try {
			if (theProof.getType() == ProofType.ASSERTED && theProof.getExpression().iterator().hasNext()) {
				String aQueryStr = computeNamedGraphQuery(theProof.getExpression(), theWriter);
				try (SelectQueryResult aResults = theQueryFactory.select(aQueryStr, "tag:drasator:api:").execute()) {
					while (aResults.hasNext()) {
						// Each solution binds ?g to a graph that holds every pattern of the query.
						Value aGraph = aResults.next().value("g").orElse(null);
						theProof.addNamedGraph((IRI) aGraph);
					}
				}
			}

			for (MutableProof aChild : theProof.getMutableChildren()) {
				computeNamedGraphs(aChild, theQueryFactory, theWriter);
			}

			if (theProof.hasAlternate()) {
				computeNamedGraphs(theProof.getAlternate(), theQueryFactory, theWriter);
			}
		}
		catch (Exception aEx) {
			LOGGER.warn("Cannot compute named graphs for explanation", aEx);
		}
	}

	Metadata getOptions() {
		return mDbOptions.get();
	}

	private static String computeNamedGraphQuery(Iterable<Statement> theStmts, TurtleValueWriter theWriter) {
		List<Statement> filtered = Lists.newArrayList();
		Set<Value> notFiltered = Sets.newHashSet();

		// Maps each list node to the members gathered so far; nodes of the same list share one
		// List instance.
		Map<Value, List<Value>> lists = Maps.newHashMap();

		for (Statement stmt : theStmts) {
			if (stmt.predicate().equals(RDF.REST)) {
				List<Value> olist = lists.get(stmt.object());

				// A rest link to nil only makes sure the node has an entry.
				if (stmt.object().equals(RDF.NIL)) {

					List<Value> slist = lists.get(stmt.subject());
					if (slist == null) {
						lists.put(stmt.subject(), Lists.newArrayList());
					}
				}
				else {
					List<Value> slist = lists.get(stmt.subject());

					// When both nodes already have lists, the object's members are appended to
					// the subject's list, and every node of the object's list is pointed at it so
					// all nodes share one list.
					if (olist != null) {
						if (slist != null) {
							slist.addAll(olist);
							for (Map.Entry<Value, List<Value>> aEntry : lists.entrySet()) {
								if (aEntry.getValue() == olist) {
									aEntry.setValue(slist);
								}
							}
						}
						else {
							lists.put(stmt.subject(), olist);
						}
					}
					else if (slist != null) {
						// The subject's list already exists, so the object node joins it; later
						// first statements on that node add to the same list.
						lists.put(stmt.object(), slist);
					}
					else {
						// Neither node is known yet, so both share a new empty list.
						olist = Lists.newArrayList();
						lists.put(stmt.subject(), olist);
						lists.put(stmt.object(), olist);
					}
				}
			}
			else if (stmt.predicate().equals(RDF.FIRST)) {
				List<Value> list = lists.get(stmt.subject());
				if (list == null) {
					list = Lists.newArrayList();
					lists.put(stmt.subject(), list);
				}

				list.add(stmt.object());
			}
			else {
				// Every other statement becomes a triple pattern. Its subject and object are
				// recorded, and only list nodes referenced by such patterns are emitted.
				notFiltered.add(stmt.subject());
				notFiltered.add(stmt.object());

				filtered.add(stmt);
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("PREFIX rdf: <").append("http://www.w3.org/1999/02/22-rdf-syntax-ns#").append(">\n");
		sb.append("SELECT DISTINCT ?g WHERE {\n");
		sb.append("GRAPH ?g {\n");

		for (Statement aStmt : filtered) {
			sb.append(theWriter.write(aStmt.subject())).append(" ");
			sb.append(theWriter.write(aStmt.predicate())).append(" ");
			sb.append(theWriter.write(aStmt.object())).append(".\n");
		}

		for (Map.Entry<Value, List<Value>> e : lists.entrySet()) {
			Value head = e.getKey();
			List<Value> list = e.getValue();

			// Skips lists not reached from a pattern, such as interior nodes that share a head's
			// list, and lists that are empty.
			if (!notFiltered.contains(head) || list.isEmpty())
				continue;

			sb.append(theWriter.write(e.getKey())).append(" rdf:rest*/rdf:first ");
			boolean first = true;
			for (Value val : e.getValue()) {
				if (first)
					first = false;
				else
					sb.append(" , ");
				sb.append(theWriter.write(val));
			}

			sb.append(" .\n");
		}

		sb.append("}\n");
		sb.append("}");

		return sb.toString();
	}

	public EqualityIndexConnection openEqualityIndexConnection() {
		if (mEqualityIndex == null) {
			// Thrown when the equality index was never created because equality reasoning is OFF,
			// or when creating it failed.
			throw new UnsupportedOperationException("sameAs reasoning is not enabled");
		}

		return mEqualityIndex.openConnection();
	}

	public boolean hasEqualityIndex() {
		return mEqualityIndex != null;
	}

	@Override
	public KnowledgeBase getSchema() {
		// Reads the state without taking the lock.
		return mState.get().getKb();
	}

	/**
	 * Static task that clausifies a KB; the clausification itself also receives the shared
	 * executor.
	 */
	private static class ClausificationTask implements Callable<ClausificationResult> {
		private final KnowledgeBase mKB;

		private ClausificationTask(final KnowledgeBase theKB) {
			mKB = theKB;
		}

		@Override
		public ClausificationResult call() throws Exception {
			long t = System.currentTimeMillis();
			final ClausificationResult aClausificationResult = BlackoutUtilities.clausify(mKB, DrasatorExecutor.get());
			LOGGER.debug("Computed {} clauses in {}", aClausificationResult.size(), DurationFormat.LONG.format(System.currentTimeMillis() - t));

			return aClausificationResult;
		}
	}

	/**
	 * Inner class so it can read the current schema reasoning timeout when it runs. The same
	 * timeout applies to consistency, classification and realization. Any exception falls back to
	 * the KB filtered to RDFS, so classification failure never fails computeState.
	 */
	private class ClassificationTask implements Callable<TableauKB> {
		private final TableauKB aKb;

		private ClassificationTask(final TableauKB theKB) {
			aKb = theKB;
		}

		@Override
		public TableauKB call() throws Exception {
			long timeoutInMs = mDbOptions.get().get(ReasoningOptions.SCHEMA_REASONING_TIMEOUT).getMillis();
			aKb.getTimer(ReasoningTask.CONSISTENCY).setTimeout(timeoutInMs);
			aKb.getTimer(ReasoningTask.CLASSIFICATION).setTimeout(timeoutInMs);
			aKb.getTimer(ReasoningTask.REALIZATION).setTimeout(timeoutInMs);

			try {
				if (aKb.getOptions().is(PelletReasoningOptions.EAGER_CLASSIFY)) {
					final long t = System.currentTimeMillis();
					aKb.perform(ReasoningTask.CLASSIFICATION);
					LOGGER.debug("Classified {} classes in {}", aKb.getClasses().size(), DurationFormat.LONG.format(System.currentTimeMillis() - t));
				}

				return aKb;
			}
			catch (Exception aClassifyEx) {
				// The timeout message is chosen when the exception message contains "timeout";
				// every other failure is reported as a generic classification error.
				String aCause = aClassifyEx.getMessage() != null && aClassifyEx.getMessage().contains("timeout")
								? String.format("Timeout classifying schema after %s seconds", Durations.readable(timeoutInMs))
								: "Error classifying schema";

				LOGGER.warn(aCause + ", falling back to RDFS reasoning", aClassifyEx);

				return (TableauKB) BlackoutUtilities.filter(aKb, OWLProfile.RDFS);
			}
		}
	}
}
