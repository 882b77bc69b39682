package com.selrobex.common.base;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Utility functions for {@link Stream}s
 *
 *
 */
public final class Streams {

	/**
	 * Highly not recommended
	 */
	public Streams() {
		// The constructor always throws, so the class can never be instantiated; all members are
		// static.
		throw new AssertionError();
	}

	/**
	 * A special value passed to {@link StreamSupport#stream(Spliterator, boolean)} to indicate that the
	 * the returned Stream should be sequential.
	 */
	public static final boolean NOT_PARALLEL = false;

	/**
	 * A special value passed to {@link StreamSupport#stream(Spliterator, boolean)} to indicate that the
	 * returned Stream should be parallel.
	 */
	public static final boolean PARALLEL = true;

	/**
	 * Indicate that the size of the {@link java.util.Spliterator} is unknown.
	 */
	public static final long UNKNOWN_SIZE = Long.MAX_VALUE;

	/**
	 * This is meant for flatMap. An empty Optional becomes an empty stream and a present one
	 * becomes a one-element stream, so empties are dropped.
	 */
	public static <T> Function<Optional<T>, Stream<T>> optional() {
		return theOpt -> theOpt.isPresent() ? Stream.of(theOpt.get()) : Stream.empty();
	}

	public static <T> Stream<T> stream(Iterable<T> theIterable) {
		// Collections use their own stream(), which can report an exact size. Other iterables fall
		// back to their spliterator and always give a sequential stream.
		if (theIterable instanceof Collection<?>) {
			return ((Collection<T>) theIterable).stream();
		}

		return StreamSupport.stream(theIterable.spliterator(), NOT_PARALLEL);
	}

	/**
	 * Create a stream from the given iterator which supports onClose handlers if desired.
	 *
	 * This stream will close the iterator in case it is a {@link AutoCloseable}
	 *
	 * @param theIter the iterator
	 * @see Stream#onClose(Runnable)
	 * @param <T> the iterator type
	 * @return the new stream
	 */
	public static <T> Stream<T> stream(final Iterator<? extends T> theIter) {
		// The spliterator declares NONNULL and IMMUTABLE, so the iterator must never yield null.
		// The size is unknown, so the stream cannot presize.
		Stream<T> aStream = StreamSupport.stream(Spliterators.spliteratorUnknownSize((Iterator<T>) theIter,
		                                                                             Spliterator.NONNULL |
		                                                                             Spliterator.IMMUTABLE),
		                                         NOT_PARALLEL);

		// The close action runs only when the stream itself is closed, e.g. with
		// try-with-resources. Running a terminal operation alone leaves the iterator open.
		if (theIter instanceof AutoCloseable) {
			return aStream.onClose(() -> {
				try {
					((AutoCloseable) theIter).close();
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions, so a failing close() surfaces as a
					// RuntimeException with the original as its cause.
					throw new RuntimeException(e);
				}
			});
		}

		return aStream;
	}

	public static <T> Stream<T> stream(final Iterator<? extends T> theIter, final long theSize) {
		// theSize is reported as an exact size. It must match the number of elements the iterator
		// yields, or operations that trust the size, such as count() or toArray(), can give wrong
		// results.
		Stream<T> aStream = StreamSupport.stream(Spliterators.spliterator((Iterator<T>) theIter,
		                                                                  theSize,
		                                                                  Spliterator.NONNULL |
		                                                                          Spliterator.IMMUTABLE),
		                                         NOT_PARALLEL);

		if (theIter instanceof AutoCloseable) {
			return aStream.onClose(() -> {
				try {
					((AutoCloseable) theIter).close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}

		return aStream;
	}

	@SafeVarargs
	public static <T> Stream<T> concat(Stream<T> theStream, Stream<T> theOtherStream, Stream<T>... theMoreStreams) {
		// Streams are chained pairwise, so each extra stream adds one level of nesting. Closing
		// the result closes every input stream.
		Stream<T> aStream = Stream.concat(theStream, theOtherStream);
		for (Stream<T> s : theMoreStreams) {
			aStream = Stream.concat(aStream, s);
		}

		return aStream;
	}

	/**
	 * Process the elements of the given stream with the given "terminal" or finishing function (e.g. count(), collect(),
	 * etc) and properly close the stream.  If the given stream will be used for a single terminal operation then this
	 * method's use is effectively the same as the <tt>try(x){ x.collect(...); }</tt> Java language construct.
	 *
	 * @param theStream the data source
	 * @param theFinisher the processor of the stream
	 * @throws RuntimeException may be thrown by both the underlying stream's {@link Stream#close} as well as {@code theFinisher}
	 * @param <Input> the data's type
	 * @param <Output> the return type of {@code theFinisher}
	 * @return the result
	 */
	public static <Input, Output> Output applyTerminalAndClose(Stream<Input> theStream,
	                                                           Function<Stream<Input>, Output> theFinisher) {
		// equivalent of try-with-resources on the stream
		Stream<Input> aStream = theStream;

		// This mirrors try-with-resources. If the finisher failed, a failure from close() is
		// attached as suppressed rather than replacing it. If the finisher succeeded, a close()
		// failure propagates. The rethrow compiles because apply() can only throw unchecked
		// exceptions.
		Throwable e = null;
		try {
			return theFinisher.apply(aStream);
		} catch(Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if(aStream != null) {
				if(e != null) {
					try {
						aStream.close();
					} catch(Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					aStream.close();
				}
			}
		}
	}

	/**
	 * Exception that will wrap any exceptions thrown by {@link Streams#uncheckedConsumer(CheckedConsumer)}
	 */
	public static final class UncheckedException extends RuntimeException{

		/**
		 * Creates a new instance of <code>UncheckedException</code> with the provided cause.
		 * @param cause the cause.
		 */
		public UncheckedException(final Throwable cause) {
			super(cause);
		}

		/**
		 * Only one level is unwrapped, and only when a cause exists. Any other throwable, or an
		 * UncheckedException without a cause, is returned unchanged.
		 */
		public static Throwable unwrap(final Throwable theThrowable) {
			if (theThrowable instanceof UncheckedException && theThrowable.getCause() != null) {
				return theThrowable.getCause();
			}
			else {
				return theThrowable;
			}
		}
	}

	/**
	 * Iterate over elements of the given stream of stream and provide a fully-operational {@link CloseableIterator}.  When done,
	 * be sure to call {@link CloseableIterator#close} to clear the memory or make use of try-resources.
	 *
	 * @param theStream the stream
	 * @param <T> the final item type
	 * @return the iterator
	 */
	public static <T> CloseableIterator<T> flatIterator(final Stream<Stream<T>> theStream) {
		// Taking the iterator is a terminal operation, so theStream cannot be used for anything
		// else afterwards.
		final Iterator<Stream<T>> aMainIter = theStream.iterator();

		return new CloseableIterator.AbstractCloseableIterator<T>() {

			private Stream<T> mCurrentStream = null;
			private Iterator<T> mCurrentIter = null;

			@Override
			protected T computeNext() {
				while(true) {
					if (mCurrentIter != null) {
						if (mCurrentIter.hasNext()) {
							return mCurrentIter.next();
						}
						else {
							// An exhausted inner stream is closed before the next one is loaded.
							// At most one inner stream is open at a time.
							mCurrentStream.close();

							mCurrentIter = null;
							// continue so we can load the next stream
						}
					}

					// The loop skips empty inner streams until an element is found or the outer
					// stream runs out.
					if(aMainIter.hasNext()) {
						// load the next stream
						mCurrentStream = aMainIter.next();
						mCurrentIter = mCurrentStream.iterator();
						// continue so we can ask the iterator above if there's a next element
					}
					else {
						return endOfData();
					}
				}
			}

			@Override
			public void close() throws RuntimeException {
				// Closes the inner stream currently in use, then the outer one. Inner streams not
				// yet pulled from the outer stream are never opened, so nothing closes them here.
				if (mCurrentStream != null) {
					mCurrentStream.close();
				}
				theStream.close();
			}
		};
	}

	/**
	 * Return a flattened stream from the given stream of streams.
	 *
	 * @param theStream a stream with elements that are also streams
	 * @param <T> the final item type
	 * @return the flattened stream
	 */
	public static <T> Stream<T> flatten(Stream<Stream<T>> theStream) {
		// The outer stream and the current inner stream are closed only when the returned stream
		// is closed, or when iteration runs to the end.
		return stream(flatIterator(theStream));
	}

	/**
	 * Propagates checked exceptions by wrapping them into a runtime exception
	 * which will be thrown.
	 *
	 * Use cases:
	 *
	 *   {@code things.forEach(unchecked(CheckedConsumer) -> x.process());}
	 *
	 * Alternatively the use of this function can be totally avoided by casting, and then using anonymous classes to implement interface.
	 *
	 *   {@code things.forEach((ThrowingConsumer<..>) x -> x.process());}
	 *
	 * Finally, if it is absolutely necessary to bypass exception checks
	 * then use the original method.
	 *
	 * @param theFunction
	 * @param <In>
	 * @param <Out>
	 * @return
	 */
	public static <In, Out> Function<In, Out> unchecked(CheckedFunction<In, Out> theFunction) {
		// The default handler rethrows Errors and RuntimeExceptions unchanged and wraps anything
		// else in UncheckedException.
		return unchecked(theFunction, DEFAULT_THROWABLE_HANDLER);
	}

	/**
	 * Propagates checked exceptions by wrapping them with theHandler.
	 *
	 * @param theFunction
	 * @param theHandler
	 * @param <In>
	 * @param <Out>
	 * @return
	 */
	public static <In, Out> Function<In, Out> unchecked(CheckedFunction<In, Out> theFunction, Consumer<Throwable> theHandler) {
		return (In i) -> {
			try {
				return theFunction.apply(i);
			} catch (Throwable t) {
				// The handler also receives Errors and RuntimeExceptions, since every Throwable is
				// caught.
				theHandler.accept(t);
				// The handler is expected to throw. If it returns normally there is no value to
				// return, so this exception is thrown instead. The same holds for every unchecked
				// variant below.
				throw new IllegalStateException("Handler should throw exception");
			}
		};
	}
	
	/**
	 * Propagates checked exceptions by wrapping them into a runtime exception
	 * which will be thrown.
	 *
	 * Use cases:
	 *
	 *   {@code things.forEach(unchecked(CheckedConsumer) -> x.process());}
	 *
	 * Alternatively the use of this function can be totally avoided by casting, and then using anonymous classes to implement interface.
	 *
	 *   {@code things.forEach((ThrowingConsumer<..>) x -> x.process());}
	 *
	 * Finally, if it is absolutely necessary to bypass exception checks
	 * then use the original method.
	 *
	 * @param theBiFunction
	 * @param <In1>
	 * @param <In2>
	 * @param <Out>
	 * @return
	 */
	public static <In1, In2, Out> BiFunction<In1, In2, Out> unchecked(CheckedBiFunction<In1, In2, Out> theBiFunction) {
		return unchecked(theBiFunction, DEFAULT_THROWABLE_HANDLER);
	}

	/**
	 * Propagates checked exceptions by wrapping them with theHandler.
	 *
	 * @param theBiFunction
	 * @param theHandler
	 * @param <In1>
	 * @param <In2>
	 * @param <Out>
	 * @return
	 */
	public static <In1, In2, Out> BiFunction<In1, In2, Out> unchecked(CheckedBiFunction<In1, In2, Out> theBiFunction, Consumer<Throwable> theHandler) {
		return (In1 i1, In2 i2) -> {
			try {
				return theBiFunction.apply(i1, i2);
			} catch (Throwable t) {
				theHandler.accept(t);
				throw new IllegalStateException("Handler should throw exception");
			}
		};
	}
	
	/**
	 * Propagates checked exceptions by wrapping them into a runtime exception
	 * which will be thrown.
	 *
	 * Use cases:
	 *
	 *   {@code iterator.filter(uncheckedPredicate(x -> x.checkedTest())}
	 *
	 * Alternatively the use of this function can be totally avoided by casting, and then using anonymous classes to implement interface.
	 *
	 *   {@code iterator.filter((CheckedPredicate<..>) x -> x.checkedTest())}
	 *
	 * Finally, if it is absolutely necessary to bypass exception checks
	 * then use the original method.
	 *
	 * @param thePredicate
	 * @param <In>
	 * @return
	 */
	public static <In> Predicate<In> uncheckedPredicate(CheckedPredicate<In> thePredicate) {
		return uncheckedPredicate(thePredicate, DEFAULT_THROWABLE_HANDLER);
	}

	/**
	 * Propagates checked exceptions by wrapping them with theHandler.
	 *
	 * @param thePredicate
	 * @param theHandler
	 * @param <In>
	 * @return
	 */
	public static <In> Predicate<In> uncheckedPredicate(CheckedPredicate<In> thePredicate, Consumer<Throwable> theHandler) {
		return (In i) -> {
			try {
				return thePredicate.test(i);
			} catch (Throwable t) {
				theHandler.accept(t);
				throw new IllegalStateException("Handler should throw exception");
			}
		};
	}
	
	/**
	 * Propagates checked exceptions by wrapping them into a runtime exception
	 * which will be thrown.
	 *
	 * Use cases:
	 *
	 *   {@code things.forEach(unchecked(CheckedConsumer) -> x.process());}
	 *
	 * Alternatively the use of this function can be totally avoided by casting, and then using anonymous classes to implement interface.
	 *
	 *   {@code things.forEach((ThrowingConsumer<..>) x -> x.process());}
	 *
	 * Finally, if it is absolutely necessary to bypass exception checks
	 * then use the original method.
	 *
	 * @param theConsumer
	 * @param <T>
	 * @return
	 */
	public static <T> Consumer<T> uncheckedConsumer(CheckedConsumer<T> theConsumer) {
		return uncheckedConsumer(theConsumer, DEFAULT_THROWABLE_HANDLER);
	}

	/**
	  * Propagates checked exceptions by wrapping them into a runtime exception
	  * which will be thrown.
	  *
	  * Use cases:
	  *
	  *   {@code things.forEach(unchecked(CheckedConsumer) -> x.process());}
	  *
	  * Alternatively the use of this function can be totally avoided by casting, and then using anonymous classes to implement interface.
	  *
	  *   {@code things.forEach((ThrowingConsumer<..>) (x, y) -> x.process(y));}
	  *
	  * Finally, if it is absolutely necessary to bypass exception checks
	  * then use the original method.
	  *
	  * @param theConsumer
	  * @param <U>
	  * @param <T>
	  * @return
	  */
	public static <U, T> BiConsumer<U, T> uncheckedConsumer(CheckedBiConsumer<U, T> theConsumer) {
		return uncheckedConsumer(theConsumer, DEFAULT_THROWABLE_HANDLER);
	}

	public static <U, T> BiConsumer<U, T> uncheckedConsumer(CheckedBiConsumer<U, T> theConsumer, Consumer<Throwable> theHandler) {
		return (U i, T t) -> {
			try {
				theConsumer.accept(i, t);
			} catch (Throwable th) {
				theHandler.accept(th);
				throw new IllegalStateException("Handler should throw exception");
			}
		};
	}

	/**
	 * The default throwable handler wraps any non runtime exceptions
	 * in a {@code UncheckedException}.
	 *
	 * This could be changed to a logger, or even a {@code return null} if desired.
	 */
	private static final Consumer<Throwable> DEFAULT_THROWABLE_HANDLER = t -> {
		// Unchecked throwables keep their type. Only checked ones are wrapped, so an
		// UncheckedException made here always has a checked cause.
		if (t instanceof Error) {
			throw (Error) t;
		} else if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		throw new UncheckedException(t);
	};

	public static <T> Consumer<T> uncheckedConsumer(CheckedConsumer<T> theConsumer, Consumer<Throwable> theHandler) {
		return (T t) -> {
			try {
				theConsumer.accept(t);
			} catch (Throwable th) {
				theHandler.accept(th);
				throw new IllegalStateException("Handler should throw exception");
			}
		};
	}

	@FunctionalInterface
	public interface CheckedRunnable {
		void run() throws Throwable;
	}

	@FunctionalInterface
	public interface CheckedSupplier<Out> {
		Out get() throws Exception;
	}
	
	@FunctionalInterface
	public interface CheckedConsumer<T> {
		void accept(T t) throws Exception;
	}

	@FunctionalInterface
	public interface CheckedBiConsumer<U, T> {
		/**
		 * This declares Throwable, unlike CheckedConsumer, which declares Exception.
		 */
		void accept(U t, T v) throws Throwable;
	}

	@FunctionalInterface
	public interface CheckedFunction<In, Out> {
	  Out apply(In in) throws Exception;
	}
	
	@FunctionalInterface
	public interface CheckedBiFunction<In1, In2, Out> {
	  Out apply(In1 in1, In2 in2) throws Exception;
	}
	
	@FunctionalInterface
	public interface CheckedPredicate<T> {
		boolean test(T t) throws Exception;
	}

	/**
	 * In certain situations a Stream.forEach() can throw a checked exception
	 * without requiring a change to the return type of the function.
	 *
	 * This is a typed version of forEach, supporting CheckedConsumer for
	 * cleaner code.
	 *
	 * If you prefer unboxing the exception use this method, otherwise keep
	 * Stream.forEach and handle the UncheckedException as desired.
	 *
	 * Note: In order to avoid ambiguous conflicts with the original
	 * Stream.forEach, this method is singular and not overloaded.
	 */
	public static <T, E extends Throwable> void forEachChecked(
			Stream<T> theStream, CheckedConsumer<T> theConsumer) throws E {
		try {
			// The lambda's failures reach the caller as UncheckedException from the default
			// handler. The catch turns the cause back into the original exception.
			theStream.forEach(Streams.uncheckedConsumer(theConsumer));
		} catch (UncheckedException e) {
			// E is inferred at the call site and the cast is erased, so the cause is thrown as it
			// is, whatever its actual type. If the consumer itself throws an UncheckedException,
			// its cause is what gets thrown.
			throw (E) e.getCause();
		}
	}

	/**
	 *  A Predicate which can be used to prevent multiple items with the
	 *  same key to be processed in the Stream.
	 *
	 *  Use cases:
	 *      {@code things.stream().filter( Streams.distinctByKey(Thing::getId) )}
	 *
	 * @param theKey a key store in predicate list, if it already exists the item is filtered out.
	 * @param <T>
	 * @return
	 */
	public static <T> Predicate<? super T> distinctByKey(Function<? super T, Object> theKey) {
		// All calls of the returned predicate share this HashSet, so it is stateful and not
		// thread-safe. Use a fresh predicate per stream and avoid parallel streams. Keys are
		// compared with equals and hashCode.
		Set<Object> aSeenElements = Sets.newHashSet();
		return theElement -> aSeenElements.add(theKey.apply(theElement));
	}
}
