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
 * A data-structure for pre-processing a target pattern to quickly check whether a given source
 * pattern can embed into it
 *
 */
public class BGPEmbeddings {

    /**
     * The target pattern is not indexed here; the first call to map builds the index.
     */
    public static Mapper forQuery(Collection<? extends PlanNode> theQueryPattern) {
        return new Mapper(theQueryPattern);
    }

    /**
     * Mapper between two {@link PlanNode} patterns
     */
    public static final class Mapper {
        private boolean mPartial = false;
        private boolean mSupportVarToConstantMapping = false;
        private final Collection<? extends PlanNode> mQueryPattern;
        /**
         * Stays null until index() runs. Constant predicates are keyed by their index, and every
         * scan with a variable predicate is keyed under 0.
         */
        private Multimap<Long, ScanNode> mPredicatesToNodes;

        Mapper(Collection<? extends PlanNode> theQueryPattern) {
            mQueryPattern = theQueryPattern;
        }

        /**
         * Indicates whether the {@code map}d for view patterns may map variables to constants.
         * Enables the rewriting of variable queries using constant queries. Users of this should
         * ensure that the find mapping is only used to re-write the query if all the mandatory
         * values are constants.
         *
         * For example, {@code ?x a dbr:Person} is a view for {@code :Alice a dbr:Person} though
         * the mapping only exists at the instance level and is not metadata level (thus might not
         * be present in the catalog) and it would be incorrect to claim {@code :Alice a
         * dbr:Person} as a certain answer
         *
         * @param theSupportVarToConstantMapping indicates whether variable-to-constant mappings
         *                                       are allowed
         * @return this embedding for further configuration
         *
         * @see Mapping#inverse()
         */
        public Mapper varToConstants(boolean theSupportVarToConstantMapping) {
            mSupportVarToConstantMapping = theSupportVarToConstantMapping;
            return this;
        }

        /**
         * Indicates that the view pattern need not be embeddable in the target pattern.
         */
        public Mapper partial() {
            mPartial = true;
            return this;
        }

        /**
         * Indicates whether the {@link Mapper} has been configured for embedding
         *
         * @return true once the target pattern has been indexed
         */
        private boolean ready() {
            return mPredicatesToNodes != null;
        }

        /**
         * Build an index over target pattern to allow incoming view patterns to be embedded to
         * find repeated embeddings
         *
         * @param theViewPattern the pattern to map from
         * @return all the mappings from the view pattern to the target pattern
         */
        public Mappings map(Collection<? extends PlanNode> theViewPattern) {
            // The index is built once and reused by every later map call on this Mapper.
            if (!ready()) {
                index();
            }

            // If the view cannot possibly embed, the result is an empty Mappings that still
            // carries the view pattern for rendering.
            if (!ready() || !precheck(theViewPattern)) {
                return new Mappings(theViewPattern, Collections.<Mapping>emptyList());
            }

            // The raw cast treats every view node as a ScanNode from here on.
            return mappings((Collection) theViewPattern);
        }

        /**
         * Index the target pattern
         */
        private void index() {
            // Sized for one key per query node, with about two scans expected per predicate.
            mPredicatesToNodes = ArrayListMultimap.create(mQueryPattern.size(), 2);

            for (PlanNode aNode : mQueryPattern) {
                if (!(aNode instanceof ScanNode)) {
                    continue;
                }

                ScanNode aScan = (ScanNode) aNode;

                mPredicatesToNodes.put(aScan.getPredicate().isConstant() ?
                                         aScan.getPredicate().getIndex() :
                                        // use a 0 to store all the scans with variable predicates
                                        0L,
                                        aScan);
            }
        }

        /**
         * Check that non-variable terms in the view pattern can be mapped to the query pattern
         * @param theViewPattern the pattern being mapped from
         * @return true/false
         */
        private boolean precheck(Collection<? extends PlanNode> theViewPattern) {
            // A view with more nodes than the query is rejected outright, even when partial() is
            // set.
            if (theViewPattern.size() > mQueryPattern.size()) {
                return false;
            }

            // Only constant view predicates are checked against the index. A variable predicate
            // can match any target scan, so it cannot fail here.
            return theViewPattern.stream()
                                 .filter(n -> n instanceof ScanNode)
                                 .map(ScanNode.class::cast)
                                 .map(ScanNode::getPredicate)
                                 .filter(QueryTerm::isConstant)
                                 .allMatch(p -> mPredicatesToNodes.containsKey(p.getIndex()));
        }

        /**
         * Determine all the mappings from the view pattern to the query pattern
         *
         * @param theViewPattern the pattern to map from
         * @return all the forward mappings
         */
        private Mappings mappings(Collection<ScanNode> theViewPattern) {
            List<Mapping> aMappings = Lists.newArrayList();
            // View scans are matched in this order, and a Node's depth is a position in this list.
            List<ScanNode> aScans = order(theViewPattern);

            if (aScans.isEmpty()) {
                return new Mappings(theViewPattern, Collections.singletonList(Mapping.EMPTY));
            }

            Deque<Node> aTodo = Queues.newArrayDeque();
            // The root starts at depth 0 with no bindings and no matched scans.
            aTodo.add(new Node(Mapping.EMPTY, 0, null, null));
            Node aNext;

            while ((aNext = aTodo.poll()) != null) {
                ScanNode aNextViewScan = aScans.get(aNext.depth());

                for (ScanNode aTargetScan : matchingScans(aNextViewScan)) {
                    Mapping aExtension = extend(aNext.mapping(), aNextViewScan, aTargetScan);

                    if (aExtension != null) {
                        // A mapping is recorded only once it has been extended through the last
                        // view scan. Shorter extensions are either pushed for further search or
                        // dropped.
                        if (aNext.depth() >= aScans.size() - 1) {
                            aMappings.add(aExtension);
                        }
                        else {
                            // use depth-first (not breadth first) order to find all mappings
                            aTodo.addFirst(new Node(aExtension, aNext.depth()+1, aNextViewScan, aTargetScan));
                        }
                    }
                }
            }

            return new Mappings(theViewPattern, aMappings);
        }

        /**
         * Order the patterns for mapping. Currently, the order is daft and dependent on the data
         * structure used for the original view pattern
         *
         * @todo: determine optimal mapping order
         * @param theViewPattern the pattern to reorder
         * @return the nodes in mapping order
         */
        private List<ScanNode> order(Collection<ScanNode> theViewPattern) {
            if (theViewPattern instanceof List) {
                return (List) theViewPattern;
            }

            return ImmutableList.copyOf(theViewPattern);
        }

        /**
         * Find all the scans in the target pattern that match a given view scan (same predicate)
         *
         * @param theViewScan the view scan to be mapped
         * @return the matching scans from the target pattern
         */
        private Collection<ScanNode> matchingScans(ScanNode theViewScan) {
            // A variable view predicate has to be tried against every target scan. A constant one
            // only needs its index bucket, which precheck has already shown is non-empty.
            return theViewScan.getPredicate().isVariable() ?
                               mQueryPattern.stream()
                                            .filter(n -> n instanceof ScanNode)
                                            .map(ScanNode.class::cast)
                                            .collect(Collectors.toList()) :
                               mPredicatesToNodes.get(theViewScan.getPredicate().getIndex());
        }

        /**
         * Add the mapping {@code theFrom -> theTo} to the {@code thePartialMapping}
         *
         * @param thePartialMapping the base mapping
         * @param theFrom the view scan added to the mapping
         * @param theTo the target scan added to the mapping
         * @return the extended mapping, or {@code null} if the scans cannot be mapped
         */
        private Mapping extend(Mapping thePartialMapping, ScanNode theFrom, ScanNode theTo) {
            // Each attempt starts a fresh map, so a rejected target scan leaves the partial
            // mapping untouched for the next candidate.
            IntObjectBiMap<QueryTerm> aNext = new IntObjectBiMap();

            // Predicates are always matched with partial off, so a constant view predicate never
            // maps onto a variable target predicate. Subject, object and context follow mPartial.
            if (!extend(thePartialMapping, aNext, theFrom.getSubject(), theTo.getSubject(), mPartial) ||
                !extend(thePartialMapping, aNext, theFrom.getPredicate(), theTo.getPredicate(), false) ||
                !extend(thePartialMapping, aNext, theFrom.getObject(), theTo.getObject(), mPartial) ||
                !extend(thePartialMapping, aNext, theFrom.getContext(), theTo.getContext(), mPartial)) {
                return null;
            }

            // Bindings from the earlier scans take precedence over the new ones when the two are
            // combined.
            return Mapping.combine(thePartialMapping, new HPPCMapping(aNext));
        }

        /**
         * Try to determine whether {@code from} can be mapped onto {@code to}
         *
         * @param thePartialMapping an existing mapping considered before extending
         * @param theExtension a modifiable property map where the mapping is extended
         * @param theFrom the view pattern element to map
         * @param theTo the target pattern element to map to
         * @param thePartial whether we are only checking for a partial embedding
         * @return returns {@code true} if the element  can be mapped to the query pattern.
         */
        private boolean extend(Mapping thePartialMapping, IntObjectBiMap<QueryTerm> theExtension,
                               QueryTerm theFrom, QueryTerm theTo, boolean thePartial) {
            // A null term, such as an absent context, matches only another null term.
            if (theFrom == null) {
                return theTo == null;
            }

            if (theTo == null) {
               return false;
            }

            // @todo allow partial mappings? value view terms if they are not set?
            if (theFrom.isConstant()) {
                // Constants must be equal. A constant may stand against a target variable only in
                // partial mode.
                if (theTo.isConstant()) {
                    return Objects.equal(theFrom, theTo);
                }
                else {
                    return thePartial;
                }
            }

            // check for incompatible variable mappings which is generally invalid
            if (!mSupportVarToConstantMapping && theFrom.isVariable() && theTo.isConstant()) {
                return false;
            }

            // check the existing mapping for a non-conflicting value
            QueryTerm aExisting = thePartialMapping.apply(theFrom.getName());

            // A variable bound by an earlier scan must map to the same target term again.
            if (aExisting != null) {
                return aExisting.equals(theTo);
            }
            else {
                // if the mapping is new, check if the reverse mapping exists in the global mapping.
                // This indicates that the variable is already used by the query pattern and not
                // valid to invert it for a new query term
                int aPrevious = thePartialMapping.inverse().applyAsInt(theTo);

                if (aPrevious >= 0 && aPrevious != theFrom.getName()) {
                    return false;
                }

                // Also, since this is new mapping, it should not conflict with the partially built
                // mapping being extended.
                aExisting = theExtension.put(theFrom.getName(), theTo);

                return aExisting == null || aExisting.equals(theTo);
            }
        }

        /**
         * Information used during the mapping process including the extended mapping, the position
         * in the match order, and the scan matched at the given step.
         */
        private static final class Node {
            private final Mapping mMapping;
            private final int mDepth;
            private final ScanNode mFrom; // null for root
            private final ScanNode mTo; // null for root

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
     * The representation of one or more mappings from a view pattern to a target pattern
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
         * Lists the view pattern, then each mapping as "?from -> ?to" lines, with mappings
         * separated by "--".
         */
        public String render(final PlanVarInfo theFromInfo, final PlanVarInfo theToInfo) {
            return "Pattern:\n" + Joiner.on('\n').join(mPattern) + "\nMappings: [\n" +
                   Joiner.on("\n--")
                         .join(Iterables.transform(mMappings,
                                                   m -> BGPEmbeddings.Mappings.this.render(m, theFromInfo, theToInfo)))
                   + "\n]";
        }

        private String render(IntFunction<QueryTerm> theMapping, final PlanVarInfo theFromInfo, final PlanVarInfo theToInfo) {
            // A variable that appears in several pattern nodes is rendered only once per mapping.
            Set<QueryTerm> aRendered = Sets.newHashSet();
            StringBuilder aBuilder = new StringBuilder();

            mPattern.forEach(s -> s.getAllVars()
                    .forEach(v -> render(Expressions.variable(v), theMapping, theFromInfo, theToInfo, aRendered, aBuilder)));

            return aBuilder.toString();
        }

        private void render(QueryTerm theTerm, IntFunction<QueryTerm> theMapping, PlanVarInfo theFromInfo, PlanVarInfo theToInfo, Set<QueryTerm> theRendered, StringBuilder theBuilder) {
            // add returns false for a term already rendered, which skips duplicates.
            if (theTerm != null && theTerm.isVariable() && theRendered.add(theTerm)) {
                QueryTerm aMapped = theMapping.apply(theTerm.getName());

                theBuilder.append('\n')
                          .append(render(theTerm, theFromInfo))
                          .append(" -> ")
                          .append(render(aMapped, theToInfo));
            }
        }

        private String render(QueryTerm theTerm, PlanVarInfo theVarInfo) {
            if (theTerm.isConstant()) {
                return theTerm.toString();
            }
            else {
                return "?" + theVarInfo.getName(theTerm.getName());
            }
        }
    }

    /**
     * A generic mapping interface that supports composition and inverse functionality. Possible
     * implementations may be stateless lambdas, stateless, lambdas but compose to tree-like state,
     * etc.
     */
    public static interface Mapping extends IntFunction<QueryTerm> {
        /**
         * A mapping that maps nothing
         */
        public static final Mapping EMPTY = new Mapping() {
            @Override
            public ToIntFunction<QueryTerm> inverse() {
                return t -> -1;
            }

            @Override
            public QueryTerm apply(int theValue) {
                return null;
            }
        };

        /**
         * Returns the reverse mapping. If the forward mapping is {@code t0 -> t1} then the inverse
         * maps {@code t1 -> v0} where {@code v0 > -1}
         *
         * @return the reverse mapping
         */
        ToIntFunction<QueryTerm> inverse();

        /**
         * Combines two mappings into a single mapping where {@code first} is preferred for
         * defined forward mappings and extra, unmapped terms are added
         *
         * @param theFirst  the base (and possibly partial) mapping
         * @param theSecond the extension (and possibly partial) mapping
         * @return the combined mapping
         */
        static Mapping combine(Mapping theFirst, Mapping theSecond) {
            // Returning the other mapping as is avoids wrapping the empty one, so the first extend
            // yields a plain HPPCMapping.
            if (theFirst == EMPTY) {
                return theSecond;
            }

            if (theSecond == EMPTY) {
                return theFirst;
            }

            // The result is a lazy chain that copies nothing. Each extend adds one level, so after
            // three view scans a lookup may consult up to three backing maps.
            return new Mapping() {
                @Override
                public ToIntFunction<QueryTerm> inverse() {
                    return t -> {
                        int aVar = theFirst.inverse().applyAsInt(t);
                        return aVar >= 0 ? aVar : theSecond.inverse().applyAsInt(t);
                    };
                }

                @Override
                public QueryTerm apply(int theValue) {
                    QueryTerm aThis = theFirst.apply(theValue);
                    return aThis != null ? aThis : theSecond.apply(theValue);
                }
            };
        }
    }

    /**
     * {@link Mapping} backed by an HPPC {@link IntObjectBiMap}. The BiMap is required both for
     * forward mapping and reverse mapping operations
     */
    private static final class HPPCMapping implements Mapping {
        private final IntObjectBiMap<QueryTerm> mMapping;

        HPPCMapping(IntObjectBiMap<QueryTerm> theMapping) {
            mMapping = theMapping;
        }

        @Override
        public ToIntFunction<QueryTerm> inverse() {
            // Absent terms yield -1, matching the EMPTY convention. Valid variable ids are assumed
            // to be >= 0.
            return t -> mMapping.inverse().getOrDefault(t, -1);
        }

        @Override
        public QueryTerm apply(int theVar) {
            return mMapping.get(theVar);
        }
    }
}
