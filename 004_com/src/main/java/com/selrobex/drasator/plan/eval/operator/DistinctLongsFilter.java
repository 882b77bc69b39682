/*
 * A set of distinct long ids. close calls dispose, so try-with-resources releases it. Dummy keeps
 * nothing, returns false from every add, and records its creation and release with Disposables.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Disposables;

/**
 * <p>Represents a set of distinct {@code long} values.</p>
 */
public interface DistinctLongsFilter extends AutoCloseable {

	boolean add(long theId) throws OperatorException;

	void reset();

	void dispose();

	default void close() {
		dispose();
	}

	final class Dummy implements DistinctLongsFilter {
		public Dummy() {
			Disposables.markCreated(this);
		}

		@Override
		public boolean add(final long theId) throws OperatorException {
			return false;
		}

		@Override
		public void reset() {
		}

		@Override
		public void dispose() {
			Disposables.markReleased(this);
		}
	}
}
