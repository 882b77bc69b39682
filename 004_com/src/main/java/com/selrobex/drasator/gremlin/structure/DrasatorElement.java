/*
 * Wraps an RDF element from the base graph as a TinkerPop element. Most operations first reject an
 * element this instance has already removed, then call tx().readWrite(), then re-resolve the
 * wrapped element against the graph's current base graph through getBaseElement(). String keys
 * become IRIs through the graph's schema on the way in, and RDF properties coming back are wrapped
 * as DrasatorProperty objects tied to this element.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.graph.impl.RDFElement;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Iterator;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedElement;

/**
 * The top level general abstraction for elements of the graph
 *
 * This class wraps an {@link RDFElement}
 *
 */
public abstract class DrasatorElement<E extends RDFElement<?>> implements Element, WrappedElement<RDFElement<?>> {

    /**
     * The instance of the graph
     */
    protected final DrasatorGraph mGraph;

    /**
     * Instance of the RDFElement {@link RDFElement}
     */
    protected E mBaseElement;

    /**
     * If true, the element has been removed
     */
    protected boolean mRemoved = false;

    public DrasatorElement(final DrasatorGraph theGraph,
                          final E theBaseElement) {
        mGraph = theGraph;
        mBaseElement = theBaseElement;
    }

    /**
     * Internal helper to determine if the element has been removed
     */
    protected void assertNotRemoved() {
        // Only this instance's own remove() sets the flag. The error message uses id(), which the
        // subclass supplies.
        if(mRemoved) {
            throw Exceptions.elementAlreadyRemoved(this.getClass(), id());
        }
    }

    @Override
    public Graph graph() {
       return mGraph;
    }

    @Override
    public Set<String> keys() {
        // The transaction is opened before the TinkerPop default keys() runs, because that default
        // reads the keys through properties().
        mGraph.tx().readWrite();
        return Element.super.keys();
    }

    @Override
    public E getBaseElement() {
        // The element is re-resolved against whatever getBaseGraph() returns right now, and the
        // result is stored so later calls start from it. In the cached graph that base graph is
        // the one used by the current transaction.
        return mBaseElement = (E) mBaseElement.actualize(mGraph.getBaseGraph());
    }

    @Override
    public void remove() {
        this.assertNotRemoved();
        mGraph.tx().readWrite();

        this.getBaseElement().remove();
        // The flag is set only after the base removal returns, so if that removal throws, the
        // element stays usable.
        mRemoved = true;
    }

    @Override
    public <V> Property<V> property(String key) {
        this.assertNotRemoved();
        mGraph.tx().readWrite();

        IRI aPropIRI = mGraph.schema().toIRI(key);
        RDFProperty aProp = getBaseElement().property(aPropIRI);

        // When the base element has no property for the IRI, this returns Property.empty() instead
        // of null.
        if (aProp != null) {
            return new DrasatorProperty<V>(mGraph, this, aProp);
        }

        return Property.empty();
    }

    public void setBaseProperty(IRI key, Literal value, boolean theRemovePrevious){
        getBaseElement().setProperty(key, value, theRemovePrevious);
    }

    public <V> Property<V> property(String key, V value, boolean theRemovePrevious) {
        this.assertNotRemoved();
        // Validation runs before readWrite(), so a bad key or value fails without opening a
        // transaction.
        ElementHelper.validateProperty(key, value);
        mGraph.tx().readWrite();

        this.setBaseProperty(mGraph.schema().toIRI(key), PropertyGraphSchema.toLiteral(value), theRemovePrevious);
        // The returned property is built from the given key and value, not read back from the base
        // element.
        return new DrasatorProperty<V>(mGraph, this, key, value);
    }

    @Override
    public <V> Iterator<? extends Property<V>> properties(String... propertyKeys) {
        this.assertNotRemoved();

        // Duplicate keys collapse in the set. For example, properties("name", "name") asks the
        // base element for one IRI.
        ImmutableSet.Builder<IRI> aIRISet = ImmutableSet.builder();
        for (String aPropKey : propertyKeys) {
            aIRISet.add(mGraph.schema().toIRI(aPropKey));
        }
        Set<IRI> aKeySet = aIRISet.build();

        // no keys given means all properties
        Iterator<? extends RDFProperty> aRDFPropIter = aKeySet.size() == 0
                                                     ? this.getBaseElement().propertyIterator()
                                                     : this.getBaseElement().propertyIterator(aKeySet);

        // The transform is lazy, so each DrasatorProperty is created only as the caller advances
        // the iterator.
        return Iterators.transform(aRDFPropIter, rdfProp -> new DrasatorProperty<V>(mGraph, DrasatorElement.this, (RDFProperty)rdfProp));
    }

    @Override
    public boolean equals(final Object object) {
        // Equality and hashCode both go through ElementHelper, so the two stay consistent with
        // each other.
        return ElementHelper.areEqual(this, object);
    }

    @Override
    public int hashCode() {
        return ElementHelper.hashCode(this);
    }

    /**
     * Represents the features of an {@link DrasatorElement}. Only string ids are supported.
     */
    public static class Features implements Graph.Features.ElementFeatures {

        Features() {
        }

        @Override
        public boolean supportsUserSuppliedIds() {
            return false;
        }

        @Override
        public boolean supportsStringIds() {
            return true;
        }

        @Override
        public boolean supportsUuidIds() {
            return false;
        }

        @Override
        public boolean supportsNumericIds() {
            return false;
        }

        @Override
        public boolean supportsAnyIds() {
            return false;
        }

        @Override
        public boolean supportsCustomIds() {
            return false;
        }
    }

}
