package com.selrobex.drasator.db.index.literals;

/**
 * Possible states of a {@link LiteralIndex}.
 */
public enum LiteralIndexState {

	/**
	 * The index is up to date and can be used.
	 */
	CLEAN,

	/**
	 * The index has been marked via {@link LiteralIndex#markDirty()} and it either
	 * needs to be rebuilt or it will be rebuilt. While it is in this state, it
	 * can never be upgraded to a {@code STALE} or {@code CLEAN} state.
	 */
	DIRTY,

	/**
	 * The index is a merge of an index above some size limit, and
	 * a number of literal entries above some merge limit. It needs
	 * to be rebuilt.
	 */
	STALE,

	/**
	 * The index has been closed.
	 */
	CLOSED
}
