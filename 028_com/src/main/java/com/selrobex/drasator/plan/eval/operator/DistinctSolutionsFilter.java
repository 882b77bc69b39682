/*
 * Solution filter with add, reset and dispose. close calls dispose, and mayReset calls reset
 * unless overridden. DUMMY and Dummy return false from add, and their reset and dispose do
 * nothing.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface DistinctSolutionsFilter extends AutoCloseable {

	boolean add(Solution theSolution) throws OperatorException;

	void reset();

	void dispose();

	@Override
	default void close() {
		dispose();
	}

	default void mayReset() {
		reset();
	}

	DistinctSolutionsFilter DUMMY = new Dummy();

	final class Dummy implements DistinctSolutionsFilter {

		@Override
		public boolean add(final Solution theS) throws OperatorException {
			return false;
		}

		@Override
		public void reset() {
		}

		@Override
		public void dispose() {
		}
	}
}
