package com.selrobex.drasator.api.test;

import java.util.function.Consumer;

/**
 * Something which can be tested.
 */
public interface Testable {
	
	/**
	 * Return the name of this testable
	 */
	public String name();

	/**
	 * Test this testable and supply the results to {@code resultsFunction}
	 */
	public void test(Consumer<Test> resultsFunction);
	
	/**
	 * Get a string representation using a prefix with the given indent
	 */
	public String toString(String indent);
}
