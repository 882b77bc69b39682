/*
 * Wraps a collection of StoredQueryOptions for JSON options and converts between it and
 * StoredQuery values one element at a time.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.StoredQuery;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public final class StoredQueriesOptions extends JsonOptionsObject {
    private Collection<StoredQueryOptions> queries;

    public StoredQueriesOptions() {
    }

    public StoredQueriesOptions(Collection<StoredQuery> theInfos) {
        // Lists.newArrayList copies the lazy Iterables.transform view right away, so each
        // StoredQuery is converted here and later changes to theInfos aren't seen.
        this.setQueries(Lists.newArrayList(Iterables.transform(theInfos, (theInfo) -> {
            return new StoredQueryOptions(theInfo);
        })));
    }

    public Collection<StoredQueryOptions> getQueries() {
        return this.queries;
    }

    public void setQueries(Collection<StoredQueryOptions> queries) {
        this.queries = queries;
    }

    public List<StoredQuery> toStoredQueries() {
        // Returns an immutable empty list when queries was never set; otherwise the result is a
        // new mutable list.
        if (queries == null) {
            return ImmutableList.of();
        }
        return Lists.newArrayList(Iterables.transform(queries, (theOption) -> {
            return theOption.toStoredQuery();
        }));
    }
}
