/*
 * Carries a listing of queries across the HTTP API by wrapping each QueryInfo in a
 * QueryInfoOptions and converting back on request. The converting constructor copies the input
 * eagerly into a new ArrayList, so later changes to the source collection are not reflected here.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.QueryInfo;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Options for QueryInfo deserialization from the HTTP API
 */
public final class ProcessListingOptions
        extends JsonOptionsObject {

    private Collection<QueryInfoOptions> queries;

    /**
     * Leaves queries null; toQueryInfos treats that as an empty listing.
     */
    public ProcessListingOptions() {
        super();
    }

    public ProcessListingOptions(Collection<QueryInfo> theInfos) {
        super();
        setQueries(Lists.newArrayList(Iterables.transform(theInfos, new Function<QueryInfo, QueryInfoOptions>() {
            @Override
            public QueryInfoOptions apply(QueryInfo theInfo) {
                return new QueryInfoOptions(theInfo);
            }
        })));
    }

    public Collection<QueryInfoOptions> getQueries() {
        return queries;
    }

    public void setQueries(Collection<QueryInfoOptions> queries) {
        this.queries = queries;
    }

    public List<QueryInfo> toQueryInfos() {
        // With no queries the result is an immutable empty list; otherwise it is a new mutable
        // list with one QueryInfo per entry in the same order, so three options give three infos.
        if (queries == null) {
            return ImmutableList.of();
        }
        else {
            return Lists.newArrayList(Iterables.transform(queries, new Function<QueryInfoOptions, QueryInfo>() {
                @Override
                public QueryInfo apply(QueryInfoOptions theOption) {
                    return theOption.toQueryInfo();
                }
            }));
        }
    }
}
