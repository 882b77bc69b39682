/*
 * Base for cached graph elements: it uses the wrapped RDF element as the property container and
 * adds element behaviour on top of property caching. State becomes UNMODIFIED after a flush,
 * DETACHED with an emptied property cache on detach, and REMOVED on remove. Equality follows the
 * wrapped element's id within the same runtime class.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFElement;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;

import java.util.Objects;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

abstract class CachedRDFElementImpl<P extends RDFProperty, CP extends CachedRDFProperty<P>>
    extends CachedMutablePropertyContainer<P, CP>
    implements CachedRDFElement<P, CP> {

     CachedRDFElementImpl(RDFElement<P> theElement, State theState) {
         super(theState, theElement);
    }

    @Override
    abstract CP createCachedProperty(P theProperty, Cached.State theState);

    @Override
    public void removeCachedProperty(CP theProperty) {
        mCachedProperties.remove(theProperty);
    }

    @Override
    public void flushed() {
        // Only pending states are reset by a flush; REMOVED and DETACHED stay as they are.
        if (mState == State.MODIFIED || mState == State.NEW) {
            mState = State.UNMODIFIED;
        }

    }

    /**
     * Caches all properties of the base element as unmodified.
     */
    @Override
    public void cacheProperties(RDFElement<P> theBaseElement)
            throws
            DrasatorException {
        theBaseElement.propertyIterator().forEachRemaining(theProperty-> cacheProperty(theProperty, State.UNMODIFIED));

        // Set after the loop, so later lookups skip the base container only once every base
        // property is cached.
        mAllPropertiesCached = true;
    }

    public CP setProperty(IRI theKey, Literal theValue, boolean theRemovePrevious)
            throws
            DrasatorException {
        assertModifiable();
        // Removing every value of the key first makes the added value the only non-removed one for
        // that key.
        if (theRemovePrevious) {
            removeProperty(theKey);
        }
        return addProperty(theKey, theValue);
    }


    @Override
    public RDFElement<P> getElement() {
        return (RDFElement<P>)mBaseContainer;
    }

    @Override
    public Resource getId() {
        return getElement().getId();
    }

    public RDFPropertyGraph<?, ?, ?, ?> getGraph() {
        return getElement().getGraph();
    }

    public String getLabel() {
        return getElement().getLabel();
    }

    public void save()
            throws
            DrasatorException {
        return;
    }

    public void remove()
            throws
                DrasatorException {
        setRemoved();
    }

    @Override
    public void detach() {
        mState = State.DETACHED;
        // clear empties the property cache and resets the all-cached flag, so later reads go to
        // the base element again.
        clear();
    }

    @Override
    public boolean equals(Object obj) {
        // An exact class match instead of instanceof keeps equality symmetric between subclasses.
        return (obj != null && getClass().equals(obj.getClass())) ?
               Objects.equals(getId(), ((CachedRDFElement<?,?>)obj).getId()) : false;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

}
