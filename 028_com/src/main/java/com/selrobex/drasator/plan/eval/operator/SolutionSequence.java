/*
 * Combines an iterable of solutions with size, emptiness and close, where UNKNOWN_SIZE
 * (Long.MAX_VALUE) marks an unknown size. Builder types accumulate solutions with add and produce
 * a sequence with build. BuilderFactory creates builders for an OperationTracker and falls back to
 * OperationTracker.DEFAULT when called without one.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A sequence of {@link Solution Solutions}.
 * Implementations <b>must</b> be closed to release resources.
 *
 */
public interface SolutionSequence extends AutoCloseable, Iterable<Solution> {
    long UNKNOWN_SIZE = Long.MAX_VALUE;

    @Override
    @MustBeClosed
    CloseableIterator<Solution> iterator();

    boolean isEmpty();

    long size();

    @Override
    void close() throws OperatorException;

    @MustBeClosed
    default Stream<Solution> stream() {
        // Streams always report immutable and non-null; a SortedSolutionSequence additionally
        // reports sorted and ordered.
        int aCharacteristics = Spliterator.IMMUTABLE | Spliterator.NONNULL;

        if (this instanceof SortedSolutionSequence) {
            aCharacteristics |= Spliterator.SORTED | Spliterator.ORDERED;
        }

        // The stream's onClose closes this iterator, so the stream has to be closed even if it is
        // never consumed. For example, a size of 10 gives a sized spliterator of 10, while
        // UNKNOWN_SIZE gives an unsized one.
        final CloseableIterator<Solution> aIterator = iterator();
        final long aSize = size();
        final Spliterator<Solution> aSpliterator = aSize == UNKNOWN_SIZE
                                                   ? Spliterators.spliteratorUnknownSize(aIterator, aCharacteristics)
                                                   : Spliterators.spliterator(aIterator, aSize, aCharacteristics);
        // Passing false makes the stream sequential.
        final Stream<Solution> aStream = StreamSupport.stream(aSpliterator, false);

        return aStream.onClose(aIterator::close);
    }

    public static interface SortedSolutionSequence extends SolutionSequence {
        @Override
        SkippingIterator<Solution> iterator();
    }

    @FunctionalInterface
    public static interface BuilderFactory<E extends Builder> extends Supplier<E> {
        E get(OperationTracker theTracker);

        @Override
        default E get() {
            return get(OperationTracker.DEFAULT);
        }
    }

    public interface ResettableBuilder extends Builder {
        void reset();

        SolutionSequence buildFlyweight();
    }

    public interface SortedBuilder extends Builder {

        @Override
        boolean add(Solution theSolution) throws OperatorException;

        @Override
        public SortedSolutionSequence build() throws OperatorException;
    }

    public static interface Builder extends AutoCloseable {
        boolean add(Solution theSolution) throws OperatorException;

        SolutionSequence build() throws OperatorException;

        @Override
        void close() throws OperatorException;

        long size();
    }
}
