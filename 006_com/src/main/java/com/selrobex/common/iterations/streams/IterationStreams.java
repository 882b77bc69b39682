package com.selrobex.common.iterations.streams;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * {@link Iteration}s as {@link Stream}s.
 */
public final class IterationStreams {

	private IterationStreams() {
		throw new AssertionError();
	}

	/**
	 * A sequential stream of the elements of the iteration; closing the stream closes the iteration
	 * (as does reading it to its end). Failures of the iteration are thrown unchecked.
	 */
	public static <T, E extends Exception> Stream<T> of(final Iteration<T, E> theIteration) {
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(Iterations.toIterator(theIteration), Spliterator.ORDERED), false)
		                    .onClose(() -> Iterations.closeQuietly(theIteration));
	}
}
