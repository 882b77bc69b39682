package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.selrobex.common.cancellation.CancellationPoint;
import com.google.common.base.Stopwatch;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * <p>The optimizations of the rewriting: the pruning of clauses that can't contribute answers to a query, and of
 * atoms and clauses that other atoms and clauses make redundant.</p>
 */
final class Optimizer {

	/**
	 * The told sub-class and sub-property closure of each knowledge base, computed once.
	 */
	private static final Map<KnowledgeBase, Multimap<String, String>> SUPERS = new WeakHashMap<>();

	private Optimizer() {
		throw new AssertionError();
	}

	/**
	 * The result of a saturation: the active clauses without those whose heads were selected, which resolution has
	 * replaced with its resolvents, and without the clauses that still have function terms.
	 *
	 * @param theActiveClauses the selections of the active clauses of a saturation
	 * @return the clauses kept
	 */
	static LinkedHashSet<Clause> prune(final Set<SelectionInfo> theActiveClauses) {
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		for (SelectionInfo aInfo : theActiveClauses) {
			if (!aInfo.isHeadSelected() && aInfo.getClause().depth() <= 1) {
				aResult.add(aInfo.getClause());
			}
		}
		return aResult;
	}

	/**
	 * Keep the clauses whose head predicate the query predicate depends on.
	 *
	 * @param theQueryPredicate the ID of the query predicate
	 * @param theClauses the clauses
	 * @return the clauses the query depends on, in their order
	 */
	static LinkedHashSet<Clause> pruneWithDependencyGraph(final long theQueryPredicate, final Set<Clause> theClauses,
	                                                      final CancellationPoint theCancellationPoint) {
		final Set<Long> aStart = Sets.newHashSet(theQueryPredicate);
		return Sets.newLinkedHashSet(reachable(aStart, theClauses, theCancellationPoint));
	}

	/**
	 * Keep the input clauses and the clauses of the knowledge base that the heads of the input clauses depend on.
	 *
	 * @param theClauses the query clauses
	 * @param theClausificationResult the clauses of the knowledge base
	 * @return the input clauses followed by the clauses of the knowledge base they depend on
	 */
	static LinkedHashSet<Clause> pruneWithDependencyGraph(final Set<Clause> theClauses, final ClausificationResult theClausificationResult,
	                                                      final CancellationPoint theCancellationPoint) {
		final Set<Long> aStart = Sets.newHashSet();
		final LinkedHashSet<Clause> aAll = Sets.newLinkedHashSet(theClauses);
		for (Clause aClause : theClauses) {
			aStart.add(predicate(aClause.getHead()));
		}
		for (Clause aClause : theClausificationResult.getClauses()) {
			aAll.add(aClause);
		}
		return Sets.newLinkedHashSet(reachable(aStart, aAll, theCancellationPoint));
	}

	private static List<Clause> reachable(final Set<Long> theStart, final Collection<Clause> theClauses,
	                                      final CancellationPoint theCancellationPoint) {
		final Multimap<Long, Clause> aDefinitions = HashMultimap.create();
		for (Clause aClause : theClauses) {
			aDefinitions.put(predicate(aClause.getHead()), aClause);
		}

		final Set<Long> aReached = Sets.newHashSet(theStart);
		final Deque<Long> aQueue = new ArrayDeque<>(theStart);
		while (!aQueue.isEmpty()) {
			theCancellationPoint.check();
			for (Clause aClause : aDefinitions.get(aQueue.poll())) {
				for (com.clarkparsia.blackout.Term aAtom : aClause.getBody()) {
					final long aPredicate = predicate(aAtom);
					if (aReached.add(aPredicate)) {
						aQueue.add(aPredicate);
					}
				}
			}
		}

		final List<Clause> aResult = Lists.newArrayList();
		for (Clause aClause : theClauses) {
			if (aReached.contains(predicate(aClause.getHead()))) {
				aResult.add(aClause);
			}
		}
		return aResult;
	}

	private static long predicate(final com.clarkparsia.blackout.Term theAtom) {
		return theAtom instanceof FunctionalTerm ? ((FunctionalTerm) theAtom).getPredicateID() : -1L;
	}

	/**
	 * Drop the clauses with a body atom on a class or property that no clause derives and that has no data, until no
	 * more can be dropped: a predicate whose every definition is dropped has then no derived facts either.
	 *
	 * @param theClauses the clauses
	 * @param theChecker what knows the classes and properties without data
	 * @return the clauses kept
	 */
	static LinkedHashSet<Clause> pruneEmptyEDBs(final Set<Clause> theClauses, final EmptyTermChecker theChecker,
	                                            final CancellationPoint theCancellationPoint) {
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet(theClauses);
		if (theChecker == null || theChecker.isTrivial()) {
			return aResult;
		}

		boolean aChanged = true;
		while (aChanged) {
			aChanged = false;
			final Set<Long> aIDBs = Sets.newHashSet();
			for (Clause aClause : aResult) {
				aIDBs.add(predicate(aClause.getHead()));
			}

			for (Iterator<Clause> aIter = aResult.iterator(); aIter.hasNext(); ) {
				theCancellationPoint.check();
				final Clause aClause = aIter.next();
				for (com.clarkparsia.blackout.Term aAtom : aClause.getBody()) {
					if (!aIDBs.contains(predicate(aAtom)) && isEmpty(aAtom, theChecker)) {
						aIter.remove();
						aChanged = true;
						break;
					}
				}
			}
		}
		return aResult;
	}

	private static boolean isEmpty(final com.clarkparsia.blackout.Term theAtom, final EmptyTermChecker theChecker) {
		switch (theAtom.getType()) {
			case CLASS_ASSERTION:
				return theChecker.isEmptyType(theAtom.getName());
			case VIEW:
				return isEmpty(((ViewAtom) theAtom).getOriginalAtom(), theChecker);
			case PROPERTY_ASSERTION:
			case OBJECT_PROPERTY_ASSERTION:
			case DATA_PROPERTY_ASSERTION:
			case ANNOTATION_PROPERTY_ASSERTION:
				return theChecker.isEmptyProperty(theAtom.getName());
			default:
				return false;
		}
	}

	/**
	 * Drop the body atoms of each clause that another body atom of it entails w.r.t. the told class and property
	 * hierarchy of the knowledge base: of {@code A(x), B(x)} with {@code B} a subclass of {@code A}, {@code A(x)} goes.
	 */
	static LinkedHashSet<Clause> pruneRedundantAtoms(final Set<Clause> theClauses, final KnowledgeBase theKB,
	                                                 final CancellationPoint theCancellationPoint) {
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		for (Clause aClause : theClauses) {
			aResult.add(pruneRedundantAtoms(aClause, theKB, theCancellationPoint));
		}
		return aResult;
	}

	static Clause pruneRedundantAtoms(final Clause theClause, final KnowledgeBase theKB, final CancellationPoint theCancellationPoint) {
		theCancellationPoint.check();
		if (theKB == null || theClause.getBody().size() < 2) {
			return theClause;
		}

		final Multimap<String, String> aSupers = supers(theKB);
		final List<com.clarkparsia.blackout.Term> aBody = Lists.newArrayList(theClause.getBody());
		boolean aChanged = false;
		for (Iterator<com.clarkparsia.blackout.Term> aIter = aBody.iterator(); aIter.hasNext(); ) {
			final com.clarkparsia.blackout.Term aAtom = aIter.next();
			for (com.clarkparsia.blackout.Term aOther : aBody) {
				if (aOther != aAtom && aOther.getType() == aAtom.getType() && aOther.getArguments().equals(aAtom.getArguments())
				    && !aOther.getName().equals(aAtom.getName()) && aSupers.containsEntry(aOther.getName(), aAtom.getName())) {
					aIter.remove();
					aChanged = true;
					break;
				}
			}
		}

		if (!aChanged) {
			return theClause;
		}

		final ClauseBuilder<Object> aBuilder = ClauseBuilder.newClause();
		aBuilder.head(theClause.getHead()).body(aBody);
		if (theClause instanceof ObjectClause) {
			aBuilder.original(((ObjectClause<?>) theClause).original());
		}
		else if (theClause instanceof InferredClause) {
			aBuilder.mainPremise(((InferredClause) theClause).mainPremise()).sidePremise(((InferredClause) theClause).sidePremise());
		}
		return aBuilder.buildClause();
	}

	/**
	 * The strict told super classes and super properties of each named class and property, by name.
	 */
	private static Multimap<String, String> supers(final KnowledgeBase theKB) {
		synchronized (SUPERS) {
			Multimap<String, String> aSupers = SUPERS.get(theKB);
			if (aSupers == null) {
				aSupers = computeSupers(theKB);
				SUPERS.put(theKB, aSupers);
			}
			return aSupers;
		}
	}

	private static Multimap<String, String> computeSupers(final KnowledgeBase theKB) {
		final Multimap<String, String> aTold = HashMultimap.create();
		for (Axiom aAxiom : theKB.getAxioms()) {
			if (aAxiom instanceof SubClassOf) {
				told(aTold, ((SubClassOf) aAxiom).getSub(), ((SubClassOf) aAxiom).getSuper());
			}
			else if (aAxiom instanceof SubObjectPropertyOf) {
				told(aTold, ((SubObjectPropertyOf) aAxiom).getSub(), ((SubObjectPropertyOf) aAxiom).getSuper());
			}
			else if (aAxiom instanceof SubDataPropertyOf) {
				told(aTold, ((SubDataPropertyOf) aAxiom).getSub(), ((SubDataPropertyOf) aAxiom).getSuper());
			}
			else if (aAxiom instanceof EquivalentClasses) {
				toldEquivalent(aTold, ((EquivalentClasses) aAxiom).getArgs());
			}
			else if (aAxiom instanceof EquivalentObjectProperties) {
				toldEquivalent(aTold, ((EquivalentObjectProperties) aAxiom).getArgs());
			}
			else if (aAxiom instanceof EquivalentDataProperties) {
				toldEquivalent(aTold, ((EquivalentDataProperties) aAxiom).getArgs());
			}
		}

		// the transitive closure, without the reflexive pairs
		final Multimap<String, String> aClosure = HashMultimap.create();
		for (String aSub : ImmutableList.copyOf(aTold.keySet())) {
			final Deque<String> aQueue = new ArrayDeque<>(aTold.get(aSub));
			while (!aQueue.isEmpty()) {
				final String aSuper = aQueue.poll();
				if (!aSuper.equals(aSub) && aClosure.put(aSub, aSuper)) {
					aQueue.addAll(aTold.get(aSuper));
				}
			}
		}
		return aClosure;
	}

	private static void told(final Multimap<String, String> theTold, final Term theSub, final Term theSuper) {
		if (theSub instanceof NamedTerm && theSuper instanceof NamedTerm) {
			theTold.put(((NamedTerm) theSub).getName(), ((NamedTerm) theSuper).getName());
		}
	}

	private static void toldEquivalent(final Multimap<String, String> theTold, final Iterable<? extends Term> theArgs) {
		for (Term aFirst : theArgs) {
			for (Term aSecond : theArgs) {
				if (aFirst != aSecond) {
					told(theTold, aFirst, aSecond);
				}
			}
		}
	}

	/**
	 * Drop the query clauses that another query clause subsumes; of equivalent ones the first is kept.
	 */
	static LinkedHashSet<Clause> querySubsumptionCheck(final Set<Clause> theClauses, final CancellationPoint theCancellationPoint) {
		return removeSubsumed(theClauses, ClauseUtilities.querySubsumption(), true, -1, theCancellationPoint);
	}

	/**
	 * Drop the clauses that another clause subsumes, while the time allows; of equivalent ones the first is kept.
	 *
	 * @param theTimeout the time in milliseconds the condensation may take, -1 for no limit; once it is spent the
	 *                   clauses not yet checked are kept
	 */
	static LinkedHashSet<Clause> condensate(final Set<Clause> theClauses, final long theTimeout, final CancellationPoint theCancellationPoint) {
		return removeSubsumed(theClauses, ClauseUtilities.clauseSubsumption(), false, theTimeout, theCancellationPoint);
	}

	private static LinkedHashSet<Clause> removeSubsumed(final Set<Clause> theClauses, final ClauseUtilities.Subsumption theSubsumption,
	                                                    final boolean theQueriesOnly, final long theTimeout,
	                                                    final CancellationPoint theCancellationPoint) {
		final Stopwatch aTimer = Stopwatch.createStarted();
		final List<Clause> aKept = Lists.newArrayList();
		final List<Clause> aUnchecked = Lists.newArrayList();

		for (Clause aClause : theClauses) {
			theCancellationPoint.check();
			if ((theQueriesOnly && aClause.getHead().getType() != TermType.QUERY_HEAD)
			    || (theTimeout != -1 && aTimer.elapsed(TimeUnit.MILLISECONDS) > theTimeout)) {
				aUnchecked.add(aClause);
				continue;
			}

			boolean aSubsumed = false;
			for (Clause aOther : aKept) {
				if (theSubsumption.subsumes(aOther, aClause)) {
					aSubsumed = true;
					break;
				}
			}
			if (aSubsumed) {
				continue;
			}

			aKept.removeIf(aOther -> theSubsumption.subsumes(aClause, aOther));
			aKept.add(aClause);
		}

		// the clauses keep their relative order
		final Set<Clause> aKeptSet = Sets.newHashSet(aKept);
		aKeptSet.addAll(aUnchecked);
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		for (Clause aClause : theClauses) {
			if (aKeptSet.contains(aClause)) {
				aResult.add(aClause);
			}
		}
		return aResult;
	}
}
