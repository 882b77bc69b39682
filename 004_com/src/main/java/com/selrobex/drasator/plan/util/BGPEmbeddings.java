/*
 * Finds ways to map the variables of a view pattern onto terms of a query pattern so that each
 * view scan lands on a query scan. Mapper indexes the query's scans by constant predicate index on
 * the first map call, rejects hopeless views with a cheap precheck, and then runs a depth-first
 * search that extends a Mapping one view scan at a time. Each complete extension is collected into
 * Mappings. A Mapping sends a variable id to a term (null when unbound), and its inverse sends a
 * term back to a variable id (-1 when absent). Two options loosen term matching: varToConstants
 * and partial.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.hppc.IntObjectBiMap;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utilities for finding possible homomorphic mappings between BGPs.
 */
public class BGPEmbeddings {


	public static Mapper forQuery(Collection<? extends PlanNode> theQueryPattern) {
		return new Mapper(theQueryPattern);
	}

	public static final class Mapper {
		/**
		 * When false, a view variable may not be bound to a query constant.
		 */
		private boolean mSupportVarToConstantMapping = false;
		private boolean mPartial = false;
		private final Collection<? extends PlanNode> mQueryPattern;
		/**
		 * Null until index() runs, which ready() checks. It is built once per Mapper and reused by
		 * later map calls. Scans with a variable predicate are keyed under 0L.
		 */
		private Multimap<Long, ScanNode> mPredicatesToNodes;

		Mapper(Collection<? extends PlanNode> theQueryPattern) {
			mQueryPattern = theQueryPattern;
		}

		public Mapper varToConstants(boolean theSupportVarToConstantMapping) {
			mSupportVarToConstantMapping = theSupportVarToConstantMapping;
			return this;
		}

		/**
		 * Indicates that the view pattern need not be embeddable in the target pattern: a constant view
		 * subject, object or context may then stand against a target variable.
		 */
		public Mapper partial() {
			mPartial = true;
			return this;
		}

		private boolean ready() {
			return mPredicatesToNodes != null;
		}

		public Mappings map(Collection<? extends PlanNode> theViewPattern) {
			if (!ready()) {
				index();
			}

			// The precheck fails when the view has more nodes than the query, or when some
			// constant view predicate has no query scan with the same index. In both cases the
			// result is empty without any search.
			if (ready() && precheck(theViewPattern)) {
				return mappings((Collection) theViewPattern);
			}
			else {
				// The empty result still carries the view pattern, so render can print it.
				return new Mappings(theViewPattern, Collections.emptyList());
			}
		}

		private void index() {
			// Pre-sized for one key per query node with about two scans per key.
			mPredicatesToNodes = ArrayListMultimap.create(mQueryPattern.size(), 2);
			for (PlanNode aNode : mQueryPattern) {
				if (!(aNode instanceof ScanNode)) {
					continue;
				}

				ScanNode aScan = (ScanNode) aNode;
				// Non-scan query nodes are skipped, so they can never be matched.
				mPredicatesToNodes.put(aScan.getPredicate().isConstant() ? aScan.getPredicate().getIndex() : 0L, aScan);
			}
		}

		private boolean precheck(Collection<? extends PlanNode> theViewPattern) {
			if (theViewPattern.size() > mQueryPattern.size()) {
				return false;
			}

			return theViewPattern.stream()
			                     .filter(ScanNode.class::isInstance)
			                     .map(ScanNode.class::cast)
			                     .map(ScanNode::getPredicate)
			                     .filter(QueryTerm::isConstant)
			                     .allMatch(p -> mPredicatesToNodes.containsKey(p.getIndex()));
		}

		private Mappings mappings(Collection<ScanNode> theViewPattern) {
			List<Mapping> aMappings = Lists.newArrayList();

			// View scans are searched in the collection's iteration order; a List is used as is.
			List<ScanNode> aScans = order(theViewPattern);
			Deque<Node> aTodo = Queues.newArrayDeque();

			// An empty view has exactly one embedding, the empty mapping.
			if (aScans.isEmpty()) {
				aMappings.add(Mapping.EMPTY);
			}
			else {
				aTodo.add(new Node(Mapping.EMPTY, 0, null, null));
			}

			// poll takes from the front and children are pushed with addFirst, so the search is
			// depth first. Each Node's depth is the index of the next view scan to match.
			while (true) {
				final Node aNext = aTodo.poll();
				if (aNext == null) {
					break;
				}

				final ScanNode aNextViewScan = aScans.get(aNext.depth());
				for (ScanNode aTargetScan : matchingScans(aNextViewScan)) {
					final Mapping aExtension = extend(aNext.mapping(), aNextViewScan, aTargetScan);
					if (aExtension != null) {
						// After the last view scan, the extension is a complete mapping; otherwise
						// it is pushed for the next depth.
						if (aNext.depth() >= aScans.size() - 1) {
							aMappings.add(aExtension);
						}
						else {
							aTodo.addFirst(new Node(aExtension, aNext.depth() + 1, aNextViewScan, aTargetScan));
						}
					}
				}
			}

			return new BGPEmbeddings.Mappings(theViewPattern, aMappings);
		}

		private List<ScanNode> order(Collection<ScanNode> theViewPattern) {
			if (theViewPattern instanceof List) {
				return (List)theViewPattern;
			}
			else {
				return ImmutableList.copyOf(theViewPattern);
			}
		}

		private Collection<ScanNode> matchingScans(ScanNode theViewScan) {
			// A view scan with a variable predicate is tried against every query scan. A constant
			// predicate only matches query scans indexed under the same predicate index.
			return theViewScan.getPredicate().isVariable()
			       ? mQueryPattern.stream().filter(ScanNode.class::isInstance).map(ScanNode.class::cast).collect(Collectors.toList())
			       : mPredicatesToNodes.get(theViewScan.getPredicate().getIndex());
		}

		/**
		 * Matches subject, predicate, object and context in that order and stops at the first
		 * failure. The predicate never uses partial matching. New bindings go into a fresh bimap
		 * that is layered over the previous mapping.
		 */
		private Mapping extend(Mapping thePartialMapping, ScanNode theFrom, ScanNode theTo) {
			final IntObjectBiMap<QueryTerm> aNext = new IntObjectBiMap<>();
			return extend(thePartialMapping, aNext, theFrom.getSubject(), theTo.getSubject(), mPartial)
			       && extend(thePartialMapping, aNext, theFrom.getPredicate(), theTo.getPredicate(), false)
			       && extend(thePartialMapping, aNext, theFrom.getObject(), theTo.getObject(), mPartial)
			       && extend(thePartialMapping, aNext, theFrom.getContext(), theTo.getContext(), mPartial)
			       ? Mapping.combine(thePartialMapping, new BGPEmbeddings.HPPCMapping(aNext))
			       : null;
		}

		private boolean extend(Mapping thePartialMapping, IntObjectBiMap<QueryTerm> theExtension, QueryTerm theFrom, QueryTerm theTo,
		                       boolean thePartial) {
			// Constants and null positions must be equal. For example, both contexts null matches.
			// In partial mode, a non-null constant may also face a non-null target variable.
			if (theFrom == null || theFrom.isConstant()) {
				// in partial mode a constant may stand against a target variable
				return Objects.equal(theFrom, theTo) || (thePartial && theFrom != null && theTo != null && !theTo.isConstant());
			}
			else if (!mSupportVarToConstantMapping && theFrom.isVariable() && theTo.isConstant()) {
				return false;
			}

			// A variable bound by an earlier scan must map to the same target again.
			QueryTerm aExisting = thePartialMapping.apply(theFrom.getName());
			if (aExisting != null) {
				return aExisting.equals(theTo);
			}

			// A target that an earlier scan or this scan already assigned to a different variable is
			// rejected, so two variables never share a target.
			int aPrevious = thePartialMapping.inverse().applyAsInt(theTo);
			if (aPrevious >= 0 && aPrevious != theFrom.getName()) {
				return false;
			}
			// This check covers bindings made earlier in the same scan.
			int aInScan = theExtension.inverse().getOrDefault(theTo, -1);
			if (aInScan >= 0 && aInScan != theFrom.getName()) {
				return false;
			}

			// put returns the previous binding, which catches one variable used twice in a scan.
			// For view (?x p ?x) against target (a p b), the subject binds x to a; for the object,
			// put(x, b) returns a, which is not b, so the scan is rejected.
			aExisting = theExtension.put(theFrom.getName(), theTo);
			return aExisting == null || aExisting.equals(theTo);
		}

		/**
		 * Search state: the mapping so far and the next view-scan index. The scan pair that
		 * produced it is used only by toString.
		 */
		private static final class Node {
			private final Mapping mMapping;
			private final int mDepth;

			private final ScanNode mFrom;
			private final ScanNode mTo;

			Node(Mapping theMapping, int theDepth, ScanNode theFrom, ScanNode theTo) {
				mMapping = theMapping;
				mDepth = theDepth;
				mFrom = theFrom;
				mTo = theTo;
			}

			Mapping mapping() {
				return mMapping;
			}

			int depth() {
				return mDepth;
			}

			@Override
			public String toString() {
				return mFrom + " -> " + mTo;
			}
		}
	}

	/**
	 * Read-only collection of the mappings found, plus the view pattern for rendering; add is
	 * unsupported, as in AbstractCollection.
	 */
	public static final class Mappings extends AbstractCollection<Mapping> {
		private final Collection<? extends PlanNode> mPattern;
		private final Collection<Mapping> mMappings;

		Mappings(Collection<? extends PlanNode> thePattern, Collection<Mapping> theMappings) {
			mPattern = thePattern;
			mMappings = theMappings;
		}
		
		@Override
		public int size() {
			return mMappings.size();
		}

		@Override
		public Stream<Mapping> stream() {
			return mMappings.stream();
		}

		@Override
		public Iterator<Mapping> iterator() {
			return mMappings.iterator();
		}

		/**
		 * Prints the pattern one node per line, then each mapping separated by "--".
		 */
		public String render(PlanVarInfo theFromInfo, PlanVarInfo theToInfo) {
			return "Pattern:\n" +
			       Joiner.on('\n').join(mPattern) +
			       "\nMappings: [\n" +
			       Joiner.on("\n--").join(Iterables.transform(mMappings, m -> render(m, theFromInfo, theToInfo))) +
			       "\n]";
		}

		/**
		 * The set makes sure each variable is printed once per mapping even when several nodes
		 * share it.
		 */
		private String render(IntFunction<QueryTerm> theMapping, PlanVarInfo theFromInfo, PlanVarInfo theToInfo) {
			Set<QueryTerm> aRendered = Sets.newHashSet();

			StringBuilder aBuilder = new StringBuilder();
			mPattern.forEach(s -> s.getAllVars()
			                       .forEach(v -> render(Expressions.variable(v.intValue()), theMapping, theFromInfo, theToInfo, aRendered, aBuilder)));

			return aBuilder.toString();
		}

		private void render(QueryTerm theTerm,
		                    IntFunction<QueryTerm> theMapping,
		                    PlanVarInfo theFromInfo,
		                    PlanVarInfo theToInfo,
		                    Set<QueryTerm> theRendered,
		                    StringBuilder theBuilder) {
			if (theTerm != null && theTerm.isVariable()) {
				if (theRendered.add(theTerm)) {
					QueryTerm aMapped = theMapping.apply(theTerm.getName());
					theBuilder.append('\n').append(render(theTerm, theFromInfo)).append(" -> ").append(render(aMapped, theToInfo));
				}
			}
		}

		/**
		 * Constants print through toString; variables print as "?" plus their name from the given
		 * var info.
		 */
		private String render(QueryTerm theTerm, PlanVarInfo theVarInfo) {
			return theTerm.isConstant() ? theTerm.toString() : "?" + theVarInfo.getName(theTerm.getName());
		}
	}

	/**
	 * apply returns null for an unbound variable; inverse returns -1 for an unmapped term.
	 */
	public interface Mapping extends IntFunction<QueryTerm> {

		Mapping EMPTY = new Mapping() {
			public ToIntFunction<QueryTerm> inverse() {
				return t -> -1;
			}

			public QueryTerm apply(int value) {
				return null;
			}
		};

		ToIntFunction<QueryTerm> inverse();

		/**
		 * EMPTY acts as the identity. Otherwise the first mapping is consulted first and the
		 * second is the fallback, in both directions. Each search step adds one layer, so a lookup
		 * in an n-scan mapping can walk n layers.
		 */
		static Mapping combine(Mapping theFirst, Mapping theSecond) {
			if (theFirst == EMPTY) {
				return theSecond;
			}
			else if (theSecond == EMPTY) {
				return theFirst;
			}

			return new Mapping() {
				public ToIntFunction<QueryTerm> inverse() {
					return t -> {
						int aVar = theFirst.inverse().applyAsInt(t);
						return aVar >= 0 ? aVar : theSecond.inverse().applyAsInt(t);
					};
				}

				public QueryTerm apply(int theValue) {
					QueryTerm aThis = theFirst.apply(theValue);
					return aThis != null ? aThis : theSecond.apply(theValue);
				}
			};
		}
	}

	/**
	 * Wraps one scan's bindings in a bimap; inverse falls back to -1 for terms that are not
	 * mapped.
	 */
	private static final class HPPCMapping implements Mapping {
		private final IntObjectBiMap<QueryTerm> mMapping;

		HPPCMapping(IntObjectBiMap<QueryTerm> theMapping) {
			mMapping = theMapping;
		}

		public ToIntFunction<QueryTerm> inverse() {
			return t -> mMapping.inverse().getOrDefault(t, -1);
		}

		@Override
		public QueryTerm apply(int theVar) {
			return mMapping.get(theVar);
		}
	}
}
