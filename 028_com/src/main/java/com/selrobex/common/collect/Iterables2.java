package com.selrobex.common.collect;

import com.google.common.collect.Iterables;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Iterable helpers beyond Guava's {@code Iterables}.
 */
public final class Iterables2 {

	private Iterables2() {
		throw new AssertionError();
	}

	/**
	 * The elements of the array as an iterable (the array is not copied)
	 */
	@SafeVarargs
	public static <T> Iterable<T> forArray(final T... theElements) {
		return new ArrayIterable<>(theElements);
	}

	/**
	 * Apply the predicate to the elements in order, stopping at the first one it is false for
	 *
	 * @return whether it was true for all
	 */
	public static <T> boolean each(final Iterable<T> theElements, final Predicate<? super T> thePredicate) {
		for (T aElement : theElements) {
			if (!thePredicate.test(aElement)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A view of the function's results on the elements
	 */
	public static <F, T> Iterable<T> transform(final Iterable<F> theElements, final Function<? super F, ? extends T> theFunction) {
		return Iterables.transform(theElements, theFunction::apply);
	}
}
