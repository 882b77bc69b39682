/*
 * Pairs a query dataset with one of its scopes, so the active graph and the dictionary translation
 * can be requested without passing the scope each time.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Resource;

import java.util.Set;

/**
 * A dataset+scope pair
 * <br/>
 */
public class ScopedDataset {

    private final QueryDataset mQueryDataset;

    private final QueryDataset.Scope mScope;

    public ScopedDataset(QueryDataset theQueryDataset, QueryDataset.Scope theScope) {
        mQueryDataset = theQueryDataset;
        mScope = theScope;
    }

    public QueryDataset getQueryDataset() {
        return mQueryDataset;
    }

    public QueryDataset.Scope getScope() {
        return mScope;
    }

    public Set<Resource> getActiveGraph() {
        return mQueryDataset.getActiveGraph(mScope);
    }

    /**
     * Hands the dataset, its scope and the dictionary to the dataset's own translator and returns
     * its array unchanged.
     */
    public long[] translate(MappingDictionary theDictionary) {
        final QueryDataset aDataset = getQueryDataset();
        return aDataset.getTranslator().translate(aDataset, getScope(), theDictionary);
    }

}
