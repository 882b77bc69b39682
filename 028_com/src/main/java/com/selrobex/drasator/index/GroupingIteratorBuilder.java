/*
 * Builds iterators for an index order that the reader may not store, grouping a stored order's
 * elements on the fly instead of loading the whole index. iterator() first tries orders the reader
 * holds directly. Otherwise it picks a stored source order of equal or higher arity, fixes the
 * bound keys on it in createSourceIterator, and wraps it in a streaming grouping or counting
 * iterator driven by a GroupingSpec from the static GROUP_TABLE. Callers set x, y and the contexts
 * through the fluent setters before calling iterator(), which reads those fields.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancellationPoint;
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
 * <p>
 * An efficient index grouping, avoiding materializing the entire index in memory.
 * </p>
 *
 */
final class GroupingIteratorBuilder<T extends SupportsContext> implements IteratorBuilder<T> {

    /**
     * Two-level lookup: target order first, then source order, giving the functions that turn
     * source elements into target elements. Ternary targets never get an entry, and a source
     * appears under a target only when specFor produced a spec for that pair.
     */
    private static final EnumMap<IndexOrder, EnumMap<IndexOrder, GroupingSpec>> GROUP_TABLE = new EnumMap<>(IndexOrder.class);

    static {
        for (IndexOrder aOrder : IndexOrder.values()) {
            EnumMap<IndexOrder, GroupingSpec> aAggregationSpecMap = initSpec(aOrder);
            if (aAggregationSpecMap == null) {
                continue;
            }
            GROUP_TABLE.put(aOrder, aAggregationSpecMap);
        }
    }

    /**
     * Returns null for ternary targets so the static block skips them. Only candidates whose arity
     * is at least the target's are tried; for a unary target, sources of arity 1, 2 and 3 are each
     * passed to specFor.
     */
    private static EnumMap<IndexOrder, GroupingSpec> initSpec(IndexOrder theTarget) {
        if (theTarget.isTernary()) {
            return null;
        }
        EnumMap<IndexOrder, GroupingSpec> aTargetMap = new EnumMap<>(IndexOrder.class);
        Stream.of(IndexOrder.values())
                .filter(theCandidate -> theCandidate.getArity() >= theTarget.getArity())
                .forEach(theSource -> {
                    GroupingSpec aSpec = specFor(theTarget, theSource);
                    if (aSpec != null) {
                        aTargetMap.put(theSource, aSpec);
                    }
                });

        return aTargetMap;
    }

    /**
     * Chooses a spec by target arity and returns null when the source cannot feed the target.
     * Arity 0 needs a context-first source; arity 1 needs the target to be the source's unary
     * prefix; arity 2 needs it to be the binary prefix. Each spec has three functions: the lowest
     * source element for a given output, the output built from a source element and a count, and
     * the smallest source element past the current group.
     */
    private static GroupingSpec specFor(IndexOrder theTarget,
                                        IndexOrder theSource) {
        switch (theTarget.getArity()) {
            case 0: {
                if (theSource.isContextFirst()) {
                    switch (theSource.getArity()) {
                        case 1:
                            // Grouping by context alone: the seek position zeroes every key and
                            // keeps only the context. Increment raises the context by one, so from
                            // context 5 the next seek starts at context 6 with zero keys and skips
                            // the rest of group 5.
                            return new GroupingSpec<ContextCount, UnaryCount>((element, theCxt) -> UnaryCounts.create(0L, 0L, element.getContext()),
                                    (element, count) -> ContextCounts.create(count, element.getContext()),
                                    element -> UnaryCounts.create(0, element.getContext() + 1));
                        case 2:
                            BinaryTransformer aT2 = BinaryTransformers.getTransformer(theSource);
                            return new GroupingSpec<ContextCount, BinaryCount>((element, theCxt) -> aT2.create(0L, 0L, 0L, element.getContext()),
                                    (element, count) -> ContextCounts.create(count, element.getContext()),
                                    element -> aT2.create(0, 0, element.getContext() + 1));
                        case 3:
                            QuadTransformer aT3 = QuadTransformers.getTransformer(theSource);
                            return new GroupingSpec<ContextCount, Quad>((element, theCxt) -> aT3.create(0L, 0L, 0L, element.getContext()),
                                    (quad, count) -> ContextCounts.create(count, quad.getContext()),
                                    quad -> aT3.create(0, 0, 0, quad.getContext() + 1));
                    }
                }
                break;
            }
            case 1: {
                // Any other source whose unary prefix differs falls to the break and yields null.
                if (theTarget == IndexOrders.getUnaryPrefix(theSource)) {
                    switch (theSource.getArity()) {
                        case 1:
                            assert !theTarget.hasContext();
                            // The seek position takes its context from context(theCxt, ...), so a
                            // fixed external context overrides the one carried by the output
                            // element.
                            return new GroupingSpec<UnaryCount, UnaryCount>((element, theCxt) -> UnaryCounts.create(element.getX(), 0, context(theCxt, element, theTarget)),
                                    (element, count) -> UnaryCounts.create(element.getX(), count, context(element, theTarget)),
                                    element -> UnaryCounts.create(element.getX() + 1, 0, context(element, theTarget)));
                        case 2: {
                            BinaryTransformer aSourceT = BinaryTransformers.getTransformer(theSource);
                            return new GroupingSpec<UnaryCount, BinaryCount>((element, theCxt) -> aSourceT.create(element.getX(), 0L, 0L, context(theCxt, element, theTarget)),
                                    (element, count) -> UnaryCounts.create(aSourceT.getX(element), count, context(element, theTarget)),
                                    element -> aSourceT.create(aSourceT.getX(element) + 1, 0, 0, context(element, theTarget)));
                        }
                        case 3: {
                            QuadTransformer aSourceT = QuadTransformers.getTransformer(theSource);
                            return new GroupingSpec<UnaryCount, Quad>((element, theCxt) -> (aSourceT.create(element.getX(), 0, 0, context(theCxt, element, theTarget))),
                                    (quad, count) -> UnaryCounts.create(aSourceT.getX(quad), count, context(quad, theTarget)),
                                    quad -> aSourceT.create(aSourceT.getX(quad) + 1, 0, 0, context(quad, theTarget)));
                        }
                    }
                }
                break;
            }
            case 2: {
                // The target transformer is needed both to read the X and Y keys from
                // target-shaped elements when seeking and to build the target element with its
                // count.
                final BinaryTransformer aTargetT = BinaryTransformers.getTransformer(theTarget);
                if (theTarget == IndexOrders.getBinaryPrefix(theSource)) {
                    switch (theSource.getArity()) {
                        case 2: {
                            assert !theTarget.hasContext();
                            BinaryTransformer aSourceT = BinaryTransformers.getTransformer(theSource);
                            return new GroupingSpec<BinaryCount, BinaryCount>((element, theCxt) -> aSourceT.create(aTargetT.getX(element), aTargetT.getY(element), 0L, context(theCxt, element, theTarget)),
                                    (element, count) -> aTargetT.create(aSourceT.getX(element), aSourceT.getY(element), count, context(element, theTarget)),
                                    element -> aSourceT.create(aSourceT.getX(element), aSourceT.getY(element) + 1, 0, context(element, theTarget)));
                        }
                        case 3: {
                            QuadTransformer aSourceT = QuadTransformers.getTransformer(theSource);
                            return new GroupingSpec<BinaryCount, Quad>((element, theCxt) -> aSourceT.create(aTargetT.getX(element), aTargetT.getY(element), 0, context(theCxt, element, theTarget)),
                                    (quad, count) -> aTargetT.create(aSourceT.getX(quad), aSourceT.getY(quad), count, context(quad, theTarget)),
                                    quad -> aSourceT.create(aSourceT.getX(quad), aSourceT.getY(quad) + 1, 0, context(quad, theTarget)));
                        }
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * -2L marks the absence of an external context. Any other value wins outright, so an external
     * context of 7 gives 7 whatever the element holds. With -2L, the element's own context is used
     * only if the order carries contexts, and otherwise -2L comes back.
     */
    private static long context(long theExternalContext, SupportsContext theElement, IndexOrder theOrder) {
        if (theExternalContext != -2L) {
            return theExternalContext;
        }
        return theOrder.hasContext() ? theElement.getContext() : -2L;
    }

    /**
     * Same rule as the three-argument overload without an external context: the element's context
     * for orders with contexts, -2L otherwise.
     */
    private static long context(SupportsContext theElement, IndexOrder theOrder) {
        return theOrder.hasContext() ? theElement.getContext() : -2L;
    }

    private final IndexReader mReader;
    private final IndexOrder mTargetOrder;
    private final IteratorBuilder.CountsRequired mCountsRequired;
    private final BackendCache mCache;
    private final CancellationPoint mCancellationPointSupplier;
    /**
     * x and y are the first and second key values passed on to the iterator that is built; both
     * start at zero.
     */
    protected long x = 0L;
    protected long y = 0L;
    /**
     * Contexts to restrict to, defaulting to the single value -1L. context() and contexts()
     * replace the array.
     */
    private long[] c = { -1L };

    GroupingIteratorBuilder(IndexReader theReader, IndexOrder theAggregateOrder, CountsRequired theCountsRequired, BackendCache theCache, CancellationPoint theCancellationPoint) {
        mReader = theReader;
        mTargetOrder = theAggregateOrder;
        mCountsRequired = theCountsRequired;
        mCache = theCache;
        mCancellationPointSupplier = theCancellationPoint;
    }

    /**
     * Three shortcuts are tried before grouping: the reader stores the target order itself; the
     * reader has one context and an order serving the target with it; or exactly one non-wildcard
     * context is set and selectOrder finds an order. If a shortcut fails, the aggregation target
     * may become a context-first variant and the fixed context is remembered for the grouping
     * iterator.
     */
    @Override
    public SkippingIterator<T> iterator() {
        IndexOrder aAggOrder = mTargetOrder;
        IndexOrder aOrder = null;
        long aFixedContext = -2L;
        // Direct hit: no grouping needed, the stored order is read with the same keys and
        // contexts.
        if (mReader.getOrders().contains(mTargetOrder)) {
            return IteratorBuilder.<T>create(mReader, mTargetOrder, mCountsRequired, mCache, mCancellationPointSupplier)
                    .first(x)
                    .second(y)
                    .contexts(c)
                    .iterator();
        } else if (mReader.hasSingleContext()) {
            aOrder = IndexOrders.selectWithContext(mReader, mTargetOrder);
            aFixedContext = mReader.getSingleContext();
            if (aOrder != null) {
                return IteratorBuilder.<T>create(mReader, aOrder, mCountsRequired, mCache, mCancellationPointSupplier)
                        .first(x)
                        .second(y)
                        .contexts(c)
                        .iterator();
            } else {
                // no index serves the target order for the single context, so aggregate using a
                // context-first variant of the target order
                aAggOrder = IndexOrders.makeContextFirstIf(mTargetOrder, IndexOrder::isContextLast);
            }
        } else if (!ID.isWildcard(c) && c.length == 1) {
            // a single fixed context: an index that can serve the target order for that context will suffice
            aAggOrder = IndexOrders.makeContextFirstIf(mTargetOrder, IndexOrder::isContextLast);
            aOrder = IndexOrders.selectOrder(mReader, mTargetOrder);
            // The one requested context becomes the fixed context if grouping is needed.
            aFixedContext = c[0];
            if (aOrder != null) {
                return IteratorBuilder.<T>create(mReader, aOrder, mCountsRequired, mCache, mCancellationPointSupplier).first(x).second(y).contexts(c).iterator();
            }
        }

        // Reached with aOrder still null, since every branch that sets it returns right away. The
        // strict less-than keeps the first entry found among equal arities, and EnumMap iterates
        // in the enum's declaration order.
        EnumMap<IndexOrder, GroupingSpec> aOrderMap = GROUP_TABLE.get(aAggOrder);
        GroupingSpec<?, ?> aSpec = null;
        if (aOrderMap != null) {
            // pick the available source order with the lowest arity
            for (Map.Entry<IndexOrder, GroupingSpec> aEntry : aOrderMap.entrySet()) {
                if (mReader.getOrders().contains(aEntry.getKey()) && (aOrder == null || aEntry.getKey().getArity() < aOrder.getArity())) {
                    aOrder = aEntry.getKey();
                    aSpec = aEntry.getValue();
                }
            }
        }

        // Thrown when the target has no GROUP_TABLE entry or none of its source orders is stored
        // by the reader.
        if (aOrder == null) {
            throw new IllegalArgumentException(mTargetOrder + " cannot be aggregated on-the-fly from the existing indexes");
        }

        Comparator aAggregateComparator = IndexOrders.getComparator(mTargetOrder);
        // The aggregate comparator orders the output; the partial comparator is built from both
        // the source and the target order for comparing source elements.
        Comparator aPartialComparator = IndexOrders.getPartialComparator(aOrder, mTargetOrder);

        SkippingIterator<T> aSourceIterator = createSourceIterator(aOrder);

        // With counts required, each group's output gets its count through mAssignCount; otherwise
        // outputs are built with a count of 1 through getOutputWithoutCount.
        switch (mCountsRequired) {
            case Yes:
                return new StreamingCountingIndexIterator(aAggregateComparator,
                                                            aSourceIterator,
                                                            aPartialComparator,
                                                            aSpec.mMinInputFromOutput,
                                                            aSpec.mAssignCount,
                                                            aFixedContext);
            default:
                return new StreamingGroupingIndexIterator(aAggregateComparator,
                                                            aSourceIterator,
                                                            aPartialComparator,
                                                            aSpec.mMinInputFromOutput,
                                                            aSpec.mIncrement,
                                                            aSpec.getOutputWithoutCount(),
                                                            aFixedContext);
        }
    }

    /**
     * Binds x and y to the key positions that the source order gives them, as set by each case
     * below. The case groups have no break, so when the target arity matches no inner case,
     * control falls into the next case group; the unary orders at the end fix only the first key.
     */
    private SkippingIterator<T> createSourceIterator(IndexOrder theOrder) {
        // figure out how much to fix based on the target index order and the index order we're
        // consuming; unmatched arities fall through to the following cases
        switch (theOrder) {
            // For a unary target only x is fixed; for a binary target x and y are both fixed.
            case POS:
            case POSC:
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        assert ImmutableSet.of(IndexOrder.P, IndexOrder.PC, IndexOrder.P_NOC).contains(mTargetOrder);
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).second(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert ImmutableSet.of(IndexOrder.PO, IndexOrder.POC, IndexOrder.PO_NOC).contains(mTargetOrder);
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).second(x).third(y).contexts(c).iterator();
                    }
                }
            case OSP:
            case OSPC:
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        assert ImmutableSet.of(IndexOrder.O, IndexOrder.OC, IndexOrder.O_NOC).contains(mTargetOrder);
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).third(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert ImmutableSet.of(IndexOrder.OS, IndexOrder.OC, IndexOrder.OS_NOC, IndexOrder.OSC).contains(mTargetOrder);
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).third(x).first(y).contexts(c).iterator();
                    }
                }
            case PSO:
            case PSOC:
                // This assertion runs for every arrival at this group, including fall-through from
                // the groups above.
                assert ImmutableSet.of(IndexOrder.P, IndexOrder.PC, IndexOrder.P_NOC, IndexOrder.PS, IndexOrder.PSC, IndexOrder.PS_NOC).contains(mTargetOrder);
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).second(x).contexts(c).iterator();
                    }
                    case 2: {
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).second(x).first(y).contexts(c).iterator();
                    }
                }
            case SPC:
            case SP:
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        assert ImmutableSet.of(IndexOrder.S, IndexOrder.S_NOC).contains(mTargetOrder);
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).first(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert !mTargetOrder.hasContext();
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).first(x).second(y).contexts(c).iterator();
                    }
                }
            case POC:
            case PO:
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        assert ImmutableSet.of(IndexOrder.P, IndexOrder.P_NOC).contains(mTargetOrder);
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).second(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert !mTargetOrder.hasContext();
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).first(x).second(y).contexts(c).iterator();
                    }
                }
            case PSC:
            case PS:
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).second(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert !mTargetOrder.hasContext();
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).first(x).second(y).contexts(c).iterator();
                    }
                }
            case OSC:
            case OS:
                switch (mTargetOrder.getArity()) {
                    case 1: {
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).second(x).contexts(c).iterator();
                    }
                    case 2: {
                        assert !mTargetOrder.hasContext();
                        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).first(x).second(y).contexts(c).iterator();
                    }
                }
            // Unary source orders: only the first key can be fixed, whatever the target arity.
            case SC:
            case S:
            case PC:
            case P:
            case OC:
            case O:
                return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).first(x).contexts(c).iterator();
        }
        // Orders not named in the switch fix the first and second keys.
        return IteratorBuilder.<T>create(mReader, theOrder, mCountsRequired, mCache, mCancellationPointSupplier).first(x).second(y).contexts(c).iterator();
    }

    /**
     * Groups a base iterator, read as SPO, into one output per context using the SPO-to-C spec.
     * -2L is the value the context helpers treat as no external context.
     */
    static <T extends SupportsContext> SkippingIterator<ContextCount> selectGroupingContextIterator(SkippingIterator<T> theBaseIterator) {
        final GroupingSpec<ContextCount, Quad> aSpec = GroupingSpec.get(IndexOrder.SPO, IndexOrder.C);
        // GroupingSpec.get returns null when GROUP_TABLE lacks the C target or its SPO source,
        // which this assertion would catch.
        assert aSpec != null;
        return new StreamingGroupingIndexIterator(IndexOrders.getComparator(IndexOrder.C),
                                                    theBaseIterator,
                                                    IndexOrders.getPartialComparator(IndexOrder.SPO, IndexOrder.C),
                                                    aSpec.mMinInputFromOutput,
                                                    aSpec.mIncrement,
                                                    aSpec.getOutputWithoutCount(),
                                                    -2L);
    }

    /**
     * Same as selectGroupingContextIterator, except the output counts the base elements in each
     * context through mAssignCount.
     */
    static <T extends SupportsContext> SkippingIterator<ContextCount> selectCountingContextIterator(SkippingIterator<T> theBaseIterator) {
        final GroupingSpec<ContextCount, Quad> aSpec = GroupingSpec.get(IndexOrder.SPO, IndexOrder.C);
        assert aSpec != null;
        return new StreamingCountingIndexIterator(IndexOrders.getComparator(IndexOrder.C),
                                                    theBaseIterator,
                                                    IndexOrders.getPartialComparator(IndexOrder.SPO, IndexOrder.C),
                                                    aSpec.mMinInputFromOutput,
                                                    aSpec.mAssignCount,
                                                    -2L);
    }

    private static final class GroupingSpec<T, I> {
        final BiFunction<T, Long, I> mMinInputFromOutput;
        final BiFunction<I, Long, T> mAssignCount;
        final Function<I, I> mIncrement;

        GroupingSpec(BiFunction<T, Long, I> theMinInputFromOutput,
                     BiFunction<I, Long, T> theAssignCount,
                     Function<I, I> theIncrement) {
            mMinInputFromOutput = theMinInputFromOutput;
            mAssignCount = theAssignCount;
            mIncrement = theIncrement;
        }

        /**
         * Used when counts are not required: every output is built as if its group held one
         * element.
         */
        Function<I, T> getOutputWithoutCount() {
            return input -> mAssignCount.apply(input, 1L);
        }

        /**
         * Looks up the needed order first, then the existing one, and returns null if either level
         * has no entry.
         */
        private static <T extends IndexCount, I> GroupingSpec<T, I> get(IndexOrder theExistingOrder, IndexOrder theNeededOrder) {
            EnumMap<IndexOrder, GroupingSpec> aOrderMap = GROUP_TABLE.get(theNeededOrder);

            return aOrderMap == null ? null : aOrderMap.get(theExistingOrder);
        }
    }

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

    @Override
    public IteratorBuilder<T> third(long theZ) {
        // This builder serves only targets of arity up to two, so there is no third key to hold.
        throw new IllegalArgumentException("This builder should not be used to build ternary index orders");
    }

    @Override
    public IteratorBuilder<T> context(long theC) {
        // Replaces any earlier context array with a one-element array.
        c = new long[] { theC };
        return this;
    }

    @Override
    public IteratorBuilder<T> contexts(long[] theC) {
        // Keeps the caller's array as given; later changes to it are seen by iterator().
        c = theC;
        return this;
    }
}
