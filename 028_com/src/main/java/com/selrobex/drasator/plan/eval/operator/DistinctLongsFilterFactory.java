/*
 * Creates DistinctLongsFilter instances for an OperationTracker. The no-argument create passes
 * OperationTracker.DEFAULT, dispose does nothing by default, and empty() returns Dummy filters.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.memory.structure.OperationTracker;

import java.io.IOException;

public interface DistinctLongsFilterFactory {

	DistinctLongsFilter create(OperationTracker theHook);

	default DistinctLongsFilter create() {
		return create(OperationTracker.DEFAULT);
	}

	default void dispose() throws IOException {

	}

	static DistinctLongsFilterFactory empty() {
		return theHook -> new DistinctLongsFilter.Dummy();
	}
}
