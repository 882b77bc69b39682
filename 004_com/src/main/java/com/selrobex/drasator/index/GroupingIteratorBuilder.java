/*
 * Builds a sorted iterator over index entries for a target order of arity 0 to 2, reading the
 * target directly when the reader stores it or an order that can stand in for it, and otherwise
 * aggregating a finer stored order on the fly. In that fallback, iterator() looks up the static
 * GROUP_TABLE by target order and then by source order, keeps the stored source of lowest arity,
 * and opens it through createSourceIterator with the bounds placed at that order's positions. It
 * then wraps the source in a streaming counting or grouping iterator driven by the entry's
 * GroupingSpec functions. Bounds set through first, second, context or contexts are only recorded,
 * and iterator() reads them when it runs.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.google.common.collect.ImmutableSet;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Special iterator builder that streams sorted relations, aggregating the sources on the fly to construct a sorted stream of
 * aggregate data or aggregate and count data.
 */
final class GroupingIteratorBuilder<T extends SupportsContext> implements IteratorBuilder<T> {

    /**
     * The reader supplies both the set of stored orders and every source iterator; mTargetOrder is
     * the order results come out in, and mCountsRequired chooses counting over plain grouping.
     */
    private final IndexReader mReader;
    private final IndexOrder mTargetOrder;
    private final CountsRequired mCountsRequired;
    private final BackendCache mCache;

    /**
     * Three functions that fold entries of a source order (I) into entries of a target order (T).
     * mMinInputFromOutput builds the lowest source key in a given output's group, keeping the
     * target's leading fields and zeroing the rest. mAssignCount builds the output for a group
     * from one of its source entries and a count. mIncrement builds a source key just past the
     * current group by adding one to the last grouped field: the context for arity 0, x for arity
     * 1, y for arity 2.
     */
    private static final class GroupingSpec<T, I> {
        final Function<T, I> mMinInputFromOutput;
        final BiFunction<I, Long, T> mAssignCount;
        final Function<I, I> mIncrement;

        GroupingSpec(Function<T, I> theMinInputFromOutput, BiFunction<I, Long, T> theAssignCount, Function<I, I> theIncrement) {
            mMinInputFromOutput = theMinInputFromOutput;
            mAssignCount = theAssignCount;
            mIncrement = theIncrement;
        }

        /**
         * Plain grouping has no count to report, so each output is built with a count of 1.
         */
        Function<I, T> getOutputWithoutCount() {
            return input -> mAssignCount.apply(input, 1L);
        }

        /**
         * Two-level lookup: the outer key is the needed (target) order and the inner key is the
         * existing (source) order. It yields null when the target has no inner map, as for ternary
         * targets, or when that source cannot feed it. The cast is unchecked, so the caller's type
         * arguments must match the stored spec.
         */
        private static <T extends IndexCount, I> GroupingSpec<T, I> get(IndexOrder theExistingOrder, IndexOrder theNeededOrder) {
            final EnumMap<IndexOrder, GroupingSpec> aOrderMap = GROUP_TABLE.get(theNeededOrder);
            return aOrderMap == null ? null : (GroupingSpec<T, I>) aOrderMap.get(theExistingOrder);
        }


    }

    /**
     * This spec table is used for both grouping (counts = false) and grouping-and-counting (counts = true).
     */
    private static final EnumMap<IndexOrder, EnumMap<IndexOrder, GroupingSpec>> GROUP_TABLE;

    static {
        // Built once at class load; a target gets an inner map only when initSpec returns one, so
        // ternary orders have no entry.
        GROUP_TABLE = new EnumMap<>(IndexOrder.class);
        for (IndexOrder aOrder : IndexOrder.values()) {
            final EnumMap<IndexOrder, GroupingSpec> aAggregationSpecMap = initSpec(aOrder);
            if (aAggregationSpecMap != null) {
                GROUP_TABLE.put(aOrder, aAggregationSpecMap);
            }
        }
    }

    /**
     * Inner map for one target: each order of equal or higher arity that specFor can fold into it.
     * The map can be empty if specFor rejects every candidate, and iterator() then finds no source
     * and throws.
     */
    private static EnumMap<IndexOrder, GroupingSpec> initSpec(IndexOrder theTarget) {

        if (theTarget.isTernary()) {
            // ternary already all grouped and counted in the index
            return null;
        }

        EnumMap<IndexOrder, GroupingSpec> aTargetMap = new EnumMap<>(IndexOrder.class);

        // Lower-arity candidates are skipped because specFor never aggregates upwards; equal arity
        // is kept, so a source can feed a target of its own size when specFor accepts it.
        Stream.of(IndexOrder.values())
                .filter(theCandidate -> theCandidate.getArity() >= theTarget.getArity())
                .forEach(theSource -> {
                    final GroupingSpec aSpec = specFor(theTarget, theSource);
                    if (aSpec != null) {
                        aTargetMap.put(theSource, aSpec);
                    }
                });

        return aTargetMap;
    }

    /**
     * Chooses the spec by target arity and then by source arity, taking a binary or quad
     * transformer for the source order to create and read source keys. Arity 0 needs a
     * context-first source, arity 1 needs the target to be the source's unary prefix, and arity 2
     * needs its binary prefix; every other pairing returns null.
     */
    private static GroupingSpec specFor(IndexOrder theTarget, IndexOrder theSource) {
        switch (theTarget.getArity()) {
            case 0: {
                if (theSource.isContextFirst()) {
                    // this is the only possibility for a grouping target at arity 0.
                    switch (theSource.getArity()) {
                        case 1: {
                            // Example: a source entry with context 5 gives the min key
                            // UnaryCounts.create(0, 0, 5), the output ContextCounts.create(count,
                            // 5) and the increment key UnaryCounts.create(0, 6).
                            return new GroupingSpec<UnaryCounts, UnaryCounts>(
                                    u -> UnaryCounts.create(0, 0, u.getContext()),
                                    (u, c) -> {
                                        return ContextCounts.create(c, u.getContext());
                                    },
                                    u -> UnaryCounts.create(0, u.getContext() + 1));
                        }
                        case 2: {
                            final BinaryTransformer aT2 = BinaryTransformers.getTransformer(theSource);
                            return new GroupingSpec<Mutable.MutableContextCounts, BinaryCounts>(
                                    b -> aT2.create(0, 0, 0, b.getContext()),
                                    (b, c) -> ContextCounts.create(c, b.getContext()),
                                    b -> aT2.create(0, 0, b.getContext() + 1));
                        }
                        case 3: {
                            final QuadTransformer aT3 = QuadTransformers.getTransformer(theSource);
                            return new GroupingSpec<ContextCount, Quad>(
                                    q -> aT3.create(0, 0, 0, q.getContext()),
                                    (q, c) -> ContextCounts.create(c, q.getContext()),
                                    q -> aT3.create(0, 0, 0, q.getContext()+1));
                        }
                        default: {
                            return null;
                        }
                    }
                }
                break;
            }
            case 1: {
                // A group is then a run of source entries sharing the target's leading value.
                if (theTarget == IndexOrders.getUnaryPrefix(theSource)) {
                    switch (theSource.getArity()) {
                        case 1: {
                            assert !theTarget.hasContext();
                            // Example for a target without context: an entry with x 7 and context
                            // 3 gives the min key (7, 0, 3), the output (7, count, -2) and the
                            // increment (8, 0, -2). The min key keeps the real context, while the
                            // output and the increment pass through context().
                            return new GroupingSpec<UnaryCounts,UnaryCounts>(
                                    u -> UnaryCounts.create(u.getX(), 0, u.getContext()),
                                    (u, c) -> UnaryCounts.create(u.getX(), c, context(u, theTarget)),
                                    u -> UnaryCounts.create(u.getX() + 1, 0, context(u, theTarget))
                            );
                        }
                        case 2: {
                            final BinaryTransformer aSourceT = BinaryTransformers.getTransformer(theSource);
                            return new GroupingSpec<Mutable.MutableUnaryCounts,BinaryCounts>(
                                    b -> aSourceT.create(b.getX(), 0, 0, context(b, theTarget)),
                                    (u, c) -> UnaryCounts.create(aSourceT.getX(u), c, context(u, theTarget)),
                                    b -> aSourceT.create(aSourceT.getX(b)+1, 0, 0, context(b, theTarget))
                            );
                        }
                        case 3: {
                            final QuadTransformer aSourceT = QuadTransformers.getTransformer(theSource);
                            return new GroupingSpec<Mutable.MutableUnaryCounts,Quad>(
                                    b -> aSourceT.create(b.getX(), 0, 0, context(b, theTarget)),
                                    (q, c) -> UnaryCounts.create(aSourceT.getX(q), c, context(q, theTarget)),
                                    q -> aSourceT.create(aSourceT.getX(q)+1, 0, 0, context(q, theTarget))
                            );
                        }
                        default: {
                            return null;
                        }
                    }
                }
                break;
            }
            case 2: {
                final BinaryTransformer aTargetT = BinaryTransformers.getTransformer(theTarget);
                // aTargetT reads the two target fields from outputs, and aSourceT builds and reads
                // source keys.
                if (theTarget == IndexOrders.getBinaryPrefix(theSource)) {
                    switch (theSource.getArity()) {
                        case 2: {
                            assert !theTarget.hasContext();
                            final BinaryTransformer aSourceT = BinaryTransformers.getTransformer(theSource);
                            // Example: an output with x 4 and y 9 gives the min source key (4, 9,
                            // 0), and a source entry at (4, 9) gives the increment (4, 10, 0), the
                            // first key of the next y group.
                            return new GroupingSpec<BinaryCounts,BinaryCounts>(
                                    b -> aSourceT.create(aTargetT.getX(b), aTargetT.getY(b), 0, context(b, theTarget)),
                                    (b, c) -> aTargetT.create(aSourceT.getX(b), aSourceT.getY(b), c, context(b, theTarget)),
                                    b -> aSourceT.create(aSourceT.getX(b), aSourceT.getY(b) + 1, 0, context(b, theTarget))
                            );
                        }
                        case 3: {
                            final QuadTransformer aSourceT = QuadTransformers.getTransformer(theSource);
                            return new GroupingSpec<BinaryCounts,Quad>(
                                    b -> aSourceT.create(aTargetT.getX(b), aTargetT.getY(b), 0, context(b, theTarget)),
                                    (q, c) -> aTargetT.create(aSourceT.getX(q), aSourceT.getY(q), c, context(q, theTarget)),
                                    q -> aSourceT.create(aSourceT.getX(q), aSourceT.getY(q) + 1, 0, context(q, theTarget))
                            );
                        }
                        default: {
                            return null;
                        }
                    }
                }
                break;
            }
            default: {
                // Doesn't aggregate upwards.
                break;
            }
        }
        return null;
    }

    /**
     * Outputs built for an order without context all carry -2, whatever the source entry's
     * context.
     */
    private static long context(SupportsContext theElement, IndexOrder theOrder) {
        return theOrder.hasContext()? theElement.getContext() : -2L;
    }

    /**
     * x and y are the first and second bounds, both starting at 0; createSourceIterator decides
     * which source position each one binds.
     */
    protected long x = 0L;
    protected long y = 0L;
    /**
     * Context bound, held as an array. It starts as a one-element array holding -1, and iterator()
     * tests it with ID.isWildcard before taking the single-context path.
     */
    private long[] c = {-1L};

    GroupingIteratorBuilder(final IndexReader theReader, IndexOrder theAggregateOrder, CountsRequired theCountsRequired) {
        // Uses NaryIndex.DEFAULT_CACHE_SETTING as the cache.
        this(theReader, theAggregateOrder, theCountsRequired, NaryIndex.DEFAULT_CACHE_SETTING);
    }

    GroupingIteratorBuilder(final IndexReader theReader, IndexOrder theAggregateOrder, CountsRequired theCountsRequired, BackendCache theCache) {
        mReader = theReader;
        mTargetOrder = theAggregateOrder;
        mCountsRequired = theCountsRequired;
        mCache = theCache;
    }

    /**
     * <p>Return an iterator that streams the indexes ready to group the last field in order to get the group total.</p>
     * @return a grouping iterator.
     */
    @Override
    public SkippingIterator<T> iterator() {
        // aAggOrder is the key into GROUP_TABLE and may become context-first below; aOrder ends as
        // the source order to read.
        IndexOrder aAggOrder = mTargetOrder;
        IndexOrder aOrder = null;

        // if the index has the order we need, or has only a single context, use it directly.

        if (mReader.getOrders().contains(mTargetOrder)) {
            return IteratorBuilder.create(mReader, mTargetOrder, mCountsRequired, mCache)
                    .first(x).second(y).contexts(c).iterator();
        }
        else if (mReader.hasSingleContext()) {
            // If our database only has a single context, we can ignore the context dimension and use any other index.
            aOrder = IndexOrders.selectWithContext(mReader, mTargetOrder);

            if (aOrder != null) {
                return IteratorBuilder.create(mReader, aOrder, mCountsRequired, mCache)
                        .first(x).second(y).contexts(c).iterator();
            }

            aAggOrder = IndexOrders.makeContextFirstIf(mTargetOrder, IndexOrder::isContextLast);
        }
        else if (!ID.isWildcard(c) && c.length == 1) {
            // If we are looking at a single context, we need to promote the context to be first, since that way,
            // the results coming out will be sorted within each context and can be aggregated on-the-fly.
            aAggOrder = IndexOrders.makeContextFirstIf(mTargetOrder, IndexOrder::isContextLast);
            // The stored-order attempt uses the unmodified target; only if it fails does
            // aggregation use the context-first aAggOrder.
            aOrder = IndexOrders.selectOrder(mReader, mTargetOrder);

            if (aOrder != null) {
                return IteratorBuilder.create(mReader, aOrder, mCountsRequired, mCache)
                        .first(x).second(y).contexts(c).iterator();
            }
        }

        // Each branch above either returned or left aOrder null, so the loop below starts with no
        // source chosen.
        EnumMap<IndexOrder, GroupingSpec> aOrderMap = GROUP_TABLE.get(aAggOrder);

        GroupingSpec<?,?> aSpec = null;

        if (aOrderMap != null) {
            // Keeps the stored source of lowest arity. On ties the first in enum order wins,
            // because EnumMap iterates by ordinal and the comparison is strict.
            for (Map.Entry<IndexOrder, GroupingSpec> aEntry : aOrderMap.entrySet()) {
                if (mReader.getOrders().contains(aEntry.getKey())) {
                    if (aOrder == null || aEntry.getKey().getArity() < aOrder.getArity()) {
                        aOrder = aEntry.getKey();
                        aSpec = aEntry.getValue();
                    }
                }
            }
        }

        // Reached when aAggOrder has no inner map, as for a ternary target, or when none of its
        // sources is stored.
        if (aOrder == null) {
            throw new IllegalArgumentException(mTargetOrder + " cannot be aggregated on-the-fly from the existing indexes");
        }

        // Output ordering uses the original target, even when the table lookup used its
        // context-first form.
        final Comparator aAggregateComparator = IndexOrders.getComparator(mTargetOrder);

        final Comparator aPartialComparator = IndexOrders.getPartialComparator(aOrder, mTargetOrder); // the target index ignoring any context last field

        // Opened with the bounds mapped to the source order's positions.
        SkippingIterator aSourceIterator = createSourceIterator(aOrder);

        // Counting builds outputs with mAssignCount. Grouping gets mIncrement to step past a group
        // and builds every output with a count of 1.
        switch (mCountsRequired) {
            case Yes: {
                return new StreamingCountingIndexIterator(aAggregateComparator, aSourceIterator, aPartialComparator, aSpec.mMinInputFromOutput, aSpec.mAssignCount);
            }
            default: {
                return new StreamingGroupingIndexIterator(aAggregateComparator, aSourceIterator, aPartialComparator, aSpec.mMinInputFromOutput, aSpec.mIncrement, aSpec.getOutputWithoutCount());
            }
        }

    }


    /**
     * Example of fall-through: a target of arity 0 read from POS hits the default break in each
     * later case until OS and OSC leave the outer switch, and the final switch then binds x to the
     * first position.
     */
    private SkippingIterator<T> createSourceIterator(IndexOrder theOrder) {

        // Binds x and y to the positions they take in the source order; a case whose target arity is not handled
        // falls through to the next case.
        switch (theOrder) {
            case POS:
            case POSC: {

                // For some aggregations, we want to iterate P, O, S and for others, P, S, O

                // For P, Count(O) variables:

                switch (mTargetOrder.getArity()) {
                    case 1: {
                        // Asserts run only with -ea; they record which targets each case expects
                        // and check nothing otherwise.
                        assert ImmutableSet.of(IndexOrder.P, IndexOrder.PC, IndexOrder.P_NOC).contains(mTargetOrder);
                        // For this family, arity 1 binds x to the second position and arity 2
                        // binds x and y to the second and third.
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .second(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert ImmutableSet.of(IndexOrder.PO, IndexOrder.POC, IndexOrder.PO_NOC).contains(mTargetOrder);

                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .second(x).third(y).contexts(c).iterator();
                    }
                    default: {
                        break;
                    }
                }
            }
            case OSP:
            case OSPC: {

                switch (mTargetOrder.getArity()) {
                    case 1: {
                        // O by itself
                        assert ImmutableSet.of(IndexOrder.O, IndexOrder.OC, IndexOrder.O_NOC).contains(mTargetOrder);
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .third(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert ImmutableSet.of(IndexOrder.OS, IndexOrder.OC, IndexOrder.OS_NOC, IndexOrder.OSC).contains(mTargetOrder);
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .third(y).first(x).contexts(c).iterator();
                    }
                    default: {
                        break;
                    }
                }

            }
            case PSO:
            case PSOC: {

                // For some aggregations, we need by PS, O. In others, only P, O.
                assert ImmutableSet.of(
                        IndexOrder.P, IndexOrder.PC, IndexOrder.P_NOC,
                        IndexOrder.PS, IndexOrder.PSC, IndexOrder.PS_NOC).contains(mTargetOrder);

                switch (mTargetOrder.getArity()) {
                    case 1: {
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .second(x).contexts(c).iterator();
                    }
                    case 2: {

                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .first(x).second(y).contexts(c).iterator();
                    }
                    default: {
                        break;
                    }
                }
            }
            case SPC:
            case SP: {
                // we are targeting s or sp.
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        assert ImmutableSet.of(IndexOrder.S, IndexOrder.S_NOC).contains(mTargetOrder);
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .first(x).contexts(c).iterator();
                    }
                    case 2: {
                        // we need the subject first
                        assert !mTargetOrder.hasContext(); // can't aggregate across contexts except on the first field.
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                // we must order the subject first!
                                .first(x).second(y).contexts(c).iterator();
                    } default: {
                        break;
                    }
                }
            }
            case PO:
            case POC: {
                // we are targeting p or po.
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        assert ImmutableSet.of(IndexOrder.P, IndexOrder.P_NOC).contains(mTargetOrder);
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .second(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert !mTargetOrder.hasContext();
                        // need both p and o to be ordered first.
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .first(x).second(y).contexts(c).iterator();
                    } default: {
                        break;
                    }
                }
            }
            case PS:
            case PSC: {
                // we are targeting p or ps.
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .second(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert !mTargetOrder.hasContext();
                        // need both p and s to be ordered first.
                        return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                                .first(x).second(y).contexts(c).iterator();
                    } default: {
                        break;
                    }
                }
            }
            // OS and OSC leave the outer switch and take the arity rules at the end.
            case OSC:
            case OS: {
                break;
            }
            case SC:
            case S:
            case PC:
            case P:
            case OC:
            case O: {
                // Single-field sources have one place for a bound, so x goes to the first
                // position.
                return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                        .first(x).contexts(c).iterator();
            }
            default: {
                // Any other source binds x and y to the first two positions.
                return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                        .first(x).second(y).contexts(c).iterator();
            }
        }


        // Reached from OS and OSC and by falling through the cases above: arity 1 binds x to the
        // second position, arity 2 binds x and y to the first two, and any other arity binds x to
        // the first.
        switch (mTargetOrder.getArity()) {

            case 1: {
                return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                        .second(x).contexts(c).iterator();
            }
            case 2: {
                assert !mTargetOrder.hasContext(); // can't aggregate across contexts except on the first field.
                return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                        .first(x).second(y).contexts(c).iterator();
            }
            default: {
                return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mCache)
                        .first(x).contexts(c).iterator();
            }

        }
    }


    /**
     * Return an iterator over the contexts, in index order, and their counts.
     */
    static <T extends SupportsContext> SkippingIterator<ContextCount> selectGroupingContextIterator(final SkippingIterator<T> theBaseIterator) {
        // The spec is the SPO-source entry under target C, so the base iterator is compared as SPO
        // entries grouped by context; the assert checks that this entry exists. Each output
        // carries a count of 1.
        final GroupingSpec<Quad, ContextCount> aSpec = GroupingSpec.get(IndexOrder.SPO, IndexOrder.C);
        assert aSpec != null;
        return new StreamingGroupingIndexIterator(
                IndexOrders.getComparator(IndexOrder.C),
                theBaseIterator,
                IndexOrders.getPartialComparator(IndexOrder.SPO, IndexOrder.C),
                aSpec.mMinInputFromOutput,
                aSpec.mIncrement,
                aSpec.getOutputWithoutCount());

    }

    /**
     * Return an iterator over the contexts, in index order, and their counts.
     */
    static <T extends SupportsContext> SkippingIterator<ContextCount> selectCountingContextIterator(final SkippingIterator<T> theBaseIterator) {
        // Same lookup as the grouping variant, but outputs are built by mAssignCount, so each
        // context gets a count.
        final GroupingSpec<Quad, ContextCount> aSpec = GroupingSpec.get(IndexOrder.SPO, IndexOrder.C);
        assert aSpec != null;
        return new StreamingCountingIndexIterator(
                IndexOrders.getComparator(IndexOrder.C),
                theBaseIterator,
                IndexOrders.getPartialComparator(IndexOrder.SPO, IndexOrder.C),
                aSpec.mMinInputFromOutput,
                aSpec.mAssignCount);

    }

    /**
     * Setters only record values and return this, so bounds chain before iterator(), which reads
     * them.
     */
    @Override
    public IteratorBuilder<T> first(long theX) {
        x = theX;
        return this;
    }

    @Override
    public IteratorBuilder<T> second(long theY) {
        y = theY;
        return this;
    }

    /**
     * Always throws: GROUP_TABLE has no ternary targets, so a third bound has no place here.
     */
    @Override
    public IteratorBuilder<T> third(long theZ) {
        throw new IllegalArgumentException("This builder should not be used to build ternary index orders");
    }

    /**
     * Replaces any earlier contexts with a one-element array, which lets iterator() take the
     * single-context branch unless ID.isWildcard rejects the value.
     */
    @Override
    public IteratorBuilder<T> context(long theC) {
        c = new long[]{theC};
        return this;
    }

    /**
     * Stores the caller's array itself rather than a copy, so later changes to it reach the next
     * iterator() call; an array of length other than one skips the single-context branch.
     */
    @Override
    public IteratorBuilder<T> contexts(long[] theC) {
        c = theC;
        return this;
    }


}
