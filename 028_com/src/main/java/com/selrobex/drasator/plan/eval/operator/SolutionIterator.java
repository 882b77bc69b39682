/*
 * Declares closeable solution iterators that report their sort type, along with static factories
 * built on Guava's AbstractIterator. The factories provide a shared empty iterator, adapters from
 * iterators, streams, closeable iterators, varargs and nested streams, and a mapping view. Every
 * created iterator is registered with Disposables and records its release on close.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.SortType;
import com.google.common.collect.AbstractIterator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Function;
import java.util.stream.Stream;

public interface SolutionIterator<S extends Solution> extends Iterator<S>, CloseableIterator<S> {
    abstract class AbstractSolutionIterator<S extends Solution> extends AbstractIterator<S> implements SolutionIterator<S> {
        /**
         * Registration here covers every subclass, so each subclass's close needs to call
         * Disposables.markReleased.
         */
        AbstractSolutionIterator() {
            Disposables.markCreated(this);
        }
    }

    /**
     * This is a single shared instance, so each close records a release on the same object.
     */
    SolutionIterator<Solution> EMPTY = new AbstractSolutionIterator<>() {
        @Override
        public SortType getSortType() {
            return SortType.UNSORTED;
        }

        @Override
        public void close() {
            Disposables.markReleased(this);
        }

        @Override
        protected Solution computeNext() {
            return endOfData();
        }
    };

    SortType getSortType();

    /**
     * The unchecked cast holds because this iterator never yields an element.
     */
    @SuppressWarnings("unchecked")
    static <S extends Solution> SolutionIterator<S> empty() {
        return (SolutionIterator<S>) EMPTY;
    }

    static <T extends Solution> SolutionIterator<T> of(final Iterator<T> theSource,
                                                       final SortType theSortType,
                                                       final Runnable theOnClose) {
        return new AbstractSolutionIterator<>() {
            @Override
            protected T computeNext() {
                // Pulls one element per call and signals endOfData once the source is exhausted.
                // The source itself is not closed here; only the callback runs on close.
                return theSource.hasNext() ? theSource.next() : endOfData();
            }

            @Override
            public void close() throws RuntimeException {
                Disposables.markReleased(this);
                theOnClose.run();
            }

            @Override
            public SortType getSortType() {
                return theSortType;
            }
        };
    }

    static <T extends Solution, U extends Solution> SolutionIterator<T> map(final SolutionIterator<U> theSource,
                                                                            final Function<? super U, T> theMapFunc) {
        return new AbstractSolutionIterator<>() {
            @Override
            protected T computeNext() {
                // The function is applied lazily, once per element as it is pulled. Closing the
                // mapped iterator closes the source, and the source's sort type is passed through
                // unchanged.
                return theSource.hasNext() ? theMapFunc.apply(theSource.next()) : endOfData();
            }

            @Override
            public void close() throws RuntimeException {
                Disposables.markReleased(this);
                theSource.close();
            }

            @Override
            public SortType getSortType() {
                return theSource.getSortType();
            }
        };
    }

    static <T extends Solution> SolutionIterator<T> of(final Stream<T> theStream) {
        // The stream's own close serves as the callback, so closing the iterator closes the stream
        // and runs its onClose handlers.
        return of(theStream.iterator(), SortType.UNSORTED, theStream::close);
    }

    static <T extends Solution> SolutionIterator<T> of(final CloseableIterator<T> theIterator) {
        return of(theIterator, SortType.UNSORTED, theIterator::close);
    }

    @SafeVarargs
    static <T extends Solution> SolutionIterator<T> of(final T... theElements) {
        return of(Arrays.stream(theElements));
    }

    static <T extends Solution> SolutionIterator<T> flatten(final Stream<Stream<T>> theStream) {
        final CloseableIterator<T> aFlatIterator = Streams.flatIterator(theStream);
        return of(aFlatIterator, SortType.UNSORTED, aFlatIterator::close);
    }
}
