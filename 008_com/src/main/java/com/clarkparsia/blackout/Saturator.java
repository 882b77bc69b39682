/*
 * Rewrites clause sets by resolution. saturate runs a given-clause loop that moves clauses from a
 * passive stack into an active set, caches each clause's selected atoms, and adds new
 * non-redundant resolvents. When the loop ends, pruning steps chosen by options are applied.
 * unfoldGreedily calls saturate once per head predicate, fewest occurrences first, with a
 * predicate-specific selection function and a shared time budget. A timeout in saturate stops the
 * generation of resolvents but still returns a pruned result.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.google.common.base.Stopwatch;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Saturation algorithms used during the saturation of rule sets for query answering.
 * </p>
 */
final class Saturator {
    /**
     * the logger
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(Saturator.class);

    /**
     * Private constructor.
     */
    private Saturator() {
    }

    /**
     * A timeout of -1 disables the time limit.
     */
    static LinkedHashSet<Clause> saturate(final Iterable<Clause> clauses,
                                          final SelectionFunction selectionFunction,
                                          final EmptyTermChecker oracle,
                                          final KnowledgeBase theKB,
                                          final CancellationPoint theCancellationPoint,
                                          final long theTimeout,
                                          final Options theOptions) {
        /*
         * This map is used to cache the selected atoms in clauses in order to avoid many expensive calls to selectAtom()
         * method.
         */
        final Map<Clause, SelectionInfo> selectionInfoCache = Maps.newHashMap();
        // This set contains all clauses generated to support the query processing.
        final Set<Clause> activeClauses = Sets.newLinkedHashSet();
        // Selection function information about all clauses
        final Set<SelectionInfo> activeClausesSelectionInfo = Sets.newLinkedHashSet();
        // This variable is set when the time provided for the saturation has expired
        boolean timeout = false;

        // The list is used as a stack: the last element is taken and resolvents are appended, so
        // search proceeds depth-first.
        final List<Clause> passiveClauses = Lists.newArrayList(clauses);

        final boolean redundantAtomsOptimization = theOptions.get(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION);

        final Stopwatch timer = Stopwatch.createStarted();
        while (!passiveClauses.isEmpty()) {
            // get a clause
            final Clause currentClause = passiveClauses.remove(passiveClauses.size() - 1);

            if (currentClause.isTautology()) {
                continue;
            }

            // check if the clause is already present
            if (activeClauses.contains(currentClause) || ClauseUtilities.isSubsumed(currentClause, activeClauses)) {
                continue;
            }

            // Reached only by a clause that is neither a tautology, nor already active, nor
            // subsumed by an active clause.
            activeClauses.add(currentClause);

            // Selection is computed at most once per clause and then reused from the cache.
            SelectionInfo currentClauseSelectionInfo = selectionInfoCache.get(currentClause);
            if (currentClauseSelectionInfo == null) {
                currentClauseSelectionInfo = selectionFunction.selectAtoms(currentClause);
                selectionInfoCache.put(currentClause, currentClauseSelectionInfo);
            }

            activeClausesSelectionInfo.add(currentClauseSelectionInfo);

            // Cancellation is checked once for each clause that is activated.
            theCancellationPoint.check();

            // The clause has already been activated when the timeout is seen. After that, the
            // remaining passive clauses are still activated, but no new resolvents are generated.
            if (theTimeout != -1 && timer.elapsed(TimeUnit.MILLISECONDS) > theTimeout) {
                timeout = true;
                continue;
            }

            // infer new clauses
            final Set<Clause> newClauses = Resolution.generateResolvents(currentClauseSelectionInfo,
                    activeClausesSelectionInfo);
            // The active selection info passed above already includes the current clause.
            for (Clause resolvent : newClauses) {

                if (resolvent.isTautology()) {
                    continue;
                }

                if (redundantAtomsOptimization) {
                    // Pruning happens before the redundancy check, so the pruned form is the one
                    // compared and queued.
                    resolvent = Optimizer.pruneRedundantAtoms(resolvent, theKB, theCancellationPoint);
                }

                // if the clause is already present
                if (activeClauses.contains(resolvent) || ClauseUtilities.isSubsumed(resolvent, activeClauses)) {
                    continue;
                }

                // The clause is checked again when it is popped, because the active set may have
                // grown in the meantime.
                passiveClauses.add(resolvent);
            }
        }

        if (timeout) {
            LOGGER.warn("Saturation was interrupted. Query results might be incomplete.");
        }

        // The pruning steps run in a fixed order: basic pruning, then reachability from the query
        // predicate, then removal of empty EDBs using the oracle, then query subsumption.
        LinkedHashSet<Clause> result = Optimizer.prune(activeClausesSelectionInfo);

        if (theOptions.get(RewriterOptions.DEPENDENCY_GRAPH_OPTIMIZATION)) {
            result = Optimizer.pruneWithDependencyGraph(TermFactory.QUERY_PREDICATE_ID, result, theCancellationPoint);
        }
        if (theOptions.get(RewriterOptions.EMPTY_EDBS_OPTIMIZATION)) {
            result = Optimizer.pruneEmptyEDBs(result, oracle, theCancellationPoint);
        }
        if (theOptions.get(RewriterOptions.QUERY_SUBSUMPTION_OPTIMIZATION)) {
            result = Optimizer.querySubsumptionCheck(result, theCancellationPoint);
        }

        return result;
    }

    /**
     * Performs unfolding using the Greedy strategy.
     */
    static LinkedHashSet<Clause> unfoldGreedily(final Iterable<Clause> clauses,
                                                final EmptyTermChecker oracle,
                                                final KnowledgeBase theKB,
                                                final Options theOptions,
                                                final CancellationPoint theCancellationPoint) {
        LinkedHashSet<Clause> result = Sets.newLinkedHashSet(clauses);
        // Wall time for each saturate call is subtracted from this budget, and any negative value
        // stops unfolding at the next non-query predicate. For example, with 1000 ms and a first
        // unfolding of 600 ms, the second gets 400 ms. If that one takes 500 ms, the budget is
        // -100 and the third is not attempted.
        long theRemainingAvailableTime = theOptions.get(RewriterOptions.UNFOLDING_TIMEOUT);
        final int maxPredicatesToUnfold = theOptions.get(RewriterOptions.MAX_NUMBER_OF_PREDICATES_TO_UNFOLD);
        int unfoldedPredicates = 0;

        // The order is computed once from the input clauses and is not updated as later
        // saturations change the set.
        for (final long aPredicate : getSortedIDBPredicates(result)) {
            // The query predicate is never unfolded.
            if (aPredicate == TermFactory.QUERY_PREDICATE_ID) {
                continue;
            }
            long timePerUnfolding = System.currentTimeMillis();

            if (unfoldedPredicates < maxPredicatesToUnfold && theRemainingAvailableTime >= 0) {
                result = saturate(result, new SelectionFunctionUnfoldGreedy(aPredicate, result),
                        oracle, theKB, theCancellationPoint, theRemainingAvailableTime, theOptions);
                timePerUnfolding = System.currentTimeMillis() - timePerUnfolding;
                theRemainingAvailableTime -= timePerUnfolding;
                unfoldedPredicates++;
            } else {
                // When unfolding stops early, the option decides between the untouched input and
                // the partially unfolded result.
                if (theOptions.get(RewriterOptions.REVERT_IF_UNFOLDING_NOT_COMPLETED)) {
                    return Sets.newLinkedHashSet(clauses);
                } else {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Returns the IDB predicates sorted by the number of their occurrences in ascending order (the predicates with the least
     * number of occurrences are eliminated first).
     */
    private static Iterable<Long> getSortedIDBPredicates(final LinkedHashSet<Clause> clauses) {
        // Counts how many clauses have each head name, and maps each name to the predicate ID of
        // its head.
        final Multiset<String> multiset = HashMultiset.create();
        final Map<String, Long> theIDMap = Maps.newHashMap();

        for (final Clause aClause : clauses) {
            final Term head = aClause.getHead();
            final String name = head.getName();
            multiset.add(name);
            theIDMap.put(name, ((FunctionalTerm) head).getPredicateID());
        }

        // Reversing the highest-first order gives lowest count first. For example, heads P, P, P,
        // Q become [Q, P].
        final List<String> IDBPredicates = Lists.newArrayList(Multisets.copyHighestCountFirst(multiset).asList());
        Collections.reverse(IDBPredicates);

        // Only predicates that occur as a clause head appear, each given as its ID.
        return Iterables.transform(IDBPredicates, predicateName -> theIDMap.get(predicateName));
    }
}
