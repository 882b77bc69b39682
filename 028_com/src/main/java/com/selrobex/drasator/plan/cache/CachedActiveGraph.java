/*
 * Caches, per dataset scope, the array of graph ids a query may read, so that each scope is
 * translated once per instance. The three-argument lookup chooses what to return from the context
 * term. A null context uses the Default scope, and a variable uses the given scope. A constant
 * resource is matched against the special graph names or yields its own id. isEmpty answers from
 * the dataset's graph lists where it can and otherwise falls back to that lookup. Entries are kept
 * for the instance's lifetime in an EnumMap without synchronization, so they stay valid only while
 * the dictionary is unchanged.
 */
package com.selrobex.drasator.plan.cache;

import com.carrotsearch.hppc.LongArrayList;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryDataset.Scope;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Maps;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.EnumMap;

public final class CachedActiveGraph {

	private final QueryDataset mQueryDataset;

	private final EnumMap<Scope, long[]> mCache;

	private CachedActiveGraph(QueryDataset theQueryDataset) {
		mQueryDataset = theQueryDataset;
		mCache = Maps.newEnumMap(Scope.class);
	}

	public QueryDataset getQueryDataset() {
		return mQueryDataset;
	}

	public static CachedActiveGraph of(QueryDataset theQueryDataset) {
		return new CachedActiveGraph(theQueryDataset);
	}

	// assumes the dictionary IS NOT modified
	private long[] lookup(Scope theScope, MappingDictionary theMappings) {
		long[] aIds = mCache.get(theScope);
		if (aIds != null) {
			return aIds;
		}
		// On a miss the scope is translated once and stored, and later calls return the same array
		// instance, so callers must not modify it.
		aIds = mQueryDataset.getTranslator().translate(mQueryDataset, theScope, theMappings);
		mCache.put(theScope, aIds);
		return aIds;
	}

	// assumes the dictionary IS NOT modified
	public long[] lookup(Scope theScope, QueryTerm theContext, MappingDictionary theDictionary) {
		if (theContext == null) {
			return lookup(Scope.Default, theDictionary);
		}
		if (theContext.isVariable()) {
			return lookup(theScope, theDictionary);
		}
		final ValueOrError aContextVal = theContext.getValue();
		if (aContextVal.value() instanceof Resource) {
			final Resource aCxtResource = (Resource) aContextVal.value();
			if (Values.isDefaultGraph(aCxtResource)) {
				// A default-graph constant that the dataset does not contain falls through to the
				// empty array below.
				if (mQueryDataset.containsDefaultGraph(aCxtResource)) {
					return ID.NO_CONTEXT_GRAPHS;
				}
			}
			else if (Contexts.isAllOrLocal(aCxtResource)) {
				return lookup(Scope.All, theDictionary);
			}
			else if (Contexts.isNamed(aCxtResource)) {
				return lookup(Scope.Named, theDictionary);
			}
			else if (mQueryDataset.contains(aCxtResource, theScope)) {
				// A plain graph constant in the dataset yields a one-element array holding the
				// term's own dictionary index, and no cache entry is used.
				return new long[] { theContext.getIndex() };
			}
			return LongArrayList.EMPTY_ARRAY;
		}
		else {
			// The constant is not a Resource, for example a literal used as a graph.
			throw new IllegalArgumentException("Invalid context term: " + theContext);
		}
	}

	// assumes the dictionary IS NOT modified
	public boolean isEmpty(Scope theScope, QueryTerm theContext, MappingDictionary theMappings) {
		switch (theScope) {
			case Default:
				if (theContext == null || theContext.isVariable()) {
					// With a null or variable context and no default graphs, there is nothing to
					// scan, so the translation is skipped.
					if (mQueryDataset.getDefaultGraphs().isEmpty()) {
						return true;
					}
				}
				break;
			case Named:
				if (theContext.isVariable()) {
					if (mQueryDataset.getNamedGraphs().isEmpty()) {
						return true;
					}
				}
				break;
			case All:
				// The All scope is answered only from the two graph lists and never reaches
				// lookup.
				return mQueryDataset.getDefaultGraphs().isEmpty() && mQueryDataset.getNamedGraphs().isEmpty();
			default:
				break;
		}
		// Cases the dataset lists cannot settle, such as a constant context, are decided by the
		// actual id array.
		return lookup(theScope, theContext, theMappings).length == 0;
	}

}
