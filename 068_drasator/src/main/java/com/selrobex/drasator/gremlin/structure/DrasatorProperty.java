/*
 * Gremlin property view of one RDF key/value pair attached to an element wrapper. It is built
 * either from a stored RDF property or from a Gremlin key and value, which are converted to an IRI
 * and a literal, so both paths hold an RDF property. The Gremlin key is computed once from the IRI
 * through the graph schema, while the value is converted back on each value() call. Removal goes
 * through the owning element's base element, and the nested features class states which value
 * types are accepted.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.SimpleRDFProperty;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Throwables;

import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedProperty;

/**
 * Gremlin property backed by an RDF property
 */

public class DrasatorProperty<V> implements Property<V>, WrappedProperty<RDFProperty> {
    protected final DrasatorGraph mGraph;
    protected final DrasatorElement<?> mElement;
    protected final RDFProperty mRDFProperty;
    // Cached Gremlin key of the RDF property
    protected final String mKey;

    public DrasatorProperty(final DrasatorGraph theGraph, final DrasatorElement<?> theElement, final RDFProperty theRDFProperty) {
        mGraph = theGraph;
        mElement = theElement;
        mRDFProperty = theRDFProperty;
        // Computed once. For the key/value constructor it comes from the IRI made from theKey, so
        // it is the schema's round trip of the given key.
        mKey = mGraph.schema().getKey(mRDFProperty.key());
    }

    /**
     * This constructor does not call setProperty. The caller stores the value first, as
     * DrasatorElement.property(key, value, flag) does.
     */
    public DrasatorProperty(final DrasatorGraph theGraph, final DrasatorElement<?> theElement, final String theKey, final V theValue) {
        this(theGraph,
             theElement,
             SimpleRDFProperty.newInstance(theGraph.schema().toIRI(theKey), PropertyGraphSchema.toLiteral(theValue)));
    }

    /** {@inheritDoc} */
    @Override
    public String key() {
        return mKey;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public V value() throws NoSuchElementException {
        // Throws NoSuchElementException when isPresent() is false; otherwise the literal is turned
        // back into a Java value through the schema.
        if (isPresent()) {
            return (V) mGraph.schema().getValue(mRDFProperty.value());
        } else {
            throw new NoSuchElementException(String.format("Value for key %s was not found!", key()));
        }
    }

    @Override
    public boolean isPresent() {
        // value() relies on this check to choose between converting and throwing.
        return mRDFProperty != null && mRDFProperty.value() != null;
    }

    @Override
    public Element element() {
        return mElement;
    }

    @Override
    public String toString() {
        return StringFactory.propertyString(this);
    }

    @Override
    public boolean equals(final Object object) {
        // ElementHelper compares properties by key and value.
        return ElementHelper.areEqual(this, object);
    }

    @Override
    public int hashCode() {
        return ElementHelper.hashCode(this);
    }

    @Override
    public void remove() {
        try {
            // Passes both key and value, so the freshly actualized base element is asked to remove
            // this particular value rather than the whole key. The element wrapper's removed flag
            // is neither checked nor changed here.
            mElement.getBaseElement().removeProperty(mRDFProperty.key(), mRDFProperty.value());
        } catch (final DrasatorException e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public RDFProperty getBaseProperty() {
        return mRDFProperty;
    }

    /**
     * Only scalar types and strings are accepted; maps, lists, arrays and serializable objects are
     * not.
     */
    public static class DrasatorPropertyFeatures implements Graph.Features.PropertyFeatures {

        @Override
        public boolean supportsBooleanValues() {
            return true;
        }

        @Override
        public boolean supportsByteValues() {
            return true;
        }

        @Override
        public boolean supportsDoubleValues() {
            return true;
        }

        @Override
        public boolean supportsFloatValues() {
            return true;
        }

        @Override
        public boolean supportsIntegerValues() {
            return true;
        }

        @Override
        public boolean supportsLongValues() {
            return true;
        }

        @Override
        public boolean supportsMapValues() {
            return false;
        }

        @Override
        public boolean supportsMixedListValues() {
            return false;
        }

        @Override
        public boolean supportsBooleanArrayValues() {
            return false;
        }

        @Override
        public boolean supportsByteArrayValues() {
            return false;
        }

        @Override
        public boolean supportsDoubleArrayValues() {
            return false;
        }

        @Override
        public boolean supportsFloatArrayValues() {
            return false;
        }

        @Override
        public boolean supportsIntegerArrayValues() {
            return false;
        }

        @Override
        public boolean supportsStringArrayValues() {
            return false;
        }

        @Override
        public boolean supportsLongArrayValues() {
            return false;
        }

        @Override
        public boolean supportsSerializableValues() {
            return false;
        }

        @Override
        public boolean supportsStringValues() {
            return true;
        }

        @Override
        public boolean supportsUniformListValues() {
            return false;
        }
    }
}
