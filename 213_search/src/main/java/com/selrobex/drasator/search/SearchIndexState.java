/*
 * An atomic holder of a SearchIndexValidState, built with the SCHEDULE and EXECUTE transitions
 * from SearchIndexStateEvent and starting at the given state.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.base.AtomicState;

import java.util.Arrays;

class SearchIndexState extends AtomicState<SearchIndexValidState> {

	SearchIndexState(final SearchIndexValidState theInitialState) {
		super(theInitialState, Arrays.asList(SearchIndexStateEvent.SCHEDULE.transition(), SearchIndexStateEvent.EXECUTE.transition()));
	}
}
