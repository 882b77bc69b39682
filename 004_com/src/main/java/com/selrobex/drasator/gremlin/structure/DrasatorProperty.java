package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.SimpleRDFProperty;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;

import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedProperty;

/**
 *
 *
 * Wrapper for drasator properties.
 *
 * @param <V> the value type
 */
public class DrasatorProperty<V> implements Property<V>, WrappedProperty<RDFProperty> {

    /**
     * Reference to the graph
     */
    protected final DrasatorGraph mGraph;

    /**
     * Reference to the element
     */
    protected final DrasatorElement< ? > mElement;

    /**
     * Reference to the underlying RDF property.
     */
    protected final RDFProperty mRDFProperty;

    /**
     * Local copy of the key
     */
    protected final String mKey;

    /**
     * Instantiates a new DrasatorProperty.
     */
    public DrasatorProperty(final DrasatorGraph theGraph,
                           final DrasatorElement< ? > theElement,
                           final RDFProperty theRDFProperty) {
        mGraph = theGraph;
        mElement = theElement;
        mRDFProperty = theRDFProperty;
        // The key is resolved once from the RDF property's IRI. This requires theRDFProperty to be
        // non-null at construction.
        mKey = mGraph.schema().getKey(mRDFProperty.key());
    }

    /**
     * Instantiates a new DrasatorProperty  Converting a key / value to an RDFProperty with the appropriate
     * IRI/{@link PropertyGraphSchema#toLiteral} a literal.
     *
     * @param theGraph The graph
     * @param theElement The element
     * @param theKey The key
     * @param theValue The value
     */
    public DrasatorProperty(final DrasatorGraph theGraph, final DrasatorElement< ? > theElement,
                           final String theKey, final V theValue) {
    	// Builds a standalone RDF property from the key and value without reading the store. For
    	// example, key "age" with value 30 becomes the schema IRI for "age" paired with the
    	// literal for 30.
    	this(theGraph, theElement, SimpleRDFProperty.newInstance(theGraph.schema().toIRI(theKey), PropertyGraphSchema.toLiteral(theValue)));

    }

    /**
     * Returns the key associated with this property.
     */
    @Override
    public String key() {
        return mKey;
    }

    /**
     * The value typed and cast.
     *
     * @throws NoSuchElementException if no value is present
     */
    @Override
    public V value() throws NoSuchElementException {
        if (this.isPresent()) {
            // The value is converted from the literal through the schema on every call, and the
            // cast to V is unchecked.
            return (V) mGraph.schema().getValue(mRDFProperty.value());
        }

        // Yields a message such as "Value for key age was not found!".
        throw new NoSuchElementException(String.format("Value for key %s was not found!", key()));
    }

    /**
     * Is the value present
     */
    @Override
    public boolean isPresent() {
        // A property whose RDF value is null counts as absent, so value() throws for it.
        return mRDFProperty != null && mRDFProperty.value() != null;
    }

    /**
     * Get the element
     */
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
        return ElementHelper.areEqual(this, object);
    }

    @Override
    public int hashCode() {
        return ElementHelper.hashCode(this);
    }

    /**
     * Delete this particular property from its element.
     */
    @Override
    public void remove() {
        // Removes only the pair with this key and this value, so other values stored under the
        // same key stay on the element.
        mElement.getBaseElement().removeProperty(mRDFProperty.key(), mRDFProperty.value());
    }

    @Override
    public RDFProperty getBaseProperty() {
        return mRDFProperty;
    }

    /**
     * Represents the features of an {@link org.apache.tinkerpop.gremlin.structure.Property}.
     */
    public static class DrasatorPropertyFeatures implements Graph.Features.PropertyFeatures {

        @Override
        public boolean supportsBooleanValues() {
            // Only scalar values (boolean, byte, double, float, int, long and string) are
            // supported. Maps, lists, arrays and serializable objects are not.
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
