package com.selrobex.drasator.matcher;

/**
 * Being functional, a lambda such as (a, b) -> a.equals(b) ? 1 : 0 can serve as a matcher.
 */
@FunctionalInterface
public interface Matcher<T> {
	
	/**
	 * <p>
	 * Compute match score between 0 and 1 to indicate how likely the given two terms are the same. A matcher function should
	 * obey to the following relationship with T: <code>similarity(x, x) = 1</code>, <code>similarity(a, b) = similarity(b, a)</code>
	 * </p> 
	 * @param a first input
	 * @param b second input
	 * @return similarity score between 0 and 1
	 */
	public double similarity(T a, T b);
	
}
