package com.selrobex.drasator.plan.eval.operator.util;

/**
 * All of the built-in {@code SolutionIndexer} implementations as static factory methods
 *
 */
final class SolutionIndexers {

    /** Builds an indexer based on the specified input */
	static SolutionIndexer of(final int[] theKey) {
		// An empty key maps to AllKeyIndexer, not NoKeysIndexer. The latter comes only from
		// noKeys(). A single key avoids the multi-key array path.
		switch (theKey.length) {
			case 0:
				return new AllKeyIndexer();
			case 1:
				return new SingleKeyIndexer(theKey[0]);
			default:
				return new MultiKeyIndexer(theKey);
		}
	}

	static SolutionIndexer noKeys() {
		return new NoKeysIndexer();
	}

	static SolutionIndexer singleKey(final int theKey) {
		return new SingleKeyIndexer(theKey);
	}

	static SolutionIndexer multiKey(final int[] theKey) {
		return new MultiKeyIndexer(theKey);
	}

	public static SolutionIndexer allKeys() {
		return new AllKeyIndexer();
	}
}
