/*
 * Builds skipping iterators over unary, binary, ternary and context indexes from values set
 * through fluent setters. first, second and third store x, y and z, and context and contexts store
 * the context array c. iterator() then checks c, validates the combination with checkArguments,
 * may rewrite a wildcard context to the reader's single context, and calls the subclass build().
 * Context-first builders either read one key range for a concrete context or wrap the index
 * iterator in a ContextSkippingIterator that walks the contexts and jumps to each context's begin
 * key. Context-last builders scan one range that spans many contexts and hand it to
 * filterContextsIfNecessary, which keeps it, filters it, or swaps it for a union of per-context
 * lookups in the context-first order. A builder's fields are mutable state shared by its setters
 * and every later iterator() call, and iterator() itself can overwrite c.
 */
package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BiFunction;
import java.util.function.LongFunction;
import java.util.function.Predicate;

/**
 * The actual implementations for the {@link IteratorBuilder}.
 */
public class IteratorBuilders {

    /**
     * Used to build range end keys: a component left at 0 must not cap the range, so the end gets
     * Long.MAX_VALUE there, while a bound component keeps its value. For example, anyToMax(0)
     * gives Long.MAX_VALUE and anyToMax(42) gives 42, so a begin of (42, 0) pairs with an end of
     * (42, MAX).
     */
    private static long anyToMax(final long theValue) {
        // an unbound value is mapped to the largest possible value
        return (theValue == 0L ? Long.MAX_VALUE : theValue);
    }

    /**
     * Keeps only elements whose context differs from theContext. filterContextsIfNecessary calls
     * it with -1L when the only requested context is 0L.
     */
    private static Predicate<SupportsContext> notInContext(final long theContext) {
        return theObject -> theObject.getContext() != theContext;
    }

    /**
     * The contexts are copied into a hash set once, so each element test is a set lookup rather
     * than a scan of the array; duplicate ids in theContexts collapse into one entry.
     */
    private static Predicate<SupportsContext> inContexts(final long[] theContexts) {
        final LongHashSet aContextSet = LongHashSet.from(theContexts);

        return theObject -> aContextSet.contains(theObject.getContext());
    }

    /**
     * Base class holding the query state for every builder. Subclasses supply checkArguments,
     * build and inc, and the final iterator() fixes the order in which they run.
     */
    private static abstract class AbstractIteratorBuilder<T extends SupportsContext> implements IteratorBuilder<T> {
        protected final NaryIndex<T> mIndex;
        /**
         * Only the context-first builders pass a value here; the shorter constructor leaves it
         * null, and getContextIterator asserts it is set before it uses it for a wildcard context.
         */
        final IteratorBuilder<ContextCount> mContextIteratorBuilder;
        /**
         * x, y and z stay at 0L until a setter is called, and the build methods and anyToMax read
         * 0L as an unbound component.
         */
        protected long x = 0L;
        protected long y = 0L;
        protected long z = 0L;
        /**
         * Starts as a one-element array holding -1L. It is replaced on every context or contexts
         * call, and iterator() may replace it again.
         */
        protected long[] c = new long[]{-1L};
        /**
         * Read from the reader once, at construction. iterator() compares it with -1L and -2L, and
         * filterContextsIfNecessary compares it with c[0].
         */
        final long mSingleContext;
        final BackendCache mCache;
        /**
         * Passed to every index iterator this builder creates, including those of the per-context
         * builders made in createFixedContextIterator.
         */
        protected final CancellationPoint mCancelCheck;
        /**
         * Used to list the orders that exist, in filterContextsIfNecessary, and to create the
         * context-first builders in createFixedContextIterator.
         */
        final IndexReader mReader;

        AbstractIteratorBuilder(final IndexReader theReader,
                                final NaryIndex<T> theIndex,
                                final BackendCache theCache,
                                final CancellationPoint theCheck) {
            // Passes null for the context builder, so builders made this way cannot serve a
            // wildcard context through getContextIterator.
            this(theReader, theIndex, null, theCache, theCheck);
        }

        AbstractIteratorBuilder(final IndexReader theReader,
                                final NaryIndex<T> theIndex,
                                final IteratorBuilder<ContextCount> theContextIteratorBuilder,
                                final BackendCache theCache,
                                final CancellationPoint theCheck) {
            mReader = theReader;
            mIndex = theIndex;
            mContextIteratorBuilder = theContextIteratorBuilder;
            mSingleContext = theReader.getSingleContext();
            mCache = theCache;
            mCancelCheck = theCheck;
        }

        protected abstract void checkArguments();

        protected abstract SkippingIterator<T> build();

        /**
         * The order matters. The empty check comes first because every later step reads c[0].
         * checkArguments runs before any index access, and the wildcard rewrite happens just
         * before build(), so build() sees the rewritten c.
         */
        @Override
        public final SkippingIterator<T> iterator() {
            // An empty context array yields an empty iterator before checkArguments runs, so
            // invalid x, y or z values do not throw in this case.
            if (c.length == 0) {
                return SkippingIterators.emptyIterator();
            }

            checkArguments();

            // When the reader's single context is -1L and the first requested context equals
            // ID.ALL_NAMED_GRAPHS[0], the result is empty without touching the index.
            if (mSingleContext == -1L && c[0] == ID.ALL_NAMED_GRAPHS[0]) {
                return SkippingIterators.emptyIterator();
            }

            // when the reader is restricted to a single context, a wildcard context resolves to it
            if (mSingleContext != -2L && ID.isWildcard(c[0])) {
                // The whole array is replaced, so any further entries in c are dropped. The
                // builder keeps this array for later iterator() calls.
                c = new long[]{mSingleContext};
            }

            return build();
        }

        /**
         * Setters only store the value and return this for chaining; the argument checks are
         * deferred to iterator().
         */
        @Override
        public IteratorBuilder<T> first(final long theX) {
            x = theX;

            return this;
        }

        @Override
        public IteratorBuilder<T> second(final long theY) {
            y = theY;

            return this;
        }

        @Override
        public IteratorBuilder<T> third(final long theZ) {
            z = theZ;

            return this;
        }

        /**
         * Replaces any earlier context array, whatever its length, with a one-element array.
         */
        @Override
        public IteratorBuilder<T> context(final long theC) {
            c = new long[] {theC};

            return this;
        }

        /**
         * The input is copied, so later changes to the caller's array do not reach this builder.
         * The assertion runs only when assertions are enabled; without it, an empty array reaches
         * iterator(), which returns an empty iterator.
         */
        @Override
        public IteratorBuilder<T> contexts(final long[] theC) {
            assert theC != null && theC.length >= 1 : Arrays.toString(theC);

            c = Arrays.copyOf(theC, theC.length);

            return this;
        }

        /**
         * True only for exactly one id that is not a wildcard. With two or more contexts, both
         * this and isWildcardContext return false.
         */
        boolean isSingleContext() {
            return c.length == 1 && !ID.isWildcard(c[0]);
        }

        boolean isWildcardContext() {
            return c.length == 1 && ID.isWildcard(c[0]);
        }

        /**
         * Produces the context ids that ContextSkippingIterator walks. A wildcard asks the context
         * index for the matching contexts; any other array is iterated as given, in array order.
         */
        SkippingLongIterator getContextIterator() {
            if (isWildcardContext()) {
                assert mContextIteratorBuilder != null : "The context index should be set for context-first index orders";

                // Every call goes through the one peeking iterator, so a peeked context is neither
                // lost nor returned stale by next, hasNext, skipTo or reset.
                final PeekingSkippingIterator<ContextCount> aPeekingIterator = SkippingIterators.peekingIterator(mContextIteratorBuilder.contexts(c).iterator());

                return new SkippingLongIterator() {

                    @Override
                    public long next() {
                        // Each context index element is reduced to its context id, here and in
                        // peek.
                        return aPeekingIterator.next().getContext();
                    }

                    @Override
                    public boolean hasNext() {
                        return aPeekingIterator.hasNext();
                    }

                    @Override
                    public long peek() {
                        return aPeekingIterator.peek().getContext();
                    }

                    // A ContextCount probe for theValue is built so the context index can skip by
                    // its own ordering. When no context remains, Long.MIN_VALUE is returned, and
                    // ContextSkippingIterator.computeSkipTo checks for exactly that value.
                    @Override
                    public long skipTo(final long theValue) {
                        final ContextCount aNext = aPeekingIterator.skipTo(ContextCounts.create(1, theValue));

                        return (aNext == null ? Long.MIN_VALUE : aNext.getContext());
                    }

                    @Override
                    public void reset() {
                        aPeekingIterator.reset();
                    }

                    @Override
                    public void close() {
                        aPeekingIterator.close();
                    }
                };

            }
            else {
                // The ids come back in the order they appear in c.
                return LongIterators.forArray(c);
            }
        }

        /**
         * Decides how a range that spans many contexts is cut down to the requested ones. It
         * returns the input unchanged when c[0] is -2L, or when c is exactly the reader's single
         * context. It drops context -1L when the only request is 0L. It unions per-context lookups
         * when a context-first order exists and fewer than NARY_GRAPH_UNION_THRESHOLD contexts are
         * asked for. Otherwise it filters by the set of contexts.
         */
        SkippingIterator<T> filterContextsIfNecessary(final SkippingIterator<T> theIter) {
            final IndexOrder aOrder = mIndex.order();
            // aContextFirst is the order returned by flipContext. Its presence in the reader
            // decides whether the union path can be used.
            final IndexOrder aContextFirst = aOrder.flipContext();
            // Guards the rule that an order reported as context-first is also a context order.
            assert aOrder.isContext() || !aOrder.isContextFirst();

            // Example: with mSingleContext 6 and c = {6}, the input is returned as is; with c =
            // {6, 8} or c = {7}, the filtering branches below apply.
            if (c[0] != -2L && (c[0] != mSingleContext || c.length != 1)) {
                final boolean aContextFirstExists = mReader.getOrders().contains(aContextFirst);

                if (c.length == 1 && c[0] == 0L) {
                    // If the specified context is the unnamed graph there won't be a partition
                    // in the index(es) so apply a Predicate to filter out _any_ contexts
                    return SkippingIterators.filter(theIter, IteratorBuilders.notInContext(-1L));
                }
                else if (aContextFirstExists &&
                         c.length < ExecutionContext.NARY_GRAPH_UNION_THRESHOLD) {
                    // The scanned iterator is not returned on this path, so it is closed here;
                    // otherwise its resources would stay open.
                    theIter.close();

                    // Lookup the requested elements in the context-first index and union the results
                    return IteratorBuilders.unionContextPartitionedIterators(mIndex.comparator(),
                                                                             aOrder, // here the index is identified by the index order to get the right context
                                                                             inc(aOrder),
                                                                             createFixedContextIterator(aContextFirst, mIndex.comparator()),
                                                                             c);
                }
                else {
                    // Fallback when no context-first order exists or too many contexts are
                    // requested: the full range is kept and each element is tested against the set
                    // of contexts.
                    return SkippingIterators.filter(theIter, inContexts(c));
                }
            }
            else {
                return theIter;
            }
        }

        /**
         * Returns a function from a context id to an iterator. Each call creates a fresh builder
         * for theOrder with this builder's x, y and z and that one context, then wraps the result
         * so that it reports theIndexComparator.
         */
        private LongFunction<SkippingIterator<T>> createFixedContextIterator(final IndexOrder theOrder, final Comparator<T> theIndexComparator) {
            // The context-setting function is taken for theOrder, the order the inner iterators
            // use, so rewritten skip targets match their keys.
            final BiFunction<Long, T, T> aSetCxtFunc = IndexUtils.setContext(theOrder);

            return cxt -> {
                // A new builder is made for each context, so its iterator() runs its own
                // checkArguments and single-context handling for theOrder.
                final SkippingIterator<T> aContextFirstIterator = IteratorBuilder.<T>create(mReader, theOrder, mCancelCheck)
                                                                                 .first(x).second(y).third(z)
                                                                                 .context(cxt)
                                                                                 .iterator();

                // The wrapper reports theIndexComparator rather than the inner iterator's
                // comparator, so every member of the union is compared in one ordering.
                return new AbstractSkippingIterator<T>(theIndexComparator) {

                    @Override
                    protected T computeNext() {
                        return aContextFirstIterator.hasNext() ? aContextFirstIterator.next() : endOfData();
                    }

                    @Override
                    protected T computeSkipTo(final T theTarget) {
                        // The target's context is replaced by cxt before skipping, because every
                        // key in the inner iterator carries context cxt.
                        return aContextFirstIterator.skipTo(aSetCxtFunc.apply(cxt, theTarget));
                    }

                    protected void performReset() {
                        aContextFirstIterator.reset();
                    }

                    // Closes the wrapper's own state before releasing the inner iterator it owns.
                    @Override
                    public void close() {
                        super.close();
                        aContextFirstIterator.close();
                    }
                };
            };
        }

        /**
         * Returns a function that, given a context and an element, builds the key just past that
         * element's bound components, placed in that context. FixedContextIterator uses it when a
         * skip target's context is above its own.
         */
        abstract BiFunction<Long, T, T> inc(final IndexOrder theOrder);
    }

    /**
     * Context-first unary iteration over several contexts. Begin is (x, 0, -1L) and end is
     * (anyToMax(x), MAX, -1L), and updateContext rewrites the context of both bounds before they
     * are used. Example: with x 7 and context 3, the range is (7, 0, 3) to (7, MAX, 3); with x 0
     * it becomes (0, 0, 3) to (MAX, MAX, 3).
     */
    static class ContextSkippingUnaryIterator extends ContextSkippingIterator<UnaryCount, MutableUnaryCount> {

        private ContextSkippingUnaryIterator(final NaryIndex<UnaryCount> theIndex, final long theX, final SkippingLongIterator theContexts, final BackendCache theCache, final CancellationPoint theCheck) {
            // The full index iterator is wrapped; the per-context begin and end keys do the
            // restricting.
            super(theIndex.iterator(theCache, theCheck), createBegin(theX), createEnd(theX), theContexts);
            assert theIndex.order().isContextFirst();
        }

        private static MutableUnaryCount createBegin(final long theX) {
            return UnaryCounts.mutable(theX, 0L, -1L);
        }

        private static MutableUnaryCount createEnd(final long theX) {
            return UnaryCounts.mutable(anyToMax(theX), Long.MAX_VALUE, -1L);
        }

        @Override
        protected void updateContext(final MutableUnaryCount theElement, final long theContext) {
            theElement.setContext(theContext);
        }
    }

    /**
     * Binary counterpart. Unbound x, y or z become Long.MAX_VALUE in the end key through anyToMax,
     * and the context of both bounds is set per context.
     */
    static class ContextSkippingBinaryIterator extends ContextSkippingIterator<BinaryCount, MutableBinaryCount> {

        private ContextSkippingBinaryIterator(final NaryIndex<BinaryCount> theIndex, final long theX, final long theY, final long theZ, final SkippingLongIterator theContexts, final BackendCache theCache, final CancellationPoint theCheck) {
            super(theIndex.iterator(theCache, theCheck), createBegin(theX, theY, theZ), createEnd(theX, theY, theZ), theContexts);
            assert theIndex.order().isContextFirst();
        }

        private static MutableBinaryCount createBegin(final long theX, final long theY, final long theZ) {
            return BinaryCounts.mutable(theX, theY, theZ);
        }

        private static MutableBinaryCount createEnd(final long theX, final long theY, final long theZ) {
            return BinaryCounts.mutable(anyToMax(theX), anyToMax(theY), anyToMax(theZ));
        }

        @Override
        protected void updateContext(final MutableBinaryCount theElement, final long theContext) {
            theElement.setContext(theContext);
        }
    }

    /**
     * Ternary counterpart. Unlike the other two, it takes an already built iterator, so the sample
     * builder can wrap a sampleIterator in the same way.
     */
    static class ContextSkippingQuadIterator extends ContextSkippingIterator<Quad, MutableQuad> {

        private ContextSkippingQuadIterator(final SkippingIterator<Quad> iter, final long theX, final long theY, final long theZ, final SkippingLongIterator theContexts) {
            super(iter, createBegin(theX, theY, theZ), createEnd(theX, theY, theZ), theContexts);
        }

        private static MutableQuad createBegin(final long theX, final long theY, final long theZ) {
            return Quads.mutable(theX, theY, theZ);
        }

        private static MutableQuad createEnd(final long theX, final long theY, final long theZ) {
            return Quads.mutable(anyToMax(theX), anyToMax(theY), anyToMax(theZ));
        }

        @Override
        protected void updateContext(final MutableQuad theElement, final long theContext) {
            theElement.setContext(theContext);
        }
    }

    /**
     * Walks an underlying iterator sorted context-first, one context at a time. In the NextContext
     * state it takes the next id, moves both bounds into that context, and skips the underlying
     * iterator forward to begin. In the NextElement state it returns elements until one is above
     * end, then goes back to NextContext. Example: with contexts 3 and 8, once an element is past
     * the end for 3, the bounds move to 8 and a single skipTo jumps over everything in between.
     */
    private static abstract class ContextSkippingIterator<T extends SupportsContext, M extends T> extends AbstractSkippingIterator<T> {
        protected final SkippingIterator<T> mIter;
        protected final SkippingLongIterator mContexts;
        private final M mBegin;
        private final M mEnd;

        private enum State {
            NextContext,
            NextElement
        }

        /**
         * Starts in NextContext, so the first computeNext picks a context before reading any
         * element.
         */
        private State mState = State.NextContext;

        private ContextSkippingIterator(final SkippingIterator<T> iter, final M theBegin, final M theEnd, final SkippingLongIterator theContexts) {
            // The comparator comes from the underlying iterator, so comparisons against mBegin and
            // mEnd follow the index order.
            super(iter.comparator());
            mBegin = theBegin;
            mEnd = theEnd;
            mIter = iter;
            mContexts = theContexts;
        }

        /**
         * The finally block closes the underlying and context iterators even when super.close()
         * throws.
         */
        @Override
        public void close() {
            try {
                super.close();
            }
            finally {
                AutoCloser.close(mIter, mContexts);
            }
        }

        @Override
        public Comparator<T> comparator() {
            return super.comparator();
        }

        /**
         * Returns -1 instead of computing an estimate.
         */
        @Override
        public long estimatedSize() {
            return -1;
        }

        /**
         * Rewinds both iterators and returns to NextContext. It also writes -3L into the context
         * of both bounds, so no context from the earlier pass stays in them.
         */
        public void performReset() {
            mIter.reset();
            mContexts.reset();
            mState = State.NextContext;
            updateContext(-3L);
        }

        protected abstract void updateContext(M theElement, long theContext);

        /**
         * Both bounds always get the same context, so the range from mBegin to mEnd lies inside
         * one context.
         */
        private void updateContext(final long theCxt) {
            updateContext(mBegin, theCxt);
            updateContext(mEnd, theCxt);
        }

        /**
         * theCurrent is an element already fetched by computeSkipTo that has not been checked
         * against the range yet; null means the next element must be fetched from mIter.
         */
        private T computeNext(final T theCurrent) {
            T aNext = theCurrent;
            while (true) {
                switch (mState) {
                    case NextContext:
                        if (mContexts.hasNext()) {
                            updateContext(mContexts.next());
                            // The skip is made only when there is no pending element or the
                            // pending one sorts before mBegin. An element already at or past
                            // mBegin is kept, because skipTo would not move backwards to it.
                            if (aNext == null || comparator().compare(aNext, mBegin) < 0) {
                                aNext = mIter.skipTo(mBegin);
                            }
                            mState = State.NextElement;
                            // A null from skipTo means the underlying iterator is exhausted, so no
                            // later context can yield anything either.
                            if (aNext == null) {
                                return endOfData();
                            }
                            break;
                        }

                        return endOfData();

                    case NextElement:
                        // After an element is returned, the next call starts with null, so a new
                        // element is fetched here.
                        if (aNext == null) {
                            if (mIter.hasNext()) {
                                aNext = mIter.next();
                            }
                            else {
                                return endOfData();
                            }
                        }
                        // The end bound is inclusive. An element above it is not dropped: it stays
                        // in aNext and is compared against the next context's begin, so it can
                        // still be returned there without another read.
                        if (comparator().compare(aNext, mEnd) <= 0) {
                            return aNext;
                        }

                        mState = State.NextContext;
                        break;

                }
            }
        }

        /**
         * Starts with no pending element, so the state machine fetches on its own.
         */
        @Override
        public T computeNext() {
            return computeNext(null);
        }

        /**
         * Moves to theElement or past it. When the target's context is above the current one, the
         * context iterator is advanced first. The underlying iterator then skips either to the
         * target itself or, if the context moved past the target's context, to the new mBegin.
         * Example: current context 3, target in context 5, contexts {3, 8}: skipTo(5) gives 8, the
         * bounds move to 8, and since 8 > 5 the skip goes to mBegin.
         */
        @Override
        public T computeSkipTo(final T theElement) {
            long aContext = theElement.getContext();

            if (theElement.getContext() > mBegin.getContext()) {
                // if the context is not the same, or less than, we update the context iterator to skip to the new context value.
                aContext = mContexts.skipTo(aContext);

                // If skipping to the requested context failed, this means that there are no more elements.
                if (aContext == Long.MIN_VALUE) {
                    // Long.MIN_VALUE is what the context iterator from getContextIterator returns
                    // when no context is left.
                    return endOfData();
                }

                updateContext(aContext);
            }

            // update the underlying iterator to the beginning of the new context.
            // However, if the requested context was already computed, we could have passed in the requested value (theElement) directly
            final T aNext = mIter.skipTo(aContext > theElement.getContext()
                                         ? mBegin
                                         : theElement);

            if (aNext == null) {
                return endOfData();
            }
            else {
                // The element found still has to be checked against mEnd, so control returns to
                // the NextElement state with it pending.
                mState = State.NextElement;
                return computeNext(aNext);
            }
        }
    }

    /**
     * Unary builder for a context-first unary index. It takes one range read for a concrete
     * context or an unbound x with one context, and a context-skipping walk otherwise.
     */
    static class ContextFirstUnaryBuilder extends AbstractIteratorBuilder<UnaryCount> {

        ContextFirstUnaryBuilder(final IndexReader theReader,
                                 final UnaryIndex theIndex,
                                 final IteratorBuilder<ContextCount> theContextIndex,
                                 final BackendCache theCache,
                                 final CancellationPoint theCheck) {
            super(theReader, theIndex, theContextIndex, theCache, theCheck);
        }

        @Override
        protected void checkArguments() {
            // Only x may be set for a unary index; a non-zero y or z is rejected before build()
            // runs.
            if (y != 0L || z != 0L) {
                throw new IllegalArgumentException("Cannot set a value for y or z for an iterator over a unary index");
            }
            else {
                return;
            }
        }

        @Override
        BiFunction<Long, UnaryCount, UnaryCount> inc(final IndexOrder theOrder) {
            // Example: an element with x 7 in context 2 becomes (8, same count, 2), the first key
            // after every entry for x 7.
            return (theContext, theElement) -> UnaryCounts.create(theElement.getX() + 1L, theElement.getCount(), theContext);
        }

        @Override
        protected SkippingIterator<UnaryCount> build() {
            // Unbound x with one entry in c: -2L reads the whole index, 0L reads the range given
            // below, and any other id reads all keys carrying that context.
            if (x == 0L && c.length == 1) {
                if (c[0] == -2L) {
                    return mIndex.iterator(mCache, mCancelCheck);
                }
                else if (c[0] == 0L) {
                    // Lookup the smallest key in the named graphs
                    return mIndex.iterator(UnaryCounts.create(0L, 0L, 0L), UnaryCounts.create(Long.MAX_VALUE, 0L, Long.MAX_VALUE),  mCache, mCancelCheck);
                }
                else {
                    return mIndex.iterator(UnaryCounts.create(0L, 0L, c[0]), UnaryCounts.create(Long.MAX_VALUE, 0L, c[0]), mCache, mCancelCheck);
                }
            }
            else if (isSingleContext()) {
                // Bound x with one concrete context reads from (x, 0, c) up to (x + 1, 0, c).
                // Example: x 7 and context 3 give (7, 0, 3) to (8, 0, 3).
                return mIndex.iterator(UnaryCounts.create(x, 0L, c[0]), UnaryCounts.create(x + 1, 0L, c[0]), mCache, mCancelCheck);
            }
            else {
                // Several contexts, a wildcard, or a bound x with a multi-entry c: the
                // context-skipping iterator walks the contexts.
                return new ContextSkippingUnaryIterator(mIndex, x, getContextIterator(), mCache, mCancelCheck);
            }
        }
    }

    /**
     * Base for binary builders. build() places x and y into a quad according to the index order,
     * reads them back as the order's pair through PairSelector, and passes that pair to build(x,
     * y).
     */
    private static abstract class AbstractBinaryBuilder extends AbstractIteratorBuilder<BinaryCount> {

        AbstractBinaryBuilder(final IndexReader theReader, final BinaryIndex theIndex,
                              final BackendCache theCache, final CancellationPoint theCheck) {
            super(theReader, theIndex, theCache, theCheck);
        }

        AbstractBinaryBuilder(final IndexReader theReader, final BinaryIndex theIndex,
                              final IteratorBuilder<ContextCount> theContextIndex,
                              final BackendCache theCache, final CancellationPoint theCheck) {
            super(theReader, theIndex, theContextIndex, theCache, theCheck);
        }

        @Override
        protected void checkArguments() {
            // z must stay unset. For each group of orders, it rejects the case where the component
            // that leads the order is unbound while the other is bound. Any order outside the
            // listed binary ones is rejected by default.
            if (z != 0L) {
                throw new IllegalArgumentException("Cannot set a value for z for an iterator over a binary index");
            }
            else {
                switch (mIndex.order()) {
                    case SP:
                    case SPC:
                    case SO:
                    case SOC:
                        //S is the main facet for this order, so it needs to be set if o/p are set
                        if (x == 0L && y != 0L) {
                            throw new IllegalArgumentException("S is primary sort order, but no value for S is specified, you must provide a value for first or use a different index order");
                        }
                        break;

                    case PS:
                    case PSC:
                        //P is the primary facet
                        if (y == 0L && x != 0L) {
                            throw new IllegalArgumentException("P is primary sort order, but no value for P is specified, you must provide a value for second or use a different index order");
                        }
                        break;

                    case PO:
                    case POC:
                        //P is the primary facet, but it is specified as to, not from
                        if (x == 0L && y != 0L) {
                            throw new IllegalArgumentException("P is primary sort order, but no value for P is specified, you must provide a value for first or use a different index order");
                        }
                        break;

                    case OS:
                    case OSC:
                    case OP:
                    case OPC:
                        //O is the main facet
                        if (x != 0L && y == 0L) {
                            throw new IllegalArgumentException("O is primary sort order, but no value for O is specified, you must provide a value for second or use a different index order");
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("Not a binary index order");
                }
            }
        }

        @Override
        BiFunction<Long, BinaryCount, BinaryCount> inc(final IndexOrder theOrder) {
            // The transformer maps between the element and the order's layout. The result keeps X,
            // raises Y by one, keeps the count and takes the given context. Example: Y 4 becomes Y
            // 5, the first key after all entries with that X and Y.
            final BinaryTransformer t = BinaryTransformers.getTransformer(theOrder);

            return (theContext, theElement) -> t.create(t.getX(theElement), t.getY(theElement) + 1, theElement.getCount(), theContext);
        }

        /**
         * Places the first and second values into quad positions by order. SP and PS give (x, y,
         * 0, 0), SO and OS give (x, 0, y, 0), and PO and OP give (0, x, y, 0), each with or
         * without its C variant. Example: OS with first 4 and second 9 gives (4, 0, 9, 0).
         */
        Quad createQuad() {
            switch (mIndex.order()) {
                case SP:
                case SPC:
                case PS:
                case PSC:
                    return Quads.create(x, y, 0L, 0L);

                case SO:
                case SOC:
                case OS:
                case OSC:
                    return Quads.create(x, 0L, y, 0L);

                case PO:
                case POC:
                case OP:
                case OPC:
                    return Quads.create(0L, x, y, 0L);

                default:
                    throw new IllegalArgumentException("Illegal order: " + mIndex.order());
            }
        }

        @Override
        protected SkippingIterator<BinaryCount> build() {
            final Quad q = createQuad();
            // ~ create an appropriate pair view of the quad
            final PairSelector aSelector = PairSelector.getSelector(mIndex.order());
            // ~ get the values
            final long x = aSelector.first(q);
            final long y = aSelector.second(q);
            return build(x, y);
        }

        protected abstract SkippingIterator<BinaryCount> build(final long x, final long y);
    }

    /**
     * Binary builder for a context-first binary index. Every call with a bound component, or with
     * several or concrete contexts, goes through ContextSkippingBinaryIterator.
     */
    static class ContextFirstBinaryBuilder extends AbstractBinaryBuilder {

        ContextFirstBinaryBuilder(final IndexReader theReader,
                                  final BinaryIndex theIndex,
                                  final IteratorBuilder<ContextCount> theContextIndex,
                                  final BackendCache theCache,
                                  final CancellationPoint theCheck) {
            super(theReader, theIndex, theContextIndex, theCache, theCheck);
        }

        @Override
        protected SkippingIterator<BinaryCount> build(final long x, final long y) {
            // With nothing bound and a wildcard, -2L reads the whole index; any other wildcard
            // starts the index iterator at the key (MAX, MAX, MAX, -1L).
            if (x == 0L && y == 0L && isWildcardContext()) {
                return c[0] == -2L
                       ? mIndex.iterator(mCache, mCancelCheck)
                       : mIndex.iterator(BinaryCounts.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, -1L), mCache, mCancelCheck);
            }
            else {
                // z is passed as 0L because binary keys have no third component; the context
                // skipping bounds take x and y from the selector pair.
                return new ContextSkippingBinaryIterator(mIndex, x, y, 0L, getContextIterator(), mCache, mCancelCheck);
            }
        }
    }

    /**
     * Base for ternary builders. x, y and z are checked as S, P and O respectively in every order,
     * and inc raises the Z component.
     */
    private static abstract class AbstractTernaryBuilder extends AbstractIteratorBuilder<Quad> {

        AbstractTernaryBuilder(final IndexReader theReader,
                               final TernaryIndex theIndex,
                               final BackendCache theCache,
                               final CancellationPoint theCheck) {
            super(theReader, theIndex, theCache, theCheck);
        }

        AbstractTernaryBuilder(final IndexReader theReader,
                               final TernaryIndex theIndex,
                               final IteratorBuilder<ContextCount> theContextIndex,
                               final BackendCache theCache, final CancellationPoint theCheck) {
            super(theReader, theIndex, theContextIndex, theCache, theCheck);
        }

        @Override
        protected void checkArguments() {
            //ensure the right settings
            switch (mIndex.order()) {
                case SPO:
                case SPOC:
                    if (x == 0L && (y != 0L || z != 0L)) {
                        throw new IllegalArgumentException("SPO ordered index, but S is not specified, need to provide a value for first or use a different IndexOrder");
                    }
                    if (x != 0L && y == 0L && z != 0L) {
                        throw new IllegalArgumentException("SPO ordered index, but P is not specified and O is, need to provide a value for second or use a different IndexOrder");
                    }
                    break;

                case SOP:
                case SOPC:
                    if (x == 0L && (y != 0L || z != 0L)) {
                        throw new IllegalArgumentException("SOP ordered index, but S is not specified, need to provide a value for first or use a different IndexOrder");
                    }
                    if (x != 0L && y != 0L && z == 0L) {
                        throw new IllegalArgumentException("SOP ordered index, but O is not specified and P is, need to provide a value for third or use a different IndexOrder");
                    }
                    break;

                case PSO:
                case PSOC:
                    if (y == 0L && (x != 0L || z != 0L)) {
                        throw new IllegalArgumentException("PSO ordered index, but S is not specified, need to provide a value for second or use a different IndexOrder");
                    }
                    if (x == 0L && y != 0L && z != 0L) {
                        throw new IllegalArgumentException("PSO ordered index, but S is not specified and O is, need to provide a value for first or use a different IndexOrder");
                    }
                    break;

                case POS:
                case POSC:
                    if (y == 0L && (x != 0L || z != 0L)) {
                        throw new IllegalArgumentException("POS ordered index, but P is not specified, need to provide a value for second or use a different IndexOrder");
                    }
                    if (x != 0L && y != 0L && z == 0L) {
                        throw new IllegalArgumentException("POS ordered index, but O is not specified and S is, need to provide a value for third or use a different IndexOrder");
                    }
                    break;

                case OSP:
                case OSPC:
                    if (z == 0L && (x != 0L || y != 0L)) {
                        throw new IllegalArgumentException("OSP ordered index, but O is not specified, need to provide a value for third or use a different IndexOrder");
                    }
                    if (x == 0L && y != 0L && z != 0L) {
                        throw new IllegalArgumentException("OSP ordered index, but S is not specified and P is, need to provide a value for first or use a different IndexOrder");
                    }
                    break;

                case OPS:
                case OPSC:
                    if (z == 0L && (x != 0L || y != 0L)) {
                        throw new IllegalArgumentException("OPS ordered index, but O is not specified, need to provide a value for third or use a different IndexOrder");
                    }
                    if (x != 0L && y == 0L && z != 0L) {
                        throw new IllegalArgumentException("OPS ordered index, but P is not specified and S is, need to provide a value for second or use a different IndexOrder");
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Illegal tertiary index order: " + mIndex.order());
            }
        }

        @Override
        BiFunction<Long, Quad, Quad> inc(final IndexOrder theOrder) {
            final QuadTransformer t = QuadTransformers.getTransformer(theOrder);

            // Example: a quad with Z 10 in the order's layout becomes one with Z 11 in the given
            // context, the first key after every entry sharing its X and Y and that Z.
            return (theContext, theQuad) -> t.create(t.getX(theQuad), t.getY(theQuad), t.getZ(theQuad) + 1, theContext);
        }
    }

    /**
     * Ternary builder for a context-first ternary index. A concrete single context becomes a
     * lookup or one range; all other context requests become a context-skipping walk over the
     * whole index.
     */
    static class ContextFirstTernaryBuilder extends AbstractTernaryBuilder {

        ContextFirstTernaryBuilder(final IndexReader theReader,
                                   final TernaryIndex theIndex,
                                   final IteratorBuilder<ContextCount> theContextIndex,
                                   final BackendCache theCache,
                                   final CancellationPoint theCheck) {
            super(theReader, theIndex, theContextIndex, theCache, theCheck);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            final boolean noConstants = x == 0L && y == 0L && z == 0L;
            if (noConstants && isWildcardContext()) {
                // Nothing bound and a wildcard: -2L reads the whole index; any other wildcard
                // starts from (0, 0, 0, 0).
                return c[0] == -2L
                       ? mIndex.iterator(mCache, mCancelCheck)
                       : mIndex.iterator(Quads.create(0L, 0L, 0L, 0L), mCache, mCancelCheck);
            }
            else if (isSingleContext()) {
                final Quad aBegin = Quads.create(x, y, z, c[0]);
                final boolean allConstants = x != 0L && y != 0L && z != 0L;
                if (allConstants) {
                    // With all three components bound, the range would hold at most this one quad,
                    // so a contains check replaces the range read.
                    return !mIndex.contains(aBegin) ? SkippingIterators.<Quad>emptyIterator() : SkippingIterators.singletonIterator(aBegin, mIndex.comparator());
                }
                else {
                    // Example: x 3, y 0, z 0 and context 5 give a range from (3, 0, 0, 5) to (3,
                    // MAX, MAX, 5).
                    final Quad aEnd = Quads.create(anyToMax(x), anyToMax(y), anyToMax(z), c[0]);

                    return mIndex.iterator(aBegin, aEnd, mCache, mCancelCheck);
                }
            }
            else {
                assert mIndex.order().isContextFirst();

                // The full index iterator is wrapped; the x, y and z bounds and each context's id
                // are applied by ContextSkippingQuadIterator.
                return new ContextSkippingQuadIterator(mIndex.iterator(mCache, mCancelCheck), x, y, z, getContextIterator());
            }
        }
    }

    /**
     * Ternary builder for a context-last index. A single range read covers every requested
     * context, and filterContextsIfNecessary then narrows it.
     */
    static class ContextLastTernaryBuilder extends AbstractTernaryBuilder {

        ContextLastTernaryBuilder(final IndexReader theReader,
                                  final TernaryIndex theIndex,
                                  final BackendCache theCache,
                                  final CancellationPoint theCheck) {
            super(theReader, theIndex, theCache, theCheck);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            // The begin carries the smallest of c as its context, but the end uses Long.MAX_VALUE.
            // Results may therefore include other contexts, which filterContextsIfNecessary trims.
            final Quad aBegin = Quads.create(x, y, z, Longs.min(c));
            // Example: x 3 with c = {9, 4} scans from (3, 0, 0, 4) to (3, MAX, MAX, MAX) before
            // filtering.
            final Quad aEnd = Quads.create(anyToMax(x),
                                           anyToMax(y),
                                           anyToMax(z),
                                           // As it's possible that the applied context is in the middle of the range,
                                           // they should be filtered out later. This way also allows filtering _out_
                                           // the unnamed graph.
                                           Long.MAX_VALUE);

            return filterContextsIfNecessary(mIndex.iterator(aBegin, aEnd, mCache, mCancelCheck));
       }
    }

    /**
     * Adds sampling settings to the ternary builders. The four fields are passed unchanged to
     * sampleIterator when build() runs.
     */
    static abstract class AbstractSampleTernaryBuilder extends AbstractTernaryBuilder
        implements IteratorBuilder.SampleIteratorBuilder {
        /**
         * Defaults: RANDOM mode, 1000 samples, a total estimate of -1L and a ratio of 0.5, each
         * used until its setter is called.
         */
        protected SampleMode mMode = SampleMode.RANDOM;
        protected long mMaxSamples = 1000L;
        protected long mTotalEstimate = -1L;
        protected double mRatio = 0.5;

        AbstractSampleTernaryBuilder(final IndexReader theReader,
                                     final TernaryIndex theIndex,
                                     final BackendCache theCache,
                                     final CancellationPoint theCheck) {
            super(theReader, theIndex, theCache, theCheck);
        }

        AbstractSampleTernaryBuilder(final IndexReader theReader,
                                     final TernaryIndex theIndex,
                                     final IteratorBuilder<ContextCount> theContextIndex,
                                     final BackendCache theCache,
                                     final CancellationPoint theCheck) {
            super(theReader, theIndex, theContextIndex, theCache, theCheck);
        }

        /**
         * Like the other setters, these only store the value and return the same builder; nothing
         * is read until iterator() runs build().
         */
        @Override
        public SampleIteratorBuilder mode(final SampleMode theMode) {
            mMode = theMode;
            return this;
        }

        @Override
        public SampleIteratorBuilder samples(final long theSamples) {
            mMaxSamples = theSamples;
            return this;
        }

        @Override
        public SampleIteratorBuilder estimatedTotal(final long theTotal) {
            mTotalEstimate = theTotal;
            return this;
        }

        @Override
        public SampleIteratorBuilder ratio(final double theRatio) {
            mRatio = theRatio;
            return this;
        }
    }

    /**
     * Sampling counterpart of ContextFirstTernaryBuilder, with the same three paths. Open ends are
     * passed to sampleIterator as null bounds.
     */
    static class ContextFirstSampleTernaryBuilder extends AbstractSampleTernaryBuilder {

        ContextFirstSampleTernaryBuilder(final IndexReader theReader,
                                         final TernaryIndex theIndex,
                                         final IteratorBuilder<ContextCount> theContextIndex,
                                         final BackendCache theCache,
                                         final CancellationPoint theCheck) {
            super(theReader, theIndex, theContextIndex, theCache, theCheck);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            // The constructor only accepts a TernaryIndex, so this cast holds.
            final TernaryIndex tern = (TernaryIndex) mIndex;
            final boolean noConstants = x == 0L && y == 0L && z == 0L;
            if (noConstants && isWildcardContext()) {
                return c[0] == -2L
                       ? tern.sampleIterator(null, null, mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck)
                       : tern.sampleIterator(Quads.create(0L, 0L, 0L, 0L), null, mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck);
            }
            else if (isSingleContext()) {
                final Quad aBegin = Quads.create(x, y, z, c[0]);
                final boolean allConstants = x != 0L && y != 0L && z != 0L;
                if (allConstants) {
                    // With all components bound, the result is an exact contains lookup with no
                    // sampling, as in the non-sampling builder.
                    return !mIndex.contains(aBegin) ? SkippingIterators.<Quad>emptyIterator() : SkippingIterators.singletonIterator(aBegin, mIndex.comparator());
                }
                else {
                    final Quad aEnd = Quads.create(anyToMax(x), anyToMax(y), anyToMax(z), c[0]);
                    return tern.sampleIterator(aBegin, aEnd, mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck);
                }
            }
            else {
                // The whole index is sampled, then the x, y and z bounds and the contexts are
                // applied by the context-skipping wrapper.
                final SkippingIterator<Quad> it = tern.sampleIterator(null, null, mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck);
                return new ContextSkippingQuadIterator(it, x, y, z, getContextIterator());
            }
        }
    }

    /**
     * Sampling counterpart of ContextLastTernaryBuilder. It samples one range that starts in c[0]
     * and ends at Long.MAX_VALUE, then filters the contexts.
     */
    static class ContextLastSampleTernaryBuilder extends AbstractSampleTernaryBuilder {

        ContextLastSampleTernaryBuilder(final IndexReader theReader,
                                         final TernaryIndex theIndex,
                                         final BackendCache theCache,
                                         final CancellationPoint theCheck) {
            super(theReader, theIndex, theCache, theCheck);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            final Quad aBegin = Quads.create(x, y, z, c[0]);
            final Quad aEnd = Quads.create(anyToMax(x),
                                           anyToMax(y),
                                           anyToMax(z),
                                           // As it's possible that the applied context is in the middle of the range,
                                           // they should be filtered out later. This way also allows filtering _out_
                                           // the unnamed graph.
                                           Long.MAX_VALUE);

            final TernaryIndex tern = (TernaryIndex) mIndex;
            return filterContextsIfNecessary(tern.sampleIterator(aBegin, aEnd, mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck));
        }
    }

    /**
     * Binary builder for a context-last index. Keys put the context after x and y, so a bound pair
     * can be limited to contexts by its range alone.
     */
    static class ContextLastBinaryBuilder extends AbstractBinaryBuilder {

        ContextLastBinaryBuilder(final IndexReader theReader,
                                 final BinaryIndex theIndex,
                                 final BackendCache theCache,
                                 final CancellationPoint theCheck) {
            super(theReader, theIndex, theCache, theCheck);
        }

        @Override
        protected SkippingIterator<BinaryCount> build(final long x, final long y) {
            final boolean isAnyX = (x == 0L);
            final boolean isAnyY = (y == 0L);

            // With both components bound, a wildcard reads every context from c[0] upward, a
            // single context reads [c, c + 1), and several contexts read from c[0] upward and are
            // then filtered.
            if (!isAnyX && !isAnyY) {
                if (isWildcardContext()) {
                    return mIndex.iterator(BinaryCounts.create(x, y, 0L, c[0]), BinaryCounts.create(x, y, 0L, Long.MAX_VALUE), mCache, mCancelCheck);
                }
                else if (isSingleContext()) {
                    // Example: x 4, y 6 and context 3 read from (4, 6, 0, 3) to (4, 6, 0, 4).
                    return mIndex.iterator(BinaryCounts.create(x, y, 0L, c[0]), BinaryCounts.create(x, y, 0L, c[0] + 1L), mCache, mCancelCheck);
                }
                else {
                    return filterContextsIfNecessary(mIndex.iterator(BinaryCounts.create(x, y, 0L, c[0]),
                                                                     BinaryCounts.create(x, y, 0L, Long.MAX_VALUE),
                                                                     mCache, mCancelCheck));
                }
            }
            else if (isAnyX && isAnyY) {
                // Neither component bound: the whole index is read, and only the context filter
                // narrows it.
                return filterContextsIfNecessary(mIndex.iterator(mCache, mCancelCheck));
            }
            else {
                // Exactly one component bound: the unbound one runs to Long.MAX_VALUE in the end
                // key. Example: x 4, y 0 and c = {7} give (4, 0, 0, 7) to (4, MAX, 0, MAX), then
                // the context filter.
                return filterContextsIfNecessary(mIndex.iterator(BinaryCounts.create(x, y, 0L, c[0]),
                                                                 BinaryCounts.create(anyToMax(x), anyToMax(y), 0L, Long.MAX_VALUE),
                                                                 mCache, mCancelCheck));
            }
        }
    }

    /**
     * Unary builder for a context-last index. A bound x is read with a range whose context part
     * depends on c, and an unbound x reads the whole index and filters.
     */
    static class ContextLastUnaryBuilder extends AbstractIteratorBuilder<UnaryCount> {

        ContextLastUnaryBuilder(final IndexReader theReader,
                                final UnaryIndex theIndex,
                                final BackendCache theCache,
                                final CancellationPoint theCheck) {
            super(theReader, theIndex, theCache, theCheck);
        }

        @Override
        protected void checkArguments() {
            if (y != 0L || z != 0L) {
                throw new IllegalArgumentException("Cannot set a value for y or z for an iterator over a unary index");
            }
            else {
                return;
            }
        }

        @Override
        BiFunction<Long, UnaryCount, UnaryCount> inc(final IndexOrder theOrder) {
            // Same increment as the context-first unary builder: x + 1 with the count kept and the
            // context replaced.
            return (theContext, theElement) -> UnaryCounts.create(theElement.getX() + 1L, theElement.getCount(), theContext);
        }

        @Override
        protected SkippingIterator<UnaryCount> build() {
            if (x != 0L) {
                if (isWildcardContext()) {
                    // Wildcard with a bound x: reads (x, 0, c[0]) up to (x, 0, MAX), so every
                    // context at or above c[0] is included.
                    return mIndex.iterator(UnaryCounts.create(x, 0L, c[0]), UnaryCounts.create(x, 0L, Long.MAX_VALUE), mCache, mCancelCheck);
                }
                else if (isSingleContext()) {
                    // Example: x 7 and context 3 read from (7, 0, 3) to (7, 0, 4).
                    return mIndex.iterator(UnaryCounts.create(x, 0L, c[0]), UnaryCounts.create(x, 0L, c[0] + 1L), mCache, mCancelCheck);
                }
                else {
                    return filterContextsIfNecessary(mIndex.iterator(UnaryCounts.create(x, 0L, c[0]),
                                                                     UnaryCounts.create(x, 0L, Long.MAX_VALUE),
                                                                     mCache, mCancelCheck));
                }
            }
            else {
                return filterContextsIfNecessary(mIndex.iterator(mCache, mCancelCheck));
            }
        }
    }

    /**
     * Builder over the context index itself, used for example by getContextIterator to list
     * contexts. Only the context array shapes the result.
     */
    static class ContextIterBuilder extends AbstractIteratorBuilder<ContextCount> {

        ContextIterBuilder(final IndexReader theReader,
                           final ContextIndex theIndex,
                           final BackendCache theCache,
                           final CancellationPoint theCheck) {
            super(theReader, theIndex, theCache, theCheck);
        }

        @Override
        protected void checkArguments() {
            // Any bound x, y or z is rejected, since context index keys hold no such component.
            if (x != 0L ||
                y != 0L ||
                z != 0L) {
                throw new IllegalArgumentException("Cannot set a value for x, y or z for an iterator over a context index");
            }
            else {
                return;
            }
        }

        @Override
        BiFunction<Long, ContextCount, ContextCount> inc(final IndexOrder theOrder) {
            // For the context index, moving past an element in another context is the same as
            // setting the context, so the order's context function is reused.
            return IndexUtils.setContext(IndexOrder.C);
        }

        @Override
        protected SkippingIterator<ContextCount> build() {
            // A single entry selects among the whole index for -2L, the range for 0L, and the
            // range of one context for any other id.
            if (c.length == 1) {
                if (c[0] == -2L) {
                    return mIndex.iterator(mCache, mCancelCheck);
                }
                else if (c[0] == 0L) {
                    // Lookup the smallest key in the named graphs
                    return mIndex.iterator(ContextCounts.create(0L, 0L), ContextCounts.create(0L, Long.MAX_VALUE),  mCache, mCancelCheck);
                }
                else {
                    // The smallest count for a named graph is always greater than 0
                    return mIndex.iterator(ContextCounts.create(0, c[0]), ContextCounts.create(0, c[0] + 1), mCache, mCancelCheck);
                }
            }
            else {
                // Several contexts: the whole context index is read and filterContextsIfNecessary
                // narrows it.
                return filterContextsIfNecessary(mIndex.iterator(mCache, mCancelCheck));
            }
        }
    }

    /**
     * Create an iterator which has the union of the application of the iterator functions {@code theContextToIterator}
     * over each context in the {@code theContexts} array.
     *
     * @param theComparator         the comparator for the result iterator
     * @param theOrder              the order of the iterators to be constructed by {@code theContextToIterator},
     *                              which is used to identify the proper context function to set the context
     * @param theIncrement          a function to increment the context of an element
     * @param theContextToIterator  the iterator-building function to apply to each context ID
     * @param theContexts           the contexts to apply the iterator building function to
     * @return                      a union iterator over all the results
     * @param <T>                   the type of the iterator.
     */
    @SuppressWarnings("unchecked")
    static <T extends SupportsContext> SkippingIterator<T> unionContextPartitionedIterators(
            final Comparator<T> theComparator,
            final IndexOrder theOrder,
            final BiFunction<Long, T, T> theIncrement,
            final LongFunction<SkippingIterator<T>> theContextToIterator,
            final long[] theContexts) {

        // The same context-setting function is shared by every wrapper; only the bound context
        // differs.
        final BiFunction<Long, T, T> aSetContext = IndexUtils.setContext(theOrder);

        // Generic arrays cannot be created directly, so a raw array is used, which is the reason
        // for the unchecked warning suppression. Entry i holds the lookup for theContexts[i].
        final SkippingIterator<T>[] aIterators = new SkippingIterator[theContexts.length];
        for (int i = 0; i < theContexts.length; i++) {
            aIterators[i] = new FixedContextIterator<>(theContextToIterator.apply(theContexts[i]),
                                                       theContexts[i],
                                                       aSetContext,
                                                       theIncrement);
        }
        
        // The per-context iterators are merged into one stream ordered by theComparator.
        return SkippingIterators.union(theComparator, aIterators);
    }

    /**
     * An iterator wrapper bound to the single context {@code mContext}; skip targets are translated into that context.
     */
    private static final class FixedContextIterator<T extends SupportsContext> extends AbstractSkippingIterator<T> {

        /**
         * The only context every element of mIterator carries; skip targets are moved into it.
         */
        private final long mContext;

        private final SkippingIterator<T> mIterator;

        private final BiFunction<Long, T, T> mSetContext;

        /**
         * Builds the key past a target's bound components in mContext, used when a target lies in
         * a later context.
         */
        private final BiFunction<Long, T, T> mIncrement;

        FixedContextIterator(final SkippingIterator<T> theIterator, final long theContext,
                             final BiFunction<Long, T, T> theSetContext,
                             final BiFunction<Long, T, T> theIncrement) {
            // Reports the inner iterator's comparator, so wrappers of one union agree when their
            // inner iterators come from the same order.
            super(theIterator.comparator());

            mIterator = theIterator;
            mContext = theContext;
            mSetContext = theSetContext;
            mIncrement = theIncrement;
        }

        @Override
        protected T computeNext() {
            return mIterator.hasNext() ? mIterator.next() : endOfData();
        }

        /**
         * The target is translated into this iterator's context in one of three ways. Example with
         * mContext 5: a target in context 5 is used as is; a target in context 2 gets context 5
         * with its other components kept; a target in context 9 is turned by mIncrement into the
         * key after its components, in context 5.
         */
        @Override
        protected T computeSkipTo(final T theTarget) {
            if (theTarget.getContext() == mContext) {
                return mIterator.skipTo(theTarget);
            }
            else if (theTarget.getContext() < mContext) {
                return mIterator.skipTo(mSetContext.apply(mContext, theTarget));
            }
            else {
                return mIterator.skipTo(mIncrement.apply(mContext, theTarget));
            }
        }

        /**
         * Only the inner iterator needs rewinding, since the wrapper keeps no position of its own.
         */
        protected void performReset() {
            mIterator.reset();
        }

        /**
         * The wrapper owns the inner iterator, so closing the wrapper closes it as well.
         */
        @Override
        public void close() {
            super.close();
            mIterator.close();
        }
    }
}
