/*
 * Long-id filter with add, test, reset and dispose. Because close calls dispose, it works in
 * try-with-resources. Dummy returns false from add and test and only records its creation and
 * release with Disposables.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Disposables;

public interface DistinctLongsFilter extends AutoCloseable {

	boolean add(long theCursorId) throws OperatorException;

	void reset();

	void dispose();

	boolean test(long theId);

	@Override
	default void close() {
		dispose();
	}

	final class Dummy implements DistinctLongsFilter {

		public Dummy() {
			Disposables.markCreated(this);
		}

		@Override
		public boolean add(long theId) throws OperatorException {
			return false;
		}

		@Override
		public boolean test(long theId) {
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
