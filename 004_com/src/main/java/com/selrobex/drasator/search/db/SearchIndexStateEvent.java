package com.selrobex.drasator.search.db;

import com.selrobex.drasator.search.SearchIndexValidState;
import com.google.common.collect.ImmutableMap;

/**
 * A collection of events for a {@link SearchIndex} which represent how the index
 * should transition from one {@link SearchIndexValidState} to the next state.
 */
enum SearchIndexStateEvent {

    /**
     * SCHEDULE raises dirtiness by one level and saturates at REALLY_DIRTY.
     */
    SCHEDULE(new ImmutableMap.Builder<SearchIndexValidState, SearchIndexValidState>()
                .put(SearchIndexValidState.CLEAN, SearchIndexValidState.DIRTY)
                .put(SearchIndexValidState.DIRTY, SearchIndexValidState.REALLY_DIRTY)
                .put(SearchIndexValidState.REALLY_DIRTY, SearchIndexValidState.REALLY_DIRTY)
                .build()),

    /**
     * EXECUTE lowers dirtiness by one level and leaves CLEAN as CLEAN. Example: two SCHEDULEs from
     * CLEAN give REALLY_DIRTY. One EXECUTE then leaves DIRTY, and a second returns to CLEAN.
     */
    EXECUTE(new ImmutableMap.Builder<SearchIndexValidState, SearchIndexValidState>()
                .put(SearchIndexValidState.CLEAN, SearchIndexValidState.CLEAN)
                .put(SearchIndexValidState.DIRTY, SearchIndexValidState.CLEAN)
                .put(SearchIndexValidState.REALLY_DIRTY, SearchIndexValidState.DIRTY)
                .build());

    private final ImmutableMap<SearchIndexValidState, SearchIndexValidState> mTransition;

    SearchIndexStateEvent(final ImmutableMap<SearchIndexValidState, SearchIndexValidState> theTransition) {
        mTransition = theTransition;
    }

    /**
     * Get the {@link SearchIndexValidState} that this event would transition the given state to
     * @param theState the state to transition from
     * @return the new state
     */
    public SearchIndexValidState transition(final SearchIndexValidState theState) {
        // Returns null for any state that is not a key in the map, since ImmutableMap.get does not
        // throw.
        return mTransition.get(theState);
    }


}
