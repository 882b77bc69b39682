package com.selrobex.drasator.plan.eval.operator;

import java.io.IOException;

public interface DistinctLongsFilterFactory {

	DistinctLongsFilter create(CancelHook theHook);

	/**
	 * Passes CancelHook.NONE, so the hook never reports a cancellation.
	 */
	default DistinctLongsFilter create() {
		return create(CancelHook.NONE);
	}

	default void dispose() throws IOException {
		// Does nothing by default, overriding implementation may have to.
	}
}
