package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Represents a sequence of {@link Solution solutions}, specifically it is (in Java terms)
 * an {@link Iterable} over {@link Solution solutions}. The interface is immutable.
 *
 *
 */
public interface SolutionSequence extends AutoCloseable, Iterable<Solution> {

    /**
     * Sentinel that size() returns when the count is unknown or unbounded, so callers must compare
     * against it before treating size() as a real count.
     */
    static final long UNKNOWN_SIZE = Long.MAX_VALUE;

    /**
     * @return an iterator over the contained solutions
     */
    @MustBeClosed
    @Override
    public CloseableIterator<Solution> iterator();

    /**
     * @return true if empty
     */
    public boolean isEmpty();

    /**
     * Return the size of this solution sequence, or {@link #UNKNOWN_SIZE} if unknown (possibly infinite).
     * @return the size
     */
    public long size();

    /**
     * Close and free any resources
     */
    @Override
    public void close() throws OperatorException;

    /**
     * A {@link java.util.stream.Stream Stream} of {@link Solution solutions}.
     */
    @MustBeClosed
    public default Stream<Solution> stream() {
        // Every stream promises non-null elements and a source that does not change while it is
        // traversed.
        int aCharacteristics = Spliterator.IMMUTABLE | Spliterator.NONNULL;
        // Only sorted sequences also report SORTED and ORDERED, so stream operations may rely on
        // their order.
        if (this instanceof SolutionSequence.SortedSolutionSequence) {
            aCharacteristics |= Spliterator.SORTED | Spliterator.ORDERED;
        }

        // The iterator is opened as soon as stream() is called, not at the terminal operation, so
        // the stream must be closed even if it is never consumed.
        CloseableIterator<Solution> aIterator = iterator();
        // A known size() is passed as the spliterator's size, an unknown one is not, and the stream is sequential.
        long aSize = size();
        Stream<Solution> aStream = StreamSupport.stream(aSize == UNKNOWN_SIZE
                                                        ? Spliterators.spliteratorUnknownSize(aIterator, aCharacteristics)
                                                        : Spliterators.spliterator(aIterator, aSize, aCharacteristics), false);

        // Closing the stream closes the iterator; that is why stream() carries @MustBeClosed and
        // belongs in try-with-resources.
        return aStream.onClose(aIterator::close);
    }

    /**
     * A sorted sequence narrows iterator() to a SkippingIterator, so callers can jump ahead
     * instead of scanning.
     */
    interface SortedSolutionSequence extends SolutionSequence {

        /**
         * In addition to normal iteration, a sorted solution sequence may be quickly advanced to
         * a specific solution instead of having to scan until that point.
         */
        @Override
        public SkippingIterator<Solution> iterator();
    }

    /**
     * A builder which produces {@link SortedSolutionSequence sorted solution sequences}.
     */
    interface SortedBuilder extends SolutionSequence.Builder {

        /**
         * Re-declared only so that build() below can narrow its return type to a sorted sequence.
         */
        @Override
        boolean add(Solution theSolution) throws OperatorException;

        @Override
        SortedSolutionSequence build() throws OperatorException;
    }

    /**
     * A builder interface for constructing {@link SolutionSequence solution sequences}.
     * Specifically a builder is used to compile a sequence of solutions in a stream-based
     * manner.
     *
     *
     */
    interface Builder extends AutoCloseable {

        /**
         * Accept another solution.  Note that the builder may mutate and/or retain the given solution
         * without duplicating it.  Any solutions passed to the builder should be treated as transferred
         * to the builder; they should not be used after being added.
         *
         * @param theSolution a candidate solution; must not be null.
         * @return true if the candidate was added, false if it was rejected.  Note that a true result
         *         does not guarantee that the solution will be preserved: a later call to the builder may
         *         reject it.
         */
        boolean add(Solution theSolution) throws OperatorException;

        /**
         * @return the size of the constructed sequence
         */
        long size();

        /**
         * Finishes the production of the sequence and makes it ready for use.
         *
         * @return the fully constructed solution sequence.
         */
        SolutionSequence build() throws OperatorException;

        /**
         * Close this builder and any resources associated with it
         */
        @Override
        public void close() throws OperatorException;
    }

    /**
     * A builder for a specific type of solution sequence, all of which have extensions of
     * SolutionSequence.
     */
    @FunctionalInterface
    public interface BuilderFactory<E extends SolutionSequence.Builder> extends Supplier<E> {

        /**
         * Acquire a new builder, registering any resources that require explicit closing with the given hook
         */
        public abstract E get(CancelHook theHook);

        /**
         * Acquire a new builder.
         */
        public default E get() {
            // Without a hook, the builder's resources are not registered for cancellation and are
            // released only through close().
            return get(CancelHook.NONE);
        }
    }

    /**
     * A variant of {@link Builder} that can be reset to an empty state so the builder can be
     * re-used more than once.  This is intended to support use cases where allocating a new
     * {@link Builder} on every use is onerous.
     *
     *
     */
    interface ResettableBuilder extends SolutionSequence.Builder {

        /**
         * Reset this builder to an empty state.  After this operation, the object is the same state it
         * was initially after construction.
         */
        public abstract void reset();

        /**
         * Finish the production of the sequence and make it ready for use.  This operation acts
         * similar to {@link #build()}, in that it freezes the construction of a sequence.
         * However, in this case the builder may
         * no longer be used: the only acceptable methods at this point are {@link #reset()} or
         * {@link #close()}.
         *
         * @return will return the accumulated solutions.
         */
        public abstract SolutionSequence buildFlyweight();

    }
}
