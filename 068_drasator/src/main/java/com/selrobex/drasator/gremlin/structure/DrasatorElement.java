/*
 * Base for Gremlin element wrappers such as DrasatorEdge over an RDF element. Most accessors first
 * check that the wrapper was not removed and open the graph's transaction with tx().readWrite().
 * They then re-resolve the RDF element against the current base graph and use the graph schema to
 * turn Gremlin keys into IRIs and values into literals. A checked DrasatorException from the RDF
 * layer is rethrown unchecked.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFElement;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedElement;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

public abstract class DrasatorElement<E extends RDFElement<?>> implements Element, WrappedElement<RDFElement<?>> {
    protected final DrasatorGraph mGraph;
    /**
     * Set only by this wrapper's own remove(); another wrapper over the same RDF element keeps
     * false.
     */
    protected boolean mRemoved = false;
    /**
     * Replaced by its actualized form each time getBaseElement() runs.
     */
    protected E mBaseElement;

    public DrasatorElement(final DrasatorGraph theGraph, final E theBaseElement) {
        mGraph = theGraph;
        mBaseElement = theBaseElement;
    }

    protected void assertNotRemoved() {
        if (mRemoved) {
            throw Element.Exceptions.elementAlreadyRemoved(this.getClass(), this.id());
        }
    }

    @Override
    public Graph graph() {
        return mGraph;
    }

    @Override
    public Set<String> keys() {
        // Opens the transaction before the inherited keys() walks the properties.
        mGraph.tx().readWrite();

        return Element.super.keys();
    }

    @Override
    public E getBaseElement() {
        // Stores the actualized element so later calls start from the latest one.
        mBaseElement = (E) mBaseElement.actualize(mGraph.getBaseGraph());

        return mBaseElement;
    }

    @Override
    public void remove() {
        assertNotRemoved();
        mGraph.tx().readWrite();

        try {
            // mRemoved flips only after the base removal succeeds. On a DrasatorException,
            // propagate rethrows and the wrapper stays usable.
            getBaseElement().remove();
            mRemoved = true;
        } catch (final DrasatorException e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public <V> Property<V> property(final String key) {
        assertNotRemoved();
        mGraph.tx().readWrite();

        final IRI aPropIRI = mGraph.schema().toIRI(key);

        try {
            final RDFProperty aProp = getBaseElement().property(aPropIRI);

            if (aProp != null) {
                return new DrasatorProperty<V>(mGraph, this, aProp);
            }
        } catch (DrasatorException e) {
            throw new RuntimeDrasatorException("Error while fetching property", e);
        }
        // Reached when the base element has no value for the IRI, so callers get an empty property
        // rather than null.
        return Property.empty();
    }

    /**
     * Sets a property directly on the base element.
     */
    public void setBaseProperty(final IRI key, final Literal value, final boolean theRemovePrevious) {
        try {
            getBaseElement().setProperty(key, value, theRemovePrevious);
        } catch (DrasatorException e) {
            throw new RuntimeDrasatorException("Error trying to save property", e);
        }
    }

    /**
     * Validation runs before readWrite(), so an invalid key or value fails without touching the
     * transaction. The returned property is built from the given key and value, not read back from
     * storage. For example, property("age", 30, true) stores 30 as a literal under the IRI the
     * schema gives for "age".
     */
    public <V> Property<V> property(final String key, final V value, final boolean theRemovePrevious) {
        assertNotRemoved();

        ElementHelper.validateProperty(key, value);
        mGraph.tx().readWrite();

        setBaseProperty(mGraph.schema().toIRI(key), PropertyGraphSchema.toLiteral(value), theRemovePrevious);

        return new DrasatorProperty<V>(mGraph, this, key, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> Iterator<? extends Property<V>> properties(final String... propertyKeys) {
        assertNotRemoved();

        // The ImmutableSet drops duplicate keys, so asking for ("name", "name") queries one IRI.
        final ImmutableSet.Builder<IRI> aIRISet = ImmutableSet.builder();

        for (final String aPropKey : propertyKeys) {
            aIRISet.add(mGraph.schema().toIRI(aPropKey));
        }

        try {
            final Set<IRI> aKeySet = aIRISet.build();

            // No keys means all properties of the element; otherwise only those with the given
            // IRIs are returned.
            Iterator<? extends RDFProperty> aRDFPropIter =
                    aKeySet.size() == 0 ? getBaseElement().propertyIterator() : getBaseElement().propertyIterator(aKeySet);

            // The transform is lazy: wrappers are made as the caller iterates, and that iteration
            // happens outside this try block.
            return Iterators.transform(
                    aRDFPropIter,
                    aProp -> new DrasatorProperty<V>(mGraph, this, aProp)
            );
        } catch (DrasatorException e) {
            throw new RuntimeDrasatorException("Error fetching properties", e);
        }
    }

    @Override
    public boolean equals(final Object object) {
        // ElementHelper compares by element kind and id, so two wrappers of the same element are
        // equal.
        return ElementHelper.areEqual(this, object);
    }

    @Override
    public int hashCode() {
        return ElementHelper.hashCode(this);
    }

    public static class Features implements Graph.Features.ElementFeatures {
        /**
         * Package-private, so only classes in this package create features objects.
         */
        Features() { }

        /**
         * Only string ids are advertised, and callers cannot supply ids of their own.
         */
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
