/*
 * Wraps one RDF vertex property as a TinkerPop VertexProperty tied to its owning DrasatorVertex.
 * The key and value are captured once at construction: the key is translated back from its IRI
 * through the schema, and the value is cast to V. Removing the property deletes it from the store
 * inside a read-write transaction and sets the removed flag, after which isPresent and value
 * report it as absent. Meta-properties come from the DrasatorElement property methods this class
 * inherits.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;
import com.selrobex.drasator.graph.util.PropertyGraphTools;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedVertexProperty;

public class DrasatorVertexProperty<V> extends DrasatorElement<RDFVertexProperty<?>> implements VertexProperty<V>, WrappedVertexProperty<RDFVertexProperty<?>> {

    private final Vertex mVertex;
    private final String mKey;
    private V mValue;

    private final RDFVertexProperty<?> mRDFVertexProp;

    public DrasatorVertexProperty(DrasatorVertex theVertex, RDFVertexProperty<?> theRDFVertexProp) {

        super(theVertex.mGraph, theRDFVertexProp);
        mRDFVertexProp = theRDFVertexProp;
        mVertex = theVertex;
        // This reverses the key-to-IRI mapping the vertex applies when it looks properties up.
        mKey = mGraph.schema().getKey(theRDFVertexProp.key());
        // The value is cached here and never reread. If castOrNull gives null, the property
        // reports itself absent.
        mValue = PropertyGraphTools.castOrNull(theRDFVertexProp.value());

    }

    @Override
    public String key() {
        return mKey;
    }

    @Override
    public V value() throws NoSuchElementException {
        // Served from the cached value with no store access; an absent value throws instead of
        // returning null.
        if(isPresent()) {
            return mValue;
        }

        throw new NoSuchElementException(String.format("Value for key %s was not found!", key()));
    }

    @Override
    public boolean isPresent() {
        // Present while a value was captured and the property has not been removed.
        return !mRemoved && mValue != null;
    }

    @Override
    public Vertex element() {
        return mVertex;
    }

    @Override
    public Object id() {
        return mRDFVertexProp.getId();
    }

    @Override
    public <V> Property<V> property(String key, V value) {
        return property(key, value, true);
    }

    @Override
    public void remove() {

        // A second remove is a no-op and opens no transaction.
        if(mRemoved) {
            return;
        }

        mGraph.tx().readWrite();

        try {
            @SuppressWarnings("unchecked")
            RDFVertexProperty<?> aRDFProp = (RDFVertexProperty<?>) getBaseElement();
            aRDFProp.remove();
            // The flag is set only after the store removal succeeds. If removal throws, the
            // exception propagates and the property still reports present.
            mRemoved = true;
        } catch (DrasatorException se) {
            Throwables.propagate(se);
        }
    }

    @Override
    public <U> Iterator<Property<U>> properties(String... propertyKeys) {
        // Without a base element there is nothing to read meta-properties from, so an empty
        // iterator is returned.
        if(getBaseElement() == null) {
            return Collections.<Property<U>>emptyIterator();
        }
        else {
            // Each inherited property is cast element by element to the caller's requested type U.
            return Iterators.transform(super.<U>properties(propertyKeys), aProperty -> (Property<U>) aProperty);
        }
    }

    @Override
    public String toString() {
        return StringFactory.propertyString(this);
    }
    
    public String label() {
        return getBaseVertexProperty().getLabel();
    }

    @Override
    public RDFVertexProperty<?> getBaseVertexProperty() {
        // This re-actualizes against the current base graph on each call, the same way
        // DrasatorVertex.getBaseVertex does.
        return mBaseElement.actualize(mGraph.getBaseGraph());
    }

    /**
     * Property ids come from the store, so user-supplied, numeric, custom and arbitrary ids are
     * declined and only string and UUID ids are advertised.
     */
    public static final class Features extends DrasatorProperty.DrasatorPropertyFeatures implements Graph.Features.VertexPropertyFeatures {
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
            return true;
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
