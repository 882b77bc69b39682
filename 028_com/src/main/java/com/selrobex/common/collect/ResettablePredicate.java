package com.selrobex.common.collect;

import java.util.function.Predicate;

/**
 * A predicate that keeps state between tests (e.g. a position in sorted data) and can be reset.
 */
public interface ResettablePredicate<T> extends Predicate<T> {

	/**
	 * Forget the state kept by earlier tests
	 */
	void reset();
}
