/*
 * Holds cached properties indexed by key IRI, kept in a map of new properties and a map of other
 * properties. Key lookups chain new before other. A lookup by key and literal scans that chain for
 * the first property whose value equals the literal.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.collections.FailSafeIterationMultimap;
import com.selrobex.drasator.graph.collections.Multimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

abstract class CachedRDFProperties<P extends CachedRDFProperty<?>>
        extends AbstractCachedDictionaryCollection2<IRI, P, FailSafeIterationMultimap<IRI, P>> {

    public Iterator<P> lookup(IRI theID) {
        return Iterators.concat(CachedCollectionUtils.lookup(mNew, theID),
                                CachedCollectionUtils.lookup(mOther, theID));
    }

    public Iterator<P> lookup(Set<IRI> theIDs) {
        return Iterators.concat(CachedCollectionUtils.lookup(mNew, theIDs),
                                CachedCollectionUtils.lookup(mOther, theIDs));
    }

    private P getFirst(Multimap<IRI, P> theMap, IRI theKey) {
        // Either map may be null, and a key with no entries yields null instead of an exception.
        if (theMap == null) return null;
        Collection<P> aForKey = theMap.get(theKey);
        return (aForKey == null) ? null :
               Iterables.getFirst(aForKey, null);
    }
    /**
     * Removed properties are not skipped here, so the match may be REMOVED. When a key and value
     * occur more than once, the first one found wins, and new properties are searched first.
     */
    P lookup(IRI theKey, Literal theValue) {
        return Iterators.find(lookup(theKey),
                              theProperty-> theValue.equals(theProperty.value()),
                              null);
    }

    public P property(IRI theKey) {
        P aResult = getFirst(mNew, theKey);
        if (aResult != null) return aResult;

        return getFirst(mOther,theKey);
    }

    @Override
    public IRI keyOf(P theElement) {
        return theElement.key();
    }

    @Override
    public Iterator<P> created(Collection<IRI> theKeys) {
        return CachedCollectionUtils.lookup(mNew, theKeys);
    }


}
