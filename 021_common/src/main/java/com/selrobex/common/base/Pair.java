package com.selrobex.common.base;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * An immutable pair of two values, either of which may be null.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
public final class Pair<F, S> {

	public final F first;

	public final S second;

	public Pair(final F theFirst, final S theSecond) {
		first = theFirst;
		second = theSecond;
	}

	public static <F, S> Pair<F, S> create(final F theFirst, final S theSecond) {
		return new Pair<>(theFirst, theSecond);
	}

	/**
	 * The pair of the value and the result of the function on it
	 */
	public static <F, S> Pair<F, S> createFromFirst(final F theFirst, final Function<? super F, ? extends S> theFunction) {
		return new Pair<>(theFirst, theFunction.apply(theFirst));
	}

	/**
	 * A function from a map entry to the pair of its key and value
	 */
	public static <K, V> Function<Map.Entry<K, V>, Pair<K, V>> fromMapEntry() {
		return theEntry -> new Pair<>(theEntry.getKey(), theEntry.getValue());
	}

	/**
	 * The entries of the map as a stream of pairs
	 */
	public static <K, V> Stream<Pair<K, V>> streamMap(final Map<K, V> theMap) {
		return theMap.entrySet().stream().map(Pair.<K, V>fromMapEntry());
	}

	/**
	 * A collector of pairs into a map from the first values to the second values; it fails on two
	 * pairs with the same first value.
	 */
	public static <K, V> Collector<Pair<K, V>, ?, Map<K, V>> toMap() {
		return Collector.<Pair<K, V>, Map<K, V>>of(HashMap::new,
				(theMap, thePair) -> putUnique(theMap, thePair.first, thePair.second),
				(theLeft, theRight) -> {
					theRight.forEach((theKey, theValue) -> putUnique(theLeft, theKey, theValue));
					return theLeft;
				});
	}

	private static <K, V> void putUnique(final Map<K, V> theMap, final K theKey, final V theValue) {
		if (theMap.containsKey(theKey)) {
			throw new IllegalStateException("Duplicate key " + theKey);
		}
		theMap.put(theKey, theValue);
	}

	/**
	 * A function on pairs that applies the given function to the first value and keeps the second
	 */
	public static <F, S, R> Function<Pair<F, S>, Pair<R, S>> liftOverFirst(final Function<? super F, ? extends R> theFunction) {
		return thePair -> new Pair<>(theFunction.apply(thePair.first), thePair.second);
	}

	/**
	 * A function on pairs that applies the given function to the second value and keeps the first
	 */
	public static <F, S, R> Function<Pair<F, S>, Pair<F, R>> liftOverSecond(final Function<? super S, ? extends R> theFunction) {
		return thePair -> new Pair<>(thePair.first, theFunction.apply(thePair.second));
	}

	/**
	 * A function on pairs that calls the given two-argument function with the pair's values
	 */
	public static <F, S, R> Function<Pair<F, S>, R> pairBiFunction(final BiFunction<? super F, ? super S, ? extends R> theFunction) {
		return thePair -> theFunction.apply(thePair.first, thePair.second);
	}

	/**
	 * A consumer of pairs that calls the given two-argument consumer with the pair's values
	 */
	public static <F, S> Consumer<Pair<F, S>> pairBiConsumer(final BiConsumer<? super F, ? super S> theConsumer) {
		return thePair -> theConsumer.accept(thePair.first, thePair.second);
	}

	/**
	 * Orders pairs by their first values, then by their second values (natural order)
	 */
	@SuppressWarnings("unchecked")
	public static <F extends Comparable<? super F>, S extends Comparable<? super S>> Comparator<Pair<F, S>> comparator() {
		return Comparator.<Pair<F, S>, F>comparing(thePair -> thePair.first).thenComparing(thePair -> thePair.second);
	}

	public F first() {
		return first;
	}

	public S second() {
		return second;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof Pair)) {
			return false;
		}
		final Pair<?, ?> aOther = (Pair<?, ?>) theObj;
		return Objects.equals(first, aOther.first) && Objects.equals(second, aOther.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
