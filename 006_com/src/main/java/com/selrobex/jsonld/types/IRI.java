package com.selrobex.jsonld.types;

import com.selrobex.jsonld.JsonLDImpl;

import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;
import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;

/**
 * Default JsonLD IRI implementation.  Delegates to {@link org.openrdf.model.impl.URIImpl} to handle the heavy lifting.
 */
public final class IRI implements JSONAware, URI {

    /**
     * Needed for serialization
     */
    private static final long serialVersionUID = -7205446686797649086L;

    /**
     * The actual {@link URIImpl} value
     */
    final URIImpl mValue;

    /**
     * Construct an IRI from the given String value
     * @param theURI a String value
     */
    public IRI(final String theURI) {
        // All behaviour is delegated to this URIImpl; the string is passed in unchanged.
        mValue = new URIImpl(theURI);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toJSONString() {
        // Serialized as a JSON string: the full IRI, escaped and wrapped in double quotes, never
        // compacted.
        return '"' + JSONValue.escape(mValue.stringValue()) + '"';
    }

    @Override
    public String getNamespace() {
        return mValue.getNamespace();
    }

    @Override
    public String getLocalName() {
        return mValue.getLocalName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object theOther) {
        // Only another IRI can be equal; a plain URIImpl with the same text is not, even though
        // both implement URI.
        if (theOther instanceof  IRI) {
            final IRI asIRI = (IRI)theOther;
            return mValue.equals(asIRI.mValue);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    /**
     * Attempts to compact this IRI using the provided context map
     * @param theContext  A Map<String, IRI> containing a list of the Prefix->full IRI mapping
     * @return An IRI which has been compacted using the given map
     */
    public IRI compact(Map<String, IRI> theContext) {
        // Compaction is done by JsonLDImpl.compactURI; this instance's own state is final and is
        // not changed.
        return JsonLDImpl.compactURI(this, theContext);
    }

    /**
     * Gets the value as a String
     * @return the value as a String.
     */
    @Override
    public String stringValue() {
        return mValue.stringValue();
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
