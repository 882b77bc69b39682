package com.selrobex.common.base;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers for functions and lambdas.
 */
public final class Functional {

	private Functional() {
		throw new AssertionError();
	}

	/**
	 * The composition of the functions, as in mathematics: the second function is applied first, then
	 * the first to its result ({@code x -> outer(inner(x))})
	 */
	public static <A, B, C> Function<A, C> compose(final Function<? super B, ? extends C> theOuter, final Function<? super A, ? extends B> theInner) {
		return theArg -> theOuter.apply(theInner.apply(theArg));
	}

	/**
	 * The function on map entries that calls the two-argument function with the key and value
	 */
	public static <K, V, R> Function<Map.Entry<K, V>, R> mapEntryBiFunction(final BiFunction<? super K, ? super V, ? extends R> theFunction) {
		return theEntry -> theFunction.apply(theEntry.getKey(), theEntry.getValue());
	}

	/**
	 * The consumer of map entries that calls the two-argument consumer with the key and value
	 */
	public static <K, V> Consumer<Map.Entry<K, V>> mapEntryBiConsumer(final BiConsumer<? super K, ? super V> theConsumer) {
		return theEntry -> theConsumer.accept(theEntry.getKey(), theEntry.getValue());
	}

	/**
	 * The function giving the partial function's result, or its argument where that is null
	 */
	public static <T> Function<T, T> wrapPartialWithIdentity(final Function<? super T, ? extends T> thePartial) {
		return theArg -> {
			final T aResult = thePartial.apply(theArg);
			return aResult != null ? aResult : theArg;
		};
	}

	/**
	 * The map as a function giving the value of a key, or the key where the map has none
	 */
	public static <T> Function<T, T> wrapPartialWithIdentity(final Map<? super T, ? extends T> thePartial) {
		return wrapPartialWithIdentity((Function<T, T>) thePartial::get);
	}

	/**
	 * A combiner for reductions of sequential streams, which never combine: it fails if called
	 */
	public static <T> BinaryOperator<T> throwingCombiner() {
		return (a, b) -> {
			throw new IllegalStateException("Combining is not supported: the stream must be sequential");
		};
	}

	/**
	 * The negation of the predicate
	 */
	public static <T> Predicate<T> negate(final Predicate<T> thePredicate) {
		return thePredicate.negate();
	}
}
