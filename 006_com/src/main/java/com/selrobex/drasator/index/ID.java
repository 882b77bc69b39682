package com.selrobex.drasator.index;

/**
 * <p>Defines constants used in the indexes to as representations for certain cases (i.e. unknown value).</p>
 *
 */
public final class ID {

	/**
	 * Wildcard that matches any value in a pattern position.
	 */
	public static final long ANY = 0;

	public static final long NO_CONTEXT = -1;

	/** Indicates we're not matching the context (i.e. we don't care) **/
	public static final long ANY_CONTEXT = -2;

	public static final long UNKNOWN = -3;

	public static final long MAX = Long.MAX_VALUE;

	/**
	 * Utility class
	 */
	private ID() {
		// Also stops creation through reflection.
		throw new AssertionError();
	}

	/**
	 * <p>Return true if the given number corresponds to a {@code wildcard} value (i.e. one of
	 * {@code ANY, ANY_CONTEXT}).
	 * </p>
	 *
	 * @param theID the id to check
	 *
	 * @return true iff theID is one of the wildcard values.
	 */
	public static boolean isWildcard(final long theID) {
		return theID == ANY || theID == ANY_CONTEXT;
	}

	public static boolean isWildcard(final long[] theIDs) {
		// Only a single-element array can be a wildcard; an empty array gives false.
		return (theIDs.length == 1 && isWildcard(theIDs[0])) ;
	}

	public static boolean hasNamedGraphs(final long[] theNamedGraphs) {
		// True as soon as one entry is a concrete graph. UNKNOWN, NO_CONTEXT, ANY and ANY_CONTEXT
		// are all skipped, so an empty array gives false.
		for (long aNGIndex : theNamedGraphs) {
			if (aNGIndex == UNKNOWN) {
				continue;
			}
			if (aNGIndex == ID.NO_CONTEXT) {
				continue;
			}
			if (isWildcard(aNGIndex)) {
				continue;
			}
			return true;
		}

		return false;
	}

	public static final long[] NO_CONTEXT_GRAPHS = new long[] { ID.NO_CONTEXT };
	public static final long[] ALL_NAMED_GRAPHS  = new long[] { ID.ANY };
	public static final long[] ALL_GRAPHS  = new long[] { ID.ANY_CONTEXT };
	public static final long[] NO_GRAPHS  = new long[] { };
}
