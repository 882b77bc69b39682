/*
 * Builds, caches and uses the TBox-derived reasoning state for one database, and answers
 * consistency and explanation requests against it. getState returns the cached state when nothing
 * has changed. Otherwise computeState extracts TBox axioms and rules from the configured schema
 * graphs, filters them to the target profile, clausifies and classifies them, records empty
 * predicates per context and the IDs of non-individual terms, and optionally checks consistency.
 * setState publishes the result, while markDirty flags this reasoner and every open connection for
 * recomputation. explain rewrites query clauses into unions of conjunctive queries and turns each
 * result row into a proof. A read-write lock guards state access and connection registration.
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
import com.selrobex.drasator.Contexts;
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
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.DrasatorExplainerOptions;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.reasoning.rule.RuleExtractor;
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
 * <p>A {@link Reasoner} which uses a {@link Blackout} instance for providing reasoning capabilities.
 * Blackout separates TBox and ABox reasoning into a phase which computes the TBox state and then does inference over
 * the ABox.</p>
 *
 */
final class BlackoutReasoner implements Reasoner {
	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutReasoner.class);

	/**
	 * Shared value factory that computeEmptyPredicates uses to turn knowledge-base term names into
	 * URIs.
	 */
	private static final ValueFactory VF = DrasatorValueFactory.instance();

    /**
     * The type of reasoning this reasoner supports
     */
    private final ReasoningType mReasoningType;
	
	/**
	 * The state of this reasoner
	 */
	private final AtomicReference<BlackoutReasonerState> mState;
	
	/**
	 * If the underlying database has been changed. 
	 */
	private boolean mDirty = true;

    /**
     * Registry of open connections, used as a set because each key maps to itself; weak keys let a
     * connection that was never closed be garbage collected and drop out of the map.
     */
    private final Map<BlackoutConnection, BlackoutConnection> mOpenConnections = new MapMaker().weakKeys().makeMap();

	/**
	 * Read write lock for update operations
	 */
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

	/**
	 * The options for the underlying database we're reasoning over
	 */
	private final Supplier<Metadata> mDbOptions;

	/**
	 * The state starts as null and mDirty starts true, so the first getState call always computes
	 * a state; methods that read mState directly need that first computation to have happened.
	 */
	BlackoutReasoner(final ReasoningType theReasoningType, final Supplier<Metadata> theOptions) {
		mState = new AtomicReference<BlackoutReasonerState>(null);
		mReasoningType = theReasoningType;
		mDbOptions = theOptions;
	}
	
	@Override
	public ReasoningType getReasoningType() {
        // Returns the constant that matches the configured type; a type not listed here falls
        // through to NONE.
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
        }
        // shouldn't get here
		return ReasoningType.NONE;
	}

	@Override
	public void close() {
        // Closes every registered connection, then empties the registry.
        for (BlackoutConnection aConn : mOpenConnections.values()) {
            aConn.close();
        }
        mOpenConnections.clear();
	}

	@Override
	public ReasonerConnection openConnection(final IndexConnection theConn)
			throws ReasoningException {

		try {
			// The write lock makes computing the state and registering the connection one step for
			// readers; the nested read-lock and write-lock calls inside getState still succeed,
			// because the lock is reentrant and a write holder may also take the read lock.
			mLock.writeLock().lock();
            // Passing false requests no consistency check, although computeState still runs one
            // when the database options make consistency checking automatic.
            BlackoutConnection aConn = new BlackoutConnection(this, theConn, getState(theConn, false));
            mOpenConnections.put(aConn, aConn);

			return aConn;
		}
		finally {
			mLock.writeLock().unlock();
		}
	}
    
    void close(final BlackoutConnection theConn) {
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
			// Requires a computed state, since mState holds null until the first getState or
			// setState call.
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
		// Propagates the change to every open connection as well, so each one refreshes its view
		// before its next use.
		mDirty = true;
		for (BlackoutConnection aConn : mOpenConnections.values()) {
			aConn.markDirty();
		}
	}

    void setState(BlackoutReasonerState theState) {
        try {
            mLock.writeLock().lock();
            mState.set(theState);
            // markDirty notifies the open connections but also sets mDirty, so mDirty must be
            // cleared afterwards; the order marks the new state as current while the connections
            // still learn of the change.
            markDirty();
            mDirty = false;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

	/**
	 * Return the state used by this reasoner. If the state has not yet been computed it will be and it will be set as the new state.
	 */
	Pair<BlackoutReasonerState, Blackout> getState(final IndexConnection theConn, final boolean theConsistency) throws ReasoningException {
		// If it's not dirty and we have the consistency result (whether we want it or not) then return
        // the current state and an instance of Blackout.  We don't have to do anything else in this
        // case.
		if (!mDirty && (!theConsistency || mState.get().getConsistency().isKnown())) {
            // Fast path: the state is current, and either no consistency result is needed or one
            // is already known. A fresh Blackout is built from the cached clausification and
            // oracle, and the reader opened here is closed in the finally block.
            IndexReader aReader = theConn.getReader();
			try {
				mLock.readLock().lock();
				// If it's not dirty then we're just going to return the existing state
                return Pair.create(mState.get(), createBlackout(aReader, mState.get()));
			}
			finally {
				mLock.readLock().unlock();
                IndexUtils.closeQuietly(aReader);
			}
		}
		
		// Otherwise a new state is computed and published; the Blackout in the returned pair is
		// the one built during that computation.
		Pair<BlackoutReasonerState, Blackout> aState = computeState(theConn, theConsistency);
		
		setState(aState.first);
		
		return aState;
	}

    /**
     * Runs the whole TBox pipeline under the read lock with one index reader, and times each phase
     * at debug level. Any failure surfaces as a ReasoningException.
     */
    Pair<BlackoutReasonerState, Blackout> computeState(IndexConnection theConnection, boolean theConsistency) throws ReasoningException {
        LOGGER.debug("Performing Blackout Reasoning");
        
        // If the database configuration requires automatic consistency checking, it is
        // done even when theConsistency is false.
        theConsistency |= mDbOptions.get().is(DatabaseOptions.CONSISTENCY_AUTOMATIC);

		// Start time for the total duration logged at the end.
		long alls = System.currentTimeMillis();
        
        // Filled by computeEmptyPredicatesMap with one entry per context ID, then copied into the
        // statistics oracle.
        Map<Long, Set<URI>> aEmptyPredsMap = Maps.newHashMap();

        IndexReader aReader = null;
        try {
            mLock.readLock().lock();
            aReader = theConnection.getReader();
            // need to extract the TBox axioms which we need to use for reasoning
            // (T-Box, reasoning rules, sameAs closure, etc.)
            // we need to determine which graphs should be used for TBox axioms extraction
            Collection<URI> aURIs = mDbOptions.get().get(DatabaseOptions.SCHEMA_GRAPHS);

            // One slot per configured schema URI. A URI missing from the dictionary keeps -3 after
            // the warning, so a configuration of {DEFAULT, g1} where g1 is unknown yields [-1,
            // -3].
            long[] aGraphs = new long[aURIs.size()];
            // When ALL is among the configured URIs, the array becomes the single value -2 and
            // every other configured URI is ignored.
            if (aURIs.contains(Contexts.ALL)) {
                // -2 denotes all graphs
                aGraphs = new long[] { -2L };
            } else {

                int i = 0;
                for (URI aURI : aURIs) {
                    aGraphs[i] = aReader.getMappings().getID(aURI);
                    
                    // -3 means the id was not found, -1 denotes the default graph
                    if (aGraphs[i] == -3L) {
                        // The default graph has no dictionary ID of its own, so its -3 lookup
                        // result is replaced by -1 instead of being warned about.
                        if (aURI.equals(Contexts.DEFAULT)) {
                            aGraphs[i] = -1L;
                        }
                        else {
                            LOGGER.warn("Specified a context in your database configuration to extract a TBox from ({}) which does not exist, ignoring", aURI);
                        }
                    }
                    
                    i++;
                }
            }

            long s = System.currentTimeMillis();
            
            // The TBox comes only from the chosen graphs; rules extracted with the configured
            // namespaces are then added to the same KB.
            TableauKB aKb = BlackoutReasonerUtils.extractTBox(aReader, mDbOptions.get(), aGraphs);
            List<Rule> ruleList = RuleExtractor.extractRules(theConnection,getNamespaces(), aKb);
            aKb.add(ruleList);
            
            long e = System.currentTimeMillis();
            LOGGER.debug("TBox extraction: {} ms", e - s);

            // filter the set of axioms into those that are within the target profile
            s = System.currentTimeMillis();
            
            // Keeps only the axioms in the profile for the reasoning type; DL maps to NONE and SL
            // to ALL, as getOWLProfile shows.
            TableauKB aFilteredKb = (TableauKB) BlackoutUtilities.filter(aKb, getOWLProfile(mReasoningType));

            e = System.currentTimeMillis();
            LOGGER.debug("Profile filtering: {} ms", e - s);
            
            boolean sameKb = false;
            // If the filtered axioms equal those of the previous state's KB, that KB object is
            // reused, and sameKb later lets the stored clausification and told disjoints be reused
            // instead of recomputed.
            if (mState.get() != null && mState.get().getKb() != null && aFilteredKb.getAxioms().equals(mState.get().getKb().getAxioms())) {
                aFilteredKb = (TableauKB) mState.get().getKb();
                sameKb = true;
            }
            
            s = System.currentTimeMillis();
            
            // extract set of empty predicates from the database
            computeEmptyPredicatesMap(aReader, aFilteredKb, aEmptyPredsMap);
            
            e = System.currentTimeMillis();
            LOGGER.debug("Empty predicates computation: {} ms", e - s);
            
            s = System.currentTimeMillis();
            
            // Clausification always uses the profile-filtered KB, even for DL, because the switch
            // to the unfiltered KB happens only after this line.
            ClausificationResult aClausificationResult = sameKb ? mState.get().getClausificationResult() : BlackoutUtilities.clausify(aFilteredKb);
            
            e = System.currentTimeMillis();
            LOGGER.debug("TBox clausification: {} ms", e - s);
            
			// if this is DL reasoning, we don't filter, we keep the orig KB
			if (mReasoningType.equals(ReasoningType.DL)) {
				// From here on DL uses the unfiltered KB, so classification, the structural
				// classifier and the stored state all see every extracted axiom. This also
				// replaces a KB reused through sameKb.
				aFilteredKb = aKb;
			}

            // Classification runs on whichever KB aFilteredKb now refers to.
            s = System.currentTimeMillis();
            
            // run Pellet classification
            aFilteredKb.perform(ReasoningTask.CLASSIFICATION);
            
            e = System.currentTimeMillis();
            LOGGER.debug("Classification: {} ms", e - s);

            s = System.currentTimeMillis();
            // get the classes and properties set
            Set<Long> aNonIndividuals = ImmutableSet.copyOf(computeNonIndividuals(aReader, aKb));
            e = System.currentTimeMillis();
            LOGGER.debug("Classes and properties set computation: {} ms", e - s);
            
            s = System.currentTimeMillis();
            // The oracle wraps this reader and receives a frozen copy of the per-context empty
            // predicates; it is stored in the state and reused by later createBlackout calls.
            DrasatorStatisticsOracle aOracle = new DrasatorStatisticsOracle(aReader);
            aOracle.setEmptyPredicates(ImmutableMap.copyOf(aEmptyPredsMap));

            Blackout aBlackout = new Blackout(aClausificationResult, aOracle);
            e = System.currentTimeMillis();
            LOGGER.debug("Blackout creation: {} ms", e - s);


            s = System.currentTimeMillis();
		    // The classifier is always constructed, but classify runs only when the KB differs
		    // from the previous state's KB.
		    StructuralClassifier sc = new StructuralClassifier(aFilteredKb);
            Map<NamedClass, Set<NamedClass>> toldDisjoints;
		    
		    if (sameKb) {
		        toldDisjoints = mState.get().getToldDisjoints();
		    }
		    else {
                sc.classify();
                toldDisjoints = sc.getToldDisjoints(); 
		    }

            e = System.currentTimeMillis();
            LOGGER.debug("Disjoint map computation: {} ms", e - s);


            // Consistency is left unknown unless requested or automatic. DL checks it on the
            // unfiltered KB; other types run the clausification's consistency queries over all
            // graphs. On the first computation mState is still null, so checkConsistency returns
            // unknown.
            s = System.currentTimeMillis();
            // check consistency
            ConsistencyResult aIsConsistent = !theConsistency
                                                  ? Consistency.unknown()
                                                  : mReasoningType.equals(ReasoningType.DL)
                                                        ? Consistency.forPellet(aKb)
                                                        : checkConsistency(theConnection, aClausificationResult.getConsistencyQueries(), ContextSets.ALL, aBlackout);

            e = System.currentTimeMillis();
            LOGGER.debug("Consistency checking: {} ms", e - s);

            BlackoutReasonerState aState = new BlackoutReasonerState(mReasoningType, aIsConsistent, aFilteredKb, aClausificationResult, aOracle, aNonIndividuals, toldDisjoints);
            
            long alle = System.currentTimeMillis();

            LOGGER.debug("TBox Reasoning: {} ms", alle - alls);
            
            return Pair.create(aState, aBlackout);
        }
        catch (Exception ex) {
            // ReasoningException and unchecked exceptions are rethrown as they are; any other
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
     * Walks the context index and stores a fresh set of empty predicates for each context ID it
     * lists.
     */
    private void computeEmptyPredicatesMap(IndexReader theIndex, KnowledgeBase theKB, Map<Long, Set<URI>> aEmptyPredsMap) throws IndexException {
        long s = System.currentTimeMillis();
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
        long e = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Computing empty predicates complete in {} ms", e - s);
        }
    }

    /**
     * Maps a reasoning type to the profile used for axiom filtering; DL keeps nothing within the
     * profile filter, because its unfiltered KB is substituted later in computeState.
     */
    private OWLProfile getOWLProfile(final ReasoningType aType) {
	    
	    switch (aType) {
	        case QL: return OWLProfile.QL;
	        case EL: return OWLProfile.EL;
	        case RL: return OWLProfile.RL;
	        case RDFS: return OWLProfile.RDFS;
	        case DL: return OWLProfile.NONE;
	        case SL: return OWLProfile.ALL;
	    }
	    
	    // This really should never happen
	    return null;
	}
	
    /**
     * Each call builds a new Blackout that shares the given state's clausification result and
     * statistics oracle.
     */
    private Blackout createBlackout(final IndexReader theConnection, final BlackoutReasonerState theState) {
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
     * Falls back to the default namespaces when none are configured or the configured collection
     * is empty.
     */
    Namespaces getNamespaces() {
        Collection<Namespace> aNamespaces = mDbOptions.get().get(DatabaseOptions.NAMESPACES);
        if (aNamespaces == null || aNamespaces.isEmpty()) {
            return Namespaces.DEFAULT;
        }
        else {
            return DrasatorValueFactory.instance().createNamespaces(aNamespaces);
        }
    }
	
    /**
     * A count limit of 1 stops the search at the first proof found. An empty result means
     * consistent; otherwise that single proof becomes the evidence of inconsistency.
     */
    ConsistencyResult checkConsistency(final IndexConnection theConn, final Collection<Clause> theConsistencyQueries,
            Collection<URI> theActiveGraphs, Blackout aBlackout) {
        if (mState.get() == null) { return Consistency.unknown(); }
        
        LOGGER.debug("Blackout consistency check");
        
        Options aOptions = Options.create().set(DrasatorExplainerOptions.COUNT_LIMIT, 1)
                                           .set(DrasatorExplainerOptions.ACTIVE_GRAPHS, theActiveGraphs);
        
        List<Proof> aProofs = explain(theConsistencyQueries, theConn, aOptions, aBlackout, true);
        
        return aProofs.isEmpty() ? Consistency.consistent() : Consistency.forProof(aProofs.get(0));
    }
    
    /**
     * Explains one inference clause; no constraint expression is attached to its proofs, and a
     * failure returns whatever proofs were found.
     */
    List<Proof> explainInference(final Clause theInference, final IndexConnection theConn, final Options theOptions, Blackout aBlackout) {
        return explain(ImmutableList.of(theInference), theConn, theOptions, aBlackout, false);
    }
	
    /**
     * Runs the state's consistency queries as an inconsistency search, so each proof is tagged
     * with the violated axiom when one is known.
     */
    List<Proof> explainInconsistency(final IndexConnection theConn, final Options theOptions, Blackout aBlackout) {
        return explain(mState.get().getClausificationResult().getConsistencyQueries(), theConn, theOptions, aBlackout, true);
    }
    
    /**
     * Runs each query clause's rewritings against the index and collects one proof per result row,
     * stopping at the count or time limit. It then optionally merges the proofs and looks up the
     * named graphs of asserted proofs.
     */
    private List<Proof> explain(final Collection<Clause> aQueryClauses, final IndexConnection theConn,
            final Options theOptions, final Blackout aBlackout, boolean theInconsistency) {

        // Queries go through a factory bound to this connection and the configured namespaces;
        // computeNamedGraphs reuses the same factory.
        QueryFactory aQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(theConn, getNamespaces()));
        Collection<URI> theActiveGraphs = theOptions.get((DrasatorExplainerOptions.ACTIVE_GRAPHS))	;
        
        int aCountLimit = theOptions.get(DrasatorExplainerOptions.COUNT_LIMIT);
        
        // Time budget in milliseconds, measured from the stopwatch started just below.
        long aTimeLimit = theOptions.get(DrasatorExplainerOptions.TIME_LIMIT_MS);
        
        List<MutableProof> aProofs = Lists.newArrayList();
        
        try {
            // The elapsed time is checked only before each rewritten query runs, so one slow query
            // can overrun the limit.
            Stopwatch aWatch = Stopwatch.createStarted();
            // for each clause that is one of the queries representing the constraint (either consistency
            // check, satisfiability, unsatisfiability), use Blackout to rewrite it into a set of
            // conjunctive queries which we then execute against the underlying index
            qloop: for (Clause queryClause : aQueryClauses) {
                
                LOGGER.debug("Query clause: {}", queryClause);
                
                Expression aConstraint = null;
                // Inconsistency proofs carry the generic INCONSISTENCY constraint, or the
                // expression of the axiom the clause came from when that axiom is available;
                // inference proofs carry null.
                if (theInconsistency) {
                    aConstraint = DrasatorExplainer.INCONSISTENCY;
                    if (queryClause instanceof ObjectClause) {
                        Object aObj = ((ObjectClause) queryClause).original();
                        if (aObj instanceof Axiom) {
                            aConstraint = ReasoningUtils.convertToExpression((Axiom) aObj);
                        }
                    }
                }
                
                // build a UCQ which is a representation of the set of conjuctive queries representing this disjunctive query
                Set<Clause> clauses = aBlackout.rewrite(queryClause, Options.of(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION, false)).getUCQ();
                // Each clause in the UCQ is one conjunctive query, and a match of any of them
                // proves the query clause.
                LOGGER.debug("Query rewritings: {}", clauses);
                cloop: for (Clause clause : clauses) {

                    // Breaking to qloop leaves both loops, so no further clauses or rewritings are
                    // tried.
                    if (aWatch.elapsed(TimeUnit.MILLISECONDS) >= aTimeLimit) {
                        LOGGER.debug("Explanation time limit reached: {}", aTimeLimit);
                        break qloop;
                    }
                    LOGGER.debug("Query rewriting: {}", clause);
                    // execute the query against the index

                    TupleQueryResult results = BlackoutReasoningUtils.executeQueryClause(clause, aQueryFactory, theActiveGraphs);
                    try {
                        // for each query result (if any!)
                        while (results.hasNext()) {
                            BindingSet aBindingSet = results.next();
                            
                            // create a proof from the binding set
                            MutableProof p = BlackoutReasoningUtils.getExplanation(clause, aBindingSet, aConstraint);
    
                            aProofs.add(p);
                            
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Proof {}: {}", aProofs.size(), ProofWriter.toString(p));
                            }
                            
                            // The limit counts proofs across all clauses; with COUNT_LIMIT 1, the
                            // first row of any rewriting ends the whole search.
                            if (aProofs.size() >= aCountLimit) {
                                LOGGER.debug("Explanation count limit reached: {}", aCountLimit);
                                break qloop;
                            }
                        }
                    }
                    finally {
                        // Closes the result even when the count limit breaks out of the loop.
                        results.close();
                    }
                }
            }
        }
        catch (Exception e) {
            // Unless an inconsistency search has found no proof yet, a failure ends the search but
            // keeps the proofs already found, so a partial list is returned instead of an exception.
            if (theInconsistency && aProofs.isEmpty()) {
                // Guava's propagate rethrows unchecked exceptions and wraps checked ones in a
                // RuntimeException.
                throw Throwables.propagate(e);
            }
            LOGGER.warn("Error computing proofs for explanation", e);
        }
        
        // Merging may reduce the number of proofs, so merging happens after the count limit has
        // been applied.
        if (theOptions.is(DrasatorExplainerOptions.MERGE_EXPLANATIONS)) {
            aProofs = Proofs.merge(aProofs);
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Merged proofs:");
                int i = 0;
                for (MutableProof aProof : aProofs) {
                    LOGGER.debug("Proof {}: {}", ++i, ProofWriter.toString(aProof));
                }
            }
        }

        // The writer has no namespaces, so every IRI is written in full inside the generated
        // query.
        if (theOptions.is(DrasatorExplainerOptions.COMPUTE_NAMED_GRAPHS)) { 
            TurtleValueWriter aWriter = new TurtleValueWriter(ImmutableList.<Namespace> of());
            
            for (MutableProof aProof : aProofs) {
                computeNamedGraphs(aProof, aQueryFactory, aWriter);
            }
        }
        
        // Raw cast that exposes the MutableProof list as the declared List of Proof.
        return (List) aProofs;
    }
	
    /**
     * Walks the proof tree depth first through children and alternates. An exception is logged at
     * the proof where it occurs, which skips that proof's remaining children and alternate, while
     * sibling subtrees handled by the caller continue.
     */
    private static void computeNamedGraphs(MutableProof theProof, QueryFactory theQueryFactory, TurtleValueWriter theWriter) {
        try {
            // asserted proof
            if (theProof.getType() == ProofType.ASSERTED && !theProof.getExpression().graph().isEmpty()) {
                // Only asserted proofs with a non-empty statement graph are queried; derived
                // proofs get their graphs only through their children.
                String aQueryStr = computeNamedGraphQuery(theProof.getExpression(), theWriter);

                // Each distinct binding of ?g is a graph in which all the proof's triple patterns
                // match together.
                TupleQueryResult aResults = (TupleQueryResult) theQueryFactory.select(aQueryStr, "tag:drasator:api:").execute();

                try {
                    while (aResults.hasNext()) {
                        Value aGraph = aResults.next().getValue("g");
                        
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
            
            if (theProof.hasAlternate()) {
                computeNamedGraphs(theProof.getAlternate(), theQueryFactory, theWriter);
            }
            
        }
        catch (Exception e) {
            LOGGER.warn("Cannot compute named graphs for explanation", e);
        }
    }
    
    /**
     * Builds a SPARQL query that finds the graphs containing a set of statements. RDF list cells
     * are folded into one value list per cell, and only lists referenced by ordinary statements
     * are emitted.
     */
    private static String computeNamedGraphQuery(Iterable<Statement> theStmts, TurtleValueWriter theWriter) {
        List<Statement> filtered = Lists.newArrayList();
        Set<Value> notFiltered = Sets.newHashSet();
        
        Map<Value, List<Value>> lists = Maps.newHashMap();
        
        for (Statement stmt : theStmts) {
            
            // rdf:rest links two cells of the same list, so both cells must end up mapped to one
            // shared List object.
            if (stmt.getPredicate().equals(RDF.REST)) {
                List<Value> olist = lists.get(stmt.getObject());
                // A cell that points to rdf:nil still gets an entry, possibly empty, so later
                // rdf:first values have somewhere to go.
                if (stmt.getObject().equals(RDF.NIL)) {
                    List<Value> slist = lists.get(stmt.getSubject());
                    if (slist == null) {
                        lists.put(stmt.getSubject(), Lists.<Value>newArrayList());
                    }
                }
                else {
                    List<Value> slist = lists.get(stmt.getSubject());

                    if (olist != null) {
                        if (slist != null) {
                            // Both cells already have lists: the object's values join the
                            // subject's list, and every entry that pointed to the old list is
                            // redirected to it.
                            slist.addAll(olist);
                            for (Map.Entry<Value, List<Value>> aEntry : lists.entrySet()) {
                                if (aEntry.getValue() == olist) {
                                    aEntry.setValue(slist);
                                }
                            }
                        }
                        else {
                            lists.put(stmt.getSubject(), olist);
                        }
                    }
                    else if (slist != null) {
                        lists.put(stmt.getObject(), slist);
                    }
                    else {
                        // Neither cell is known yet: one new list is shared by both. For a rest b,
                        // then b first x, then a first w, the shared list becomes [x, w], in
                        // statement order rather than list order.
                        olist = Lists.newArrayList();
                        lists.put(stmt.getSubject(), olist);
                        lists.put(stmt.getObject(), olist);
                    }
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
                // Ordinary statements become triple patterns, and their terms are recorded so that
                // list heads they mention are emitted below.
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
            // Only non-empty lists whose head appears in an ordinary statement are emitted. The
            // comma-separated objects match members at any position, so the order of values does
            // not matter.
            if (notFiltered.contains(head) && !list.isEmpty()) {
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
        }
        sb.append("}\n");
        sb.append("}");
        return sb.toString();
    }
	
    /**
     * Resolves each term's name to its dictionary ID and skips terms that have no ID.
     */
    private void addNonIndividuals(Iterable<? extends NamedTerm> theEntities, Set<Long> aNonIndividuals, MappingDictionary theDict) {
        for (NamedTerm nc : theEntities) {
            URI aClass = DrasatorValueFactory.instance().createURI(nc.getName());
            long aId = theDict.getID(aClass);
            // -3 means the id was not found
            if (aId != -3L) {
                aNonIndividuals.add(aId);
            }
        }
    }
	
    /**
     * Collects the dictionary IDs of every term that must not be treated as an individual: KB
     * classes, object and data properties and datatypes, both ends of owl:imports statements,
     * ontologies, and the utility class's vocabulary terms.
     */
    private Set<Long> computeNonIndividuals(IndexReader theConn, TableauKB theKb) throws IndexException {
        Set<Long> aNonIndividuals = Sets.newHashSet();

        MappingDictionary aDict = theConn.getMappings();
        
        addNonIndividuals(theKb.getClasses(), aNonIndividuals, aDict);
        
        addNonIndividuals(theKb.getObjectProperties(), aNonIndividuals, aDict);
        
        addNonIndividuals(theKb.getDataProperties(), aNonIndividuals, aDict);

        addNonIndividuals(theKb.getDatatypes(), aNonIndividuals, aDict);

        // don't treat the subject or object of an owl:imports as an individual

        Iterator<Quad> imports = IndexOrders.selectIterator(theConn, IndexOrder.PSO).second(aDict.getID(OWL.IMPORTS)).iterator();
        // Both the X and Z positions of each quad matched by the owl:imports ID are added.
        while (imports.hasNext()) {
            Quad aQuad = imports.next();

            aNonIndividuals.add(aQuad.getX());
            aNonIndividuals.add(aQuad.getZ());
        }

        // don't treat any ontologies as individuals
        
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
     * Returns the X position of each quad matched by the rdf:type and owl:Ontology IDs in POS
     * order.
     */
    private Set<Long> getOntologyURIs(IndexReader theConn) throws IndexException {
        final Set<Long> result = Sets.newHashSet();
        final Iterator<Quad> it = IndexOrders.selectIterator(theConn, IndexOrder.POS)
                .second(theConn.getMappings().getID(RDF.TYPE)).third(theConn.getMappings().getID(OWL.ONTOLOGY))
                .iterator();
        while (it.hasNext()) {
            result.add(it.next().getX());
        }
        return result;
    }

	/**
	 * Decides per context which KB classes and properties have no data. A context of -1 searches
	 * without a context restriction; any other value restricts the search to that context.
	 */
	private static void computeEmptyPredicates(IndexReader theIndex, KnowledgeBase theKB, Set<URI> theEmptyPredicates, long theContext) throws IndexException {
	    long s = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Compute Empty Predicates");
        }

	    Set<URI> theNonEmptyPredicates = Sets.newHashSet();
	    Iterator<Quad> itClasses = null;
	    Long rdfTypeIndex = theIndex.getMappings().getID(RDF.TYPE);
	    Long classIndex = null;
	    URI classURI = null;
	    for (NamedClass c: theKB.getClasses()) {
	        classURI = VF.createURI(c.getName());
	        classIndex = theIndex.getMappings().getID(classURI);
	        // A class is empty when no quad has rdf:type as its predicate and the class as its
	        // object; the lookup runs even when the class ID is the not-found value.
	        itClasses = (theContext == -1) ?
	                IndexOrders.selectIterator(theIndex, IndexOrder.PO).first(rdfTypeIndex).second(classIndex).iterator() :
	                IndexOrders.selectIterator(theIndex, IndexOrder.PO).first(rdfTypeIndex).second(classIndex).context(theContext).iterator();  
	        if (!itClasses.hasNext()) {
	            theEmptyPredicates.add(classURI);
	        } else {
	            theNonEmptyPredicates.add(classURI);
	        }
	    }
	    
	    Iterator<Quad> itProperties = null;
	    Long propertyIndex = null;
        URI propertyURI = null;
        // A set is used so that a property listed as both object and data property is checked
        // once.
        Set<NamedProperty> properties = Sets.newHashSet();
        properties.addAll(theKB.getObjectProperties());
        properties.addAll(theKB.getDataProperties());
        for (NamedProperty p: properties) {
            propertyURI = VF.createURI(p.getName());
            propertyIndex = theIndex.getMappings().getID(propertyURI);
            itProperties = (theContext == -1) ? 
                    IndexOrders.selectIterator(theIndex, IndexOrder.P).first(propertyIndex).iterator() :
                    IndexOrders.selectIterator(theIndex, IndexOrder.P).first(propertyIndex).context(theContext).iterator();  
            // A URI already found to be a non-empty class is never marked as an empty property,
            // even if it has no quads as a predicate.
            if (!itProperties.hasNext() && !theNonEmptyPredicates.contains(propertyURI)) {
                theEmptyPredicates.add(propertyURI);
            }
        }
	    long e = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Computing empty predicates complete in {} ms", e - s);
        }
	}

}
