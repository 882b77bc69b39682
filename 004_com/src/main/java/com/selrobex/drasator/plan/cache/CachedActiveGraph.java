package com.selrobex.drasator.plan.cache;

import com.carrotsearch.hppc.LongArrayList;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Maps;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.EnumMap;

/**
 * Wrapper of QueryDataset that permits optionally caching translated contexts (IDDatasets) to visit them quickly each execution.
 */
public final class CachedActiveGraph {
    private final QueryDataset mQueryDataset;
    /**
     * One translated context-ID array per scope, filled lazily on first lookup. The same array is
     * handed back to every later caller, so callers must not write into it.
     */
    private final EnumMap<QueryDataset.Scope, long[]> mCache;

    private CachedActiveGraph(QueryDataset theQueryDataset) {
        mQueryDataset = theQueryDataset;
        mCache = Maps.newEnumMap(QueryDataset.Scope.class);
    }

    public QueryDataset getQueryDataset() {
        return mQueryDataset;
    }

    public static CachedActiveGraph of(QueryDataset theQueryDataset) {
        return new CachedActiveGraph(theQueryDataset);
    }

    /**
     * Gets scope from the cache or translates it.
     *
     * @param theScope    Scope to translate.
     * @param theMappings Mappings.
     * @return Translated scope.
     */
    private long[] lookup(QueryDataset.Scope theScope, MappingDictionary theMappings) {
        // The cache key is the scope alone. theMappings is only used the first time a scope is
        // translated, and later calls get that first result whatever mappings they pass.
        long[] aIds = mCache.get(theScope);
        if (aIds != null) {
            return aIds;
        }
        aIds = mQueryDataset.getTranslator().translate(mQueryDataset, theScope, theMappings);
        mCache.put(theScope, aIds);
        return aIds;
    }


    /**
     * Translate given context term into list of context IDs.
     *
     * @param theScope      Term scope.
     * @param theContext    Query term encoding context/named graph.
     * @param theDictionary Dictionary.
     * @return List of context IDs, empty if context is non existent.
     */
    public long[] lookup(QueryDataset.Scope theScope, QueryTerm theContext, MappingDictionary theDictionary) {
        // A null context always means the default graph, whatever theScope says.
        if (theContext == null) {
            return lookup(QueryDataset.Scope.Default, theDictionary);
        }
        // A variable context ranges over every graph the dataset has in the requested scope.
        if (theContext.isVariable()) {
            return lookup(theScope, theDictionary);
        }
        ValueOrError aContextVal = theContext.getValue();
        if (aContextVal.value() instanceof Resource) {
            Resource aCxtResource = (Resource) aContextVal.value();
            // The default-graph constant maps to the no-context marker only when the dataset
            // includes the default graph. Otherwise it falls through to the empty array.
            if (Values.isDefaultGraph(aCxtResource)) {
                if (mQueryDataset.containsDefaultGraph(aCxtResource)) {
                    return ID.NO_CONTEXT_GRAPHS;
                }
            } else {
                // The special all-graphs and named-graphs constants expand to their whole scope
                // rather than a single graph.
                if (Contexts.isAll(aCxtResource)) {
                    return lookup(QueryDataset.Scope.All, theDictionary);
                } else if (Contexts.isNamed(aCxtResource)) {
                    return lookup(QueryDataset.Scope.Named, theDictionary);
                }
                // A concrete graph name yields its own dictionary index, but only if the dataset
                // lists it in this scope.
                if (mQueryDataset.contains(aCxtResource, theScope)) {
                    return new long[]{theContext.getIndex()};
                }
            }
            return LongArrayList.EMPTY_ARRAY;
        }
        // A context whose value is not a Resource (a literal, for example) is rejected.
        throw new IllegalArgumentException("Invalid context term: " + theContext);
    }

    /**
     * Check if dataset is definitely empty for given scope.
     *
     * @param theScope      Scope.
     * @param theContext    Context.
     * @param theDictionary Dictionary.
     * @return {@code true} if proved that it is empty, {@code false} if not.
     */
    public boolean isEmpty(QueryDataset.Scope theScope,
                           QueryTerm theContext,
                           MappingDictionary theDictionary) {
        // These cheap checks read the dataset's graph lists and avoid translation. They can only
        // prove emptiness, never non-emptiness.
        switch (theScope) {
            case Default:
                if ((theContext == null || theContext.isVariable()) && mQueryDataset.getDefaultGraphs().isEmpty()) {
                    return true;
                }
                break;
            case Named:
                if (theContext.isVariable() && mQueryDataset.getNamedGraphs().isEmpty()) {
                    return true;
                }
                break;
            case All:
                // All scope is decided from the graph lists alone and never reaches the
                // translation below.
                return mQueryDataset.getDefaultGraphs().isEmpty() && mQueryDataset.getNamedGraphs().isEmpty();
            default:
                break;
        }
        // Falls back to a full lookup, which also fills the per-scope cache as a side effect.
        return lookup(theScope, theContext, theDictionary).length == 0;
    }
}
