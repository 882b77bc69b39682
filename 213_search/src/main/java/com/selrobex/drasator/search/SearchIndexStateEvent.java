/*
 * Defines the two events that move a search index's validity state. SCHEDULE records pending work:
 * CLEAN becomes DIRTY, DIRTY becomes REALLY_DIRTY, and REALLY_DIRTY stays as it is, so at most two
 * levels are counted. EXECUTE records one completed pass and steps one level back toward CLEAN.
 * For example, two schedules followed by one execute leave DIRTY, so one more pass is still owed.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.base.AtomicState;

enum SearchIndexStateEvent {
	SCHEDULE(AtomicState.newTransition("SCHEDULE")
	                                    .from(SearchIndexValidState.CLEAN).to(SearchIndexValidState.DIRTY)
	                                    .from(SearchIndexValidState.DIRTY).to(SearchIndexValidState.REALLY_DIRTY)
	                                    .from(SearchIndexValidState.REALLY_DIRTY).to(SearchIndexValidState.REALLY_DIRTY)
	                                    .build()),

	EXECUTE(AtomicState.newTransition("EXECUTE")
	                                    .from(SearchIndexValidState.CLEAN).to(SearchIndexValidState.CLEAN)
	                                    .from(SearchIndexValidState.DIRTY).to(SearchIndexValidState.CLEAN)
	                                    .from(SearchIndexValidState.REALLY_DIRTY).to(SearchIndexValidState.DIRTY)
	                                    .build());

	private final AtomicState.Transition<SearchIndexValidState> mTransition;
	private SearchIndexStateEvent(final AtomicState.Transition<SearchIndexValidState> theTransition) {
		mTransition = theTransition;
	}
	public AtomicState.Transition<SearchIndexValidState> transition() {
		return mTransition;
	}
}
