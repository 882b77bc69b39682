package com.selrobex.drasator.query.paths;

import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.ResettableLongIterator;
import com.selrobex.drasator.index.SupportsContext;

import java.util.NoSuchElementException;
import java.util.function.LongFunction;
import java.util.function.ToLongFunction;

/**
 * Supplies path start node ids. The context of each can be read after it is returned.
 */
public interface StartNodeIterator extends SkippingLongIterator, ResettableLongIterator, ContextAware {

    @Override
    void close();

    /**
     * A start iterator over one node in a fixed context.
     */
    static StartNodeIterator singleton(long node, long context) {
        final ResettableLongIterator singleton = LongIterators.singleton(node);

        return new StartNodeIterator() {
            @Override
            public void close() {
            }

            @Override
            public long skipTo(long theValue) {
                // Either branch consumes the only node, so any later call returns Long.MIN_VALUE.
                if (singleton.hasNext()) {
                    if (theValue >= node) {
                        return singleton.next();
                    }
                    else {
                        singleton.next();
                    }
                }

                // Long.MIN_VALUE is the no-result value of skipTo throughout these iterators.
                return Long.MIN_VALUE;
            }

            @Override
            public void reset() {
                singleton.reset();
            }

            @Override
            public long peek() {
                if (singleton.hasNext()) {
                    return node;
                }

                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                return singleton.hasNext();
            }

            @Override
            public long next() {
                return singleton.next();
            }

            @Override
            public long getCurrentContext() {
                return context;
            }
        };
    }

    /**
     * theGetX takes the node id from an element. theGetElement builds a probe element from a node
     * id so skipTo can seek the element iterator. Contexts are tracked only when theWithContexts
     * is set.
     */
    static <T extends SupportsContext> StartNodeIterator fromElements(SkippingIterator<T> theIter, ToLongFunction<T> theGetX, LongFunction<T> theGetElement, boolean theWithContexts) {
        return new FromElementsIterator<>(theIter, theGetX, theGetElement, theWithContexts);
    }

    static StartNodeIterator empty() {
        return new StartNodeIterator() {
            @Override
            public void close() {
            }

            @Override
            public long skipTo(long theValue) {
                return Long.MIN_VALUE;
            }

            @Override
            public void reset() {
            }

            @Override
            public long peek() {
                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public long next() {
                throw new NoSuchElementException();
            }

            @Override
            public long getCurrentContext() {
                // With no elements, the context is always 0.
                return 0;
            }
        };
    }

    class FromElementsIterator<T extends SupportsContext> extends AbstractSkippingLongIterator implements StartNodeIterator {

        private final SkippingIterator<T> mElements;
        private final ToLongFunction<T> mGetX;
        private final LongFunction<T> mGetElement;
        private final boolean mWithContexts;

        private long mCurrentContext;

        FromElementsIterator(SkippingIterator<T> theElements, ToLongFunction<T> theGetX, LongFunction<T> theGetElement, boolean theWithContexts) {
            mElements = theElements;
            mGetX = theGetX;
            mGetElement = theGetElement;
            mWithContexts = theWithContexts;
            // Until the first element is read, the context is -3 when contexts are tracked and 0
            // when they are not.
            mCurrentContext = theWithContexts ? -3L : 0;
        }

        @Override
        public long computeSkipTo(long theValue) {
            T aTarget = mGetElement.apply(theValue);

            T aResult = mElements.skipTo(aTarget);
            if (aResult != null) {
                if (mWithContexts) {
                    // The context is updated with every element, so getCurrentContext always
                    // matches the id just returned.
                    mCurrentContext = aResult.getContext();
                }
                return mGetX.applyAsLong(aResult);
            }
            else {
                return endOfData();
            }
        }

        @Override
        protected long computeNext() {
            if (mElements.hasNext()) {
                T aNext = mElements.next();
                if (mWithContexts) {
                    mCurrentContext = aNext.getContext();
                }
                return mGetX.applyAsLong(aNext);
            }
            else {
                return endOfData();
            }
        }

        @Override
        public void close() {
            mElements.close();
            // close and reset restore the initial context value, so no stale context outlives the
            // elements.
            mCurrentContext = mWithContexts ? -3L : 0;
        }

        @Override
        protected void performReset() {
            mElements.reset();
            mCurrentContext = mWithContexts ? -3L : 0;
        }

        @Override
        public long getCurrentContext() {
            return mCurrentContext;
        }
    };
}
