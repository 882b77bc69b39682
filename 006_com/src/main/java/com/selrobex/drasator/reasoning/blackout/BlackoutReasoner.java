/*
 * Builds and caches reasoning state over an indexed RDF store for query rewriting. A schema is
 * read from the configured schema graphs and checked against a size limit. Rules are added, and
 * the schema is filtered to an OWL profile, clausified and classified. It is then packed into a
 * state object together with per-context empty-predicate sets, a set of non-individual ids and
 * told disjoint classes, and a rewriting engine is built from that state for each caller. The
 * installed state is shared through an atomic reference guarded by a read-write lock, and it is
 * reused until markDirty flags it stale, after which the next getState call recomputes it.
 * Explanations run each rewriting of a query clause as a query, turn each answer row into a proof,
 * and optionally merge the proofs and attach the named graphs that hold asserted statements.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClausificationResult;
import com.clarkparsia.blackout.DataSourceOracle;
import com.clarkparsia.blackout.OWLProfile;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.RewriterOptions;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.classifier.impl.StructuralClassifier;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.reasoning.MutableProof;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.ProofWriter;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.ReasoningLimit;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.DrasatorExplainerOptions;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.reasoning.equality.DefaultEqualityIndex;
import com.selrobex.drasator.reasoning.equality.EqualityIndex;
import com.selrobex.drasator.reasoning.rule.RuleExtractor;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reasoner for one reasoning type that keeps its computed state and tracks the connections it
 * opened, so they can be told about data changes or closed together.
 */
final class BlackoutReasoner implements Reasoner {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutReasoner.class);
	private static final ValueFactory VF = DrasatorValueFactory.instance();

	/**
	 * Picks the OWL profile used in filtering; for DL it also switches classification and
	 * consistency checking to the unfiltered schema.
	 */
	private final ReasoningType mReasoningType;
	/**
	 * Null until the first computation when the public constructors are used, so methods that
	 * dereference it (isConsistent, getSchema, explainInconsistency) need a state to have been
	 * installed first.
	 */
	private final AtomicReference<BlackoutReasonerState> mState;
	/**
	 * True when the installed state may be stale; markDirty sets it and setState clears it.
	 */
	private boolean mDirty = true;
	/**
	 * Incremented on every markDirty call; getState compares it before and after a computation to
	 * detect changes that arrived in the meantime.
	 */
	private final AtomicLong mDirtyCount = new AtomicLong();
	/**
	 * Used as a set of open connections, with weak keys compared by identity, so a connection no
	 * longer referenced elsewhere can drop out without being closed here.
	 */
	private final Map<BlackoutConnection, BlackoutConnection> mOpenConnections = new MapMaker().weakKeys().makeMap();
	/**
	 * The write lock is taken to open connections and install state, and the read lock around
	 * reads of the state and during computation. The lock is reentrant and lets a write-lock
	 * holder take the read lock, so nested locking from openConnection through getState,
	 * computeState and setState does not block.
	 */
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	/**
	 * Queried on each use, so options such as schema graphs, namespaces and automatic consistency
	 * are read fresh every time.
	 */
	private final Supplier<Metadata> mDbOptions;
	/**
	 * Null when equality reasoning is off for this type or its construction failed.
	 */
	private final EqualityIndex mEqualityIndex;
	/**
	 * Never null after construction, because a null limit becomes UNLIMITED.
	 */
	private final ReasoningLimit mLimit;

	/**
	 * Starts with no state and marked dirty, so the first getState computes the state.
	 */
	public BlackoutReasoner(ReasoningType theReasoningType, Supplier<Metadata> theOptions) {
		this(theReasoningType, theOptions, createEqualityIndex(theReasoningType, theOptions), null, null);
	}

	public BlackoutReasoner(ReasoningType theReasoningType, Supplier<Metadata> theOptions, ReasoningLimit theLimit) {
		this(theReasoningType, theOptions, createEqualityIndex(theReasoningType, theOptions), null, theLimit);
	}

	/**
	 * Also used to wrap an already computed state; a non-null state makes the reasoner start
	 * clean, so that state is used as it is.
	 */
	private BlackoutReasoner(ReasoningType theReasoningType, Supplier<Metadata> theOptions, final EqualityIndex theEqualityIndex, BlackoutReasonerState theState, ReasoningLimit theLimit) {
		mState = new AtomicReference<BlackoutReasonerState>(theState);
		mReasoningType = theReasoningType;
		mDbOptions = theOptions;
		mEqualityIndex = theEqualityIndex;
		mLimit = theLimit == null ? ReasoningLimit.UNLIMITED : theLimit;
		mDirty = theState == null;
	}

	/**
	 * Builds the index only when equality is enabled and its configured reasoning type equals this
	 * reasoner's type. Any failure, including one while reading the metadata, is logged and yields
	 * null, so the reasoner keeps working without equality.
	 */
	private static EqualityIndex createEqualityIndex(ReasoningType theReasoningType, Supplier<Metadata> theOptions) {
		try {
			Metadata aMetadata = theOptions.get();
			boolean aEqEnabled = aMetadata.is(ReasoningOptions.EQUALITY_ENABLED) && aMetadata.get(ReasoningOptions.EQUALITY_REASONING_TYPE) == theReasoningType;
			return aEqEnabled ? new DefaultEqualityIndex(aMetadata) : null;
		}
		catch(Exception e) {
			LOGGER.error("Error reading equality index, equality reasoning will not be available", e);
			return null;
		}
	}


	@Override
	public ReasoningType getReasoningType() {
		// Returns the stored type for the six named cases and NONE for any other value.
		switch (mReasoningType) {

			case QL:
				return ReasoningType.QL;
			case EL:
				return ReasoningType.EL;
			case RL:
				return ReasoningType.RL;
			case RDFS:
				return ReasoningType.RDFS;
			case DL:
				return ReasoningType.DL;
			case SL:
				return ReasoningType.SL;
			default:
				return ReasoningType.NONE;
		}
	}

	@Override
	public void close() {
		// Closes each connection still tracked, then empties the tracking map; no lock is taken
		// here.
		for (BlackoutConnection aConn : mOpenConnections.values()) {
			aConn.close();
		}

		mOpenConnections.clear();
	}

	@Override
	public ReasonerConnection openConnection(IndexConnection theConn) throws ReasoningException {
		try {
			mLock.writeLock().lock();
			BlackoutConnection aConn = new BlackoutConnection(this, theConn, getState(theConn, false));

			mOpenConnections.put(aConn, aConn);

			return aConn;
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	/**
	 * Stops tracking a connection; called for a connection that is being closed.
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
	public Boolean isConsistent() {
		try {
			mLock.readLock().lock();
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
		mDirty = true;
		mDirtyCount.incrementAndGet();
		for (BlackoutConnection aConn : mOpenConnections.values()) {
			aConn.markDirty();
		}
	}

	/**
	 * Installs a new state under the write lock. markDirty runs first so the counter and the
	 * tracked connections see the change, and then the reasoner's own flag is cleared because the
	 * new state is current.
	 */
	void setState(BlackoutReasonerState theState) {
		try {
			mLock.writeLock().lock();
			mState.set(theState);
			markDirty();
			mDirty = false;
		}
		finally {
			mLock.writeLock().unlock();
		}

	}

	/**
	 * Reuses the installed state, with a freshly built engine, when it is clean and, if
	 * consistency is requested, its consistency is known; otherwise it computes and installs a new
	 * state. Example: a clean state with unknown consistency and theConsistency true forces a
	 * recomputation that runs the check.
	 */
	Pair<BlackoutReasonerState, Blackout> getState(IndexConnection theConn, boolean theConsistency) throws ReasoningException {
		if (!mDirty && (!theConsistency || mState.get().getConsistency().isKnown())) {
			IndexReader aReader = theConn.getReader();
			try {
				mLock.readLock().lock();
				// The engine is rebuilt from the state's clausification and oracle; the reader is
				// opened here only so it can be closed afterwards.
				return Pair.<BlackoutReasonerState, Blackout>create(mState.get(), createBlackout(aReader, mState.get()));
			}
			finally {
				mLock.readLock().unlock();
				IndexUtils.closeQuietly(aReader);
			}
		}
		// Example: the counter reads 5 here, and setState raises it to 6, so 6 means nothing else
		// changed; a markDirty during the computation gives 7 and keeps the reasoner dirty.
		long aDirtyCount = mDirtyCount.get();
		Pair<BlackoutReasonerState, Blackout> aState = computeState(theConn, theConsistency);
		setState(aState.first);
		// A change marked while the state was being computed keeps the reasoner dirty.
		if (mDirtyCount.get() != aDirtyCount + 1) {
			mDirty = true;
		}
		return aState;
	}

	/**
	 * Runs the whole schema pipeline under the read lock and returns the new state paired with an
	 * engine built on it, without installing it; any failure leaves as a ReasoningException.
	 */
	Pair<BlackoutReasonerState, Blackout> computeState(IndexConnection theConnection, boolean theConsistency) throws ReasoningException {
		long s = 0, e = 0;
		LOGGER.debug("Performing Blackout Reasoning");
		// The automatic-consistency option forces a check even when the caller did not ask for
		// one.
		theConsistency |= mDbOptions.get().is(DatabaseOptions.CONSISTENCY_AUTOMATIC);
		long alls = System.currentTimeMillis();

		/* Mapping from context ID to set of empty predicates (i.e. predicates for which there are no instances in the data) */
		Map<Long, Set<URI>> aEmptyPredsMap = Maps.newHashMap();

		IndexReader aReader = null;

		try {
			mLock.readLock().lock();

			aReader = theConnection.getReader();

			/* Get the TBox axioms */
			Collection<URI> aURIs = mDbOptions.get().get(DatabaseOptions.SCHEMA_GRAPHS);
			long[] aGraphs = BlackoutReasonerUtils.getNamedGraphs(aReader, aURIs);
			s = System.currentTimeMillis();
			TableauKB aKb = BlackoutReasonerUtils.extractTBox(aReader, mDbOptions.get(), aGraphs);
			// The limit applies to the schema before rule addition and profile filtering; for
			// example, a limit of 100 with 101 axioms aborts with a license exception.
			if(mLimit.getSchemaSizeLimit() < aKb.getTBox().getAxioms().size()) {
				throw new DrasatorLicenseException("Number of axioms exceeds the limit allowed by the license: " + mLimit.getSchemaSizeLimit());
			}
			// Rules are extracted using the configured namespaces and added to the unfiltered
			// schema before profile filtering.
			List<Rule> ruleList = RuleExtractor.extractRules(theConnection, getNamespaces(), aKb);

			aKb.add(ruleList);			
			
			e = System.currentTimeMillis();
			LOGGER.debug("TBox extraction: {} ms", e - s);
			
			/* Filter using a given OWL profile */
			s = System.currentTimeMillis();

			// The profile comes from getOWLProfile, where DL maps to NONE and SL to ALL.
			TableauKB aFilteredKb = (TableauKB) BlackoutUtilities.filter(aKb, getOWLProfile(mReasoningType));
			e = System.currentTimeMillis();
			LOGGER.debug("Profile filtering: {} ms", e - s);

			/*
			 * Is there a need to recompute the schema, and all of the schema
			 * related entities (blackout, empty predicates map, non-individuals map)
			 */
			boolean sameKb = false;
			// When the filtered axioms equal those of the installed state, the previous schema
			// object is reused, and its clausification and told disjoints are taken from the old
			// state instead of being recomputed. Empty predicates and non-individuals are still
			// recomputed because they depend on the data.
			if (mState.get() != null && mState.get().getKb() != null && aFilteredKb.getAxioms().equals(mState.get().getKb().getAxioms())) {
				aFilteredKb = (TableauKB) mState.get().getKb();
				sameKb = true;
			}


			/* Compute empty predicates */
			s = System.currentTimeMillis();
			computeEmptyPredicatesMap(aReader, aFilteredKb, aEmptyPredsMap);
			e = System.currentTimeMillis();
			LOGGER.debug("Empty predicates computation: {} ms", e - s);

			/* Compute clausalification */
			s = System.currentTimeMillis();			
			ClausificationResult aClausificationResult = sameKb ? mState.get().getClausificationResult() : BlackoutUtilities.clausify(aFilteredKb);
			e = System.currentTimeMillis();
			LOGGER.debug("TBox clausification: {} ms", e - s);
			// For DL, classification, the disjoint map and the stored state use the full schema,
			// while clausification above was done on the filtered one.
			if(mReasoningType.equals(ReasoningType.DL)) {
				aFilteredKb = aKb;
			}

			/* Classify */
			s = System.currentTimeMillis();
			aFilteredKb.perform(ReasoningTask.CLASSIFICATION);
			e = System.currentTimeMillis();
			LOGGER.debug("Classification: {} ms", e - s);

			s = System.currentTimeMillis();
			/*
			 * Compute the set that distinguishes non-individuals from
			 * individuals. We represent this set using dictionary ids.
			 */
			Set<Long> aNonIndividuals = ImmutableSet.copyOf(computeNonIndividuals(aReader, aKb));

			e = System.currentTimeMillis();
			LOGGER.debug("Classes and properties set computation: {} ms", e - s);

			s = System.currentTimeMillis();
			/* Create the actual blackout object we'll use for reasoning */
			DrasatorStatisticsOracle aOracle = new DrasatorStatisticsOracle(aReader);
			aOracle.setEmptyPredicates(ImmutableMap.copyOf(aEmptyPredsMap));

			Blackout aBlackout = new Blackout(aClausificationResult, aOracle);
			e = System.currentTimeMillis();
			LOGGER.debug("Blackout creation: {} ms", e - s);

			s = System.currentTimeMillis();
			/*
			 * Compute the disjoint map (this map contains classes that cannot
			 * share individuals between them)
			 */
			StructuralClassifier sc = new StructuralClassifier(aFilteredKb);
			Map<NamedClass, Set<NamedClass>> toldDisjoints;
			if(sameKb) {
				toldDisjoints = mState.get().getToldDisjoints();
			}
			else {
				sc.classify();
				toldDisjoints = sc.getToldDisjoints();
			}
			e = System.currentTimeMillis();
			LOGGER.debug("Disjoint map computation: {} ms", e - s);
			
			s = System.currentTimeMillis();
			/*
			 * Check the consistency of the data; for DL reasoning use Pellet
			 * to do the consistency checking
			 */
			ConsistencyResult aIsConsistent = !theConsistency ? Consistency.unknown() : mReasoningType.equals(ReasoningType.DL) ? Consistency.forPellet(aKb) : checkConsistency(theConnection, aClausificationResult
							.getConsistencyQueries(), ContextSets.ALL, aBlackout);

			e = System.currentTimeMillis();
			LOGGER.debug("Consistency checking: {} ms", e - s);

			/* Create the final new state for the reasoner to use */
			final BlackoutReasonerState aState = new BlackoutReasonerState(mReasoningType, aIsConsistent, aFilteredKb, aClausificationResult, aOracle, aNonIndividuals, toldDisjoints);

			// The equality index is refreshed with a reasoner wrapping the new state, so it sees
			// the new schema before this reasoner installs it.
			if(mEqualityIndex != null) {
				((DefaultEqualityIndex) mEqualityIndex).update(theConnection, new BlackoutReasoner(mReasoningType, mDbOptions, mEqualityIndex, aState, mLimit));
			}
			
			long alle = System.currentTimeMillis();
			LOGGER.debug("TBox Reasoning: {} ms", alle - alls);

			return Pair.create(aState, aBlackout);
		}
		catch (Exception ex) {
			// Reasoning exceptions and unchecked throwables pass through unchanged; any other
			// checked exception is wrapped.
			Throwables.propagateIfPossible(ex, ReasoningException.class);
			throw new ReasoningException(ex);
		}
		finally {
			mLock.readLock().unlock();
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * Puts one entry per context listed in the context index, each holding the schema classes and
	 * properties that have no data in that context.
	 */
	private void computeEmptyPredicatesMap(IndexReader theIndex, KnowledgeBase theKB, Map<Long, Set<URI>> aEmptyPredsMap) throws IndexException {
		long s;
		long e;
		s = System.currentTimeMillis();
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Compute Empty Predicates");
		}
		
		Iterator<ContextCount> contexts = theIndex.getContextIndex().iterator();
		while (contexts.hasNext()) {
			Set<URI> theEmptyPredicates = Sets.newHashSet();
			ContextCount contextCount = contexts.next();
			long context = contextCount.getContext();
			computeEmptyPredicates(theIndex, theKB, theEmptyPredicates, context);
			aEmptyPredsMap.put(context, theEmptyPredicates);
		}
		
		e = System.currentTimeMillis();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Computing empty predicates complete in {} ms", e - s);
		}
	}

	/**
	 * Any type without a case here yields null.
	 */
	private OWLProfile getOWLProfile(ReasoningType aType) {
		switch (aType) {

			case QL:
				return OWLProfile.QL;
			case EL:
				return OWLProfile.EL;
			case RL:
				return OWLProfile.RL;
			case RDFS:
				return OWLProfile.RDFS;
			case DL:
				return OWLProfile.NONE;
			case SL:
				return OWLProfile.ALL;
			default:
				return null;
		}
	}
	
	/**
	 * Builds a new engine that shares the state's clausification and oracle.
	 */
	private Blackout createBlackout(IndexReader theConnection, BlackoutReasonerState theState) {
		try {
			mLock.readLock().lock();
			DataSourceOracle aOracle = theState.getOracle();
			return new Blackout(theState.getClausificationResult(), aOracle);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	Metadata getOptions() {
		return mDbOptions.get();
	}

	/**
	 * Uses the configured namespaces when any are set, and the defaults when the option is null or
	 * empty.
	 */
	Namespaces getNamespaces() {
		Collection<Namespace> aNamespaces = mDbOptions.get().get(DatabaseOptions.NAMESPACES);
		if (aNamespaces != null && !aNamespaces.isEmpty()) {
			return DrasatorValueFactory.instance().createNamespaces(aNamespaces);
		}
		return Namespaces.DEFAULT;
	}

	ConsistencyResult checkConsistency(IndexConnection theConn, Collection<Clause> theConsistencyQueries, Collection<URI> theActiveGraphs, Blackout aBlackout) {
		// Returns an unknown result when no state has been installed yet.
		if (mState.get() == null) {
			return Consistency.unknown();
		}

		LOGGER.debug("Blackout consistency check");

		// A count limit of 1 makes explain stop at the first proof, which is all a consistency
		// verdict needs.
		Options aOptions = Options.create().set(DrasatorExplainerOptions.COUNT_LIMIT, 1).set(DrasatorExplainerOptions.ACTIVE_GRAPHS, theActiveGraphs);

		final List<Proof> aProofs = explain(theConsistencyQueries, theConn, aOptions, aBlackout, true);

		// No proof means consistent; otherwise the result carries the first proof found.
		return aProofs.isEmpty() ? Consistency.consistent() : Consistency.forProof(aProofs.get(0));
	}

	/**
	 * Explains a single inference clause, with no inconsistency constraint attached to its proofs.
	 */
	List<Proof> explainInference(Clause theInference, IndexConnection theConn, Options theOptions, Blackout aBlackout) {
		return explain(ImmutableList.of(theInference), theConn, theOptions, aBlackout, false);
	}

	/**
	 * Uses the installed state's consistency queries, so a state must already be installed.
	 */
	List<Proof> explainInconsistency(IndexConnection theConn, Options theOptions, Blackout aBlackout) {
		return explain(mState.get().getClausificationResult().getConsistencyQueries(), theConn, theOptions, aBlackout, true);
	}

	@SuppressWarnings("resource")
	private List<Proof> explain(final Collection<Clause> aQueryClauses, IndexConnection theConn, final Options theOptions, Blackout aBlackout, boolean theInconsistency) {
		QueryFactory aQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(theConn, getNamespaces()));
		Collection<URI> theActiveGraphs = theOptions.get(DrasatorExplainerOptions.ACTIVE_GRAPHS);
		int aCountLimit = theOptions.get(DrasatorExplainerOptions.COUNT_LIMIT).intValue();
		final long aTimeLimit = theOptions.get(DrasatorExplainerOptions.TIME_LIMIT_MS);
		List<MutableProof> aProofs = Lists.newArrayList();

		try {
			final Stopwatch aWatch = Stopwatch.createStarted();
			outer:
			for (final Clause queryClause : aQueryClauses) {
				LOGGER.debug("Query clause: {}", queryClause);
				Expression aConstraint = null;

				// For inconsistency, each proof is constrained by the generic inconsistency
				// marker, or by the axiom behind the clause when the clause carries one.
				if (theInconsistency) {
					aConstraint = DrasatorExplainer.INCONSISTENCY;
					if (queryClause instanceof ObjectClause) {
						final Object aObj = ((ObjectClause) queryClause).original();
						if (aObj instanceof Axiom) {
							aConstraint = ReasoningUtils.convertToExpression((Axiom) aObj);
						}
					}

				}

				/* Deactivate Redundant Atoms Optimization for Explain */
				final Set<Clause> clauses = aBlackout.rewrite(queryClause, Options.of(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION, false)).getUCQ();
				LOGGER.debug("Query rewritings: {}", clauses);

				/* for each query, run it, and retrieve its response */
				for (final Clause clause : clauses) {
					// Time is checked only between rewritings, so a single slow query can run past
					// the limit. Example: with a limit of 1000 ms and 1200 ms elapsed after the
					// first rewriting, the second is never run.
					if (aWatch.elapsed(TimeUnit.MILLISECONDS) >= aTimeLimit) {
						LOGGER.debug("Explanation time limit reached: {}", aTimeLimit);
						break outer;
					}

					LOGGER.debug("Query rewriting: {}", clause);

					final TupleQueryResult results = BlackoutReasoningUtils.executeQueryClause(clause, aQueryFactory, theActiveGraphs);
					try {
						while (results.hasNext()) {
							BindingSet aBindingSet = results.next();

							MutableProof p = BlackoutReasoningUtils.getExplanation(clause, aBindingSet, aConstraint);
							aProofs.add(p);

							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Proof {}: {}", aProofs.size(), ProofWriter.toString(p));
							}

							// The limit counts proofs across all clauses and rewritings; for
							// example, a limit of 3 stops on the third row even if it comes from a
							// later rewriting.
							if (aProofs.size() >= aCountLimit) {
								LOGGER.debug("Explanation count limit reached: {}", aCountLimit);
								break outer;
							}
						}
					}
					finally {
						results.close();
					}
				}
			}
		}
		catch (Exception e1) {
			// Errors are logged, and any proofs found so far are still merged and returned. An
			// error before the first inconsistency proof is rethrown, since an empty list would
			// read as consistent.
			LOGGER.warn("Error computing proofs for explanation", e1);
			if (theInconsistency && aProofs.isEmpty()) {
				throw Throwables.propagate(e1);
			}

		}
		
		if (theOptions.is(DrasatorExplainerOptions.MERGE_EXPLANATIONS)) {
			
			// Merging runs after collection, so it sees at most the count-limited proofs.
			aProofs = Proofs.merge(aProofs);

			if (LOGGER.isDebugEnabled()) {
				int i = 0;
				LOGGER.debug("Merged proofs:");
				for (MutableProof aProof : aProofs) {
					LOGGER.debug("Proof {}: {}", ++i, ProofWriter.toString(aProof));
				}
			}
		}

		// Named graphs are attached after merging, so merged proofs are the ones annotated.
		if (theOptions.is(DrasatorExplainerOptions.COMPUTE_NAMED_GRAPHS)) {
			final TurtleValueWriter aWriter = new TurtleValueWriter(ImmutableList.<Namespace>of());
			for (final MutableProof aProof : aProofs) {
				computeNamedGraphs(aProof, aQueryFactory, aWriter);
			}
		}

		// The unchecked cast exposes the mutable proofs as a list of Proof without copying them.
		return (List<Proof>) (List<?>) aProofs;
	}

	/**
	 * For an asserted proof that carries statements, queries the graphs holding all of them and
	 * records each one, then recurses into the children and the alternate. A failure at one proof
	 * is logged and skips that proof's children and alternate, but not its siblings, since each
	 * recursive call catches its own errors.
	 */
	private static void computeNamedGraphs(MutableProof theProof, QueryFactory theQueryFactory, TurtleValueWriter theWriter) {
		try {
			if (theProof.getType() == ProofType.ASSERTED && !theProof.getExpression().graph().isEmpty()) {
				final String aQueryStr = computeNamedGraphQuery(theProof.getExpression(), theWriter);
				final TupleQueryResult aResults = theQueryFactory.select(aQueryStr, "tag:drasator:api:").execute();

				try {
					while (aResults.hasNext()) {
						final Value aGraph = aResults.next().getValue("g");
						theProof.addNamedGraph((URI) aGraph);
					}
				}
				finally {
					aResults.close();
				}

			}

			for (MutableProof aChild : theProof.getMutableChildren()) {
				computeNamedGraphs(aChild, theQueryFactory, theWriter);
			}

			// check alternate
			if (theProof.hasAlternate()) {
				computeNamedGraphs(theProof.getAlternate(), theQueryFactory, theWriter);
			}
		}
		catch (Exception e) {
			LOGGER.warn("Cannot compute named graphs for explanation", e);
		}
	}

	private static String computeNamedGraphQuery(Iterable<Statement> theStmts, TurtleValueWriter theWriter) {
		List<Statement> filtered = Lists.newArrayList();
		Set<Value> notFiltered = Sets.newHashSet();
		Map<Value, List<Value>> lists = Maps.newHashMap();
		// Example in this order: _:a first X gives a=[X]; _:a rest _:b shares that list with b;
		// _:b first Y makes it [X,Y]; _:b rest nil only ensures that an entry exists. Both cells
		// then map to [X,Y], and one path pattern is written for each head that a plain statement
		// mentions.
		for (Statement stmt : theStmts) {
			if (stmt.getPredicate().equals(RDF.REST)) {
				List<Value> olist = lists.get(stmt.getObject());
				// A link to rdf:nil ends a list, so it only ensures that the cell has an entry.
				if (stmt.getObject().equals(RDF.NIL)) {
					List<Value> slist = lists.get(stmt.getSubject());
					if (slist == null) {
						lists.put(stmt.getSubject(), Lists.<Value> newArrayList());
					}
					continue;
				}

				List<Value> slist = lists.get(stmt.getSubject());
				// rest links join the two cells' member lists into one shared list object, so
				// later first statements on either cell add to the same list.
				if (olist != null) {
					if (slist != null) {
						olist.addAll(slist);

						lists.put(stmt.getSubject(), olist);
					}
					else {
						lists.put(stmt.getSubject(), olist);
					}

				}
				else if (slist != null) {
					lists.put(stmt.getObject(), slist);
				}
				else {
					olist = Lists.newArrayList();
					lists.put(stmt.getSubject(), olist);
					lists.put(stmt.getObject(), olist);
				}
			}
			else if (stmt.getPredicate().equals(RDF.FIRST)) {
				List<Value> list = lists.get(stmt.getSubject());
				if (list == null) {
					list = Lists.newArrayList();
					lists.put(stmt.getSubject(), list);
				}
				list.add(stmt.getObject());
			}
			else {
				notFiltered.add(stmt.getSubject());
				notFiltered.add(stmt.getObject());

				filtered.add(stmt);
			}
		}

		StringBuilder sb = new StringBuilder();

		sb.append("PREFIX rdf: <").append(RDF.NAMESPACE).append(">\n");
		sb.append("SELECT DISTINCT ?g WHERE {\n");
		sb.append("GRAPH ?g {\n");
		for (Statement aStmt : filtered) {
			sb.append(theWriter.write(aStmt.getSubject())).append(" ");
			sb.append(theWriter.write(aStmt.getPredicate())).append(" ");
			sb.append(theWriter.write(aStmt.getObject())).append(".\n");
		}

		for (Map.Entry<Value, List<Value>> e : lists.entrySet()) {

			Value head = e.getKey();
			List<Value> list = e.getValue();

			// if there are dangling bits of an rdf collection we don't
			// want to append an empty collection
			if (!notFiltered.contains(head) || list.isEmpty()) {
				continue;
			}

			// The property path lets the head match a collection in the graph without naming its
			// intermediate cells.
			sb.append(theWriter.write(e.getKey())).append(" rdf:rest*/rdf:first ");

			boolean first = true;
			for (Value val : e.getValue()) {
				if (first) {
					first = false;
				}
				else {
					sb.append(" , ");
				}

				sb.append(theWriter.write(val));
			}
			sb.append(" .\n");
		}

		sb.append("}\n}");

		return sb.toString();
	}

	/**
	 * Maps each named term to its dictionary id and collects the ids of the terms present in the
	 * dictionary.
	 */
	private void addNonIndividuals(Iterable<? extends NamedTerm> theEntities, Set<Long> aNonIndividuals, MappingDictionary theDict) {
		for (NamedTerm nc : theEntities) {
			URI aClass = DrasatorValueFactory.instance().createURI(nc.getName());
			long aId = theDict.getID(aClass);
			// -3 marks a value that is not in the dictionary
			if (aId != -3L) {
				aNonIndividuals.add(aId);
			}
		}
	}

	/**
	 * Collects dictionary ids that are not individuals: schema classes, properties and datatypes,
	 * both ends of every owl:imports triple, every subject typed owl:Ontology, and the known
	 * vocabulary terms found in the dictionary.
	 */
	private Set<Long> computeNonIndividuals(IndexReader theConn, TableauKB theKb) throws IndexException {
		Set<Long> aNonIndividuals = Sets.newHashSet();
		MappingDictionary aDict = theConn.getMappings();

		addNonIndividuals(theKb.getClasses(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getObjectProperties(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getDataProperties(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getDatatypes(), aNonIndividuals, aDict);

		Iterator<Quad> imports = IndexOrders.selectIterator(theConn, IndexOrder.PSO).second(aDict.getID(OWL.IMPORTS)).iterator();

		while (imports.hasNext()) {
			Quad aQuad = imports.next();

			aNonIndividuals.add(aQuad.getX());
			aNonIndividuals.add(aQuad.getZ());
		}

		aNonIndividuals.addAll(getOntologyURIs(theConn));

		for (URI uri : BlackoutReasonerUtils.VOCAB_TERMS) {
			long aID = aDict.getID(uri);
			if (aID != -3L) {
				aNonIndividuals.add(aID);
			}
		}

		return aNonIndividuals;
	}

	/**
	 * Collects the subjects of triples that type them as owl:Ontology, read through the POS order.
	 */
	private Set<Long> getOntologyURIs(IndexReader theConn) throws IndexException {
		Set<Long> result = Sets.newHashSet();
		Iterator<Quad> it = IndexOrders.selectIterator(theConn, IndexOrder.POS).second(theConn.getMappings().getID(RDF.TYPE)).third(theConn.getMappings().getID(OWL.ONTOLOGY)).iterator();
		while (it.hasNext()) {
			result.add(it.next().getX());
		}
		return result;
	}

	/**
	 * A class is empty in a context when no rdf:type triple there has it as its object. A property
	 * is empty when no triple there uses it and it was not already found non-empty as a class.
	 * Context -1 searches without any context restriction. Example: class C with no typed
	 * instances in context 7 is added for context 7.
	 */
	private static void computeEmptyPredicates(IndexReader theIndex, KnowledgeBase theKB, Set<URI> theEmptyPredicates, long theContext) throws IndexException {
		long s = System.currentTimeMillis();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Compute Empty Predicates");
		}

		Set<URI> theNonEmptyPredicates = Sets.newHashSet();
		Iterator<Quad> itClasses = null;

		/* For each class in the ontology */
		Long rdfTypeIndex = theIndex.getMappings().getID(RDF.TYPE);
		Long classIndex = null;
		URI classURI = null;

		for (NamedClass c : theKB.getClasses()) {
			classURI = VF.createURI(c.getName());
			classIndex = theIndex.getMappings().getID(classURI);

			itClasses = theContext == -1 ? IndexOrders.selectIterator(theIndex, IndexOrder.PO).first(rdfTypeIndex).second(classIndex).iterator() : IndexOrders.selectIterator(theIndex, IndexOrder.PO).first(rdfTypeIndex).second(classIndex).context(theContext).iterator();

			if (!itClasses.hasNext()) {
				theEmptyPredicates.add(classURI);
			}
			else {
				theNonEmptyPredicates.add(classURI);
			}
		}

		Iterator<Quad> itProperties = null;
		/* For each property in the ontology */
		Long propertyIndex = null;
		URI propertyURI = null;

		Set<NamedProperty> properties = Sets.newHashSet();

		properties.addAll(theKB.getObjectProperties());
		properties.addAll(theKB.getDataProperties());

		for (NamedProperty p : properties) {
			propertyURI = VF.createURI(p.getName());
			propertyIndex = theIndex.getMappings().getID(propertyURI);

			itProperties = theContext == -1 ? IndexOrders.selectIterator(theIndex, IndexOrder.P).first(propertyIndex).iterator() : IndexOrders.selectIterator(theIndex, IndexOrder.P).first(propertyIndex).context(theContext).iterator();
			// A term that is both a class and a property stays out of the empty set when it has
			// instances as a class.
			if (!itProperties.hasNext() && !theNonEmptyPredicates.contains(propertyURI)) {
				theEmptyPredicates.add(propertyURI);
			}
		}

		long e = System.currentTimeMillis();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Computing empty predicates complete in {} ms", e - s);
		}
	}
	
	/**
	 * Absent when no equality index was built.
	 */
	public Optional<EqualityIndex> getEqualityIndex() {
		return mEqualityIndex == null ? Optional.<EqualityIndex>absent() : Optional.of(mEqualityIndex);
	}

	@Override
	public KnowledgeBase getSchema() {
		return mState.get().getKb();
	}

}
