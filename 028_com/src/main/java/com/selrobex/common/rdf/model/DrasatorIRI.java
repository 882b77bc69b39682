package com.selrobex.common.rdf.model;

import com.selrobex.common.base.SystemUtil;

import org.openrdf.model.IRI;

/**
 * An IRI is split once, at construction, into a namespace and a local name. The full string always
 * equals namespace + local name.
 */
public final class DrasatorIRI extends DrasatorResource implements IRI {

    /**
     * Determine if the IRI contain relative values. If {@code true} then relative IRIs won't fail with {@link
     * IllegalArgumentException}.
     */
    private static final boolean RELATIVE_URI = SystemUtil.getPropertyAsBoolean("com.selrobex.common.rdf.model.relative_uri", false);

    /**
     * Serialization identifier.
     */
    private static final long serialVersionUID = 8492682135904384990L;

    /**
     * The full URI as a string value.
     */
    private final String mURI;

    /**
     * The local name portion of this URI.
     */
    private final String mLocalName;

    /**
     * The namespace portion of this URI
     */
    private final String mNamespace;

    /**
     * Create a new DrasatorIRI based on a full URI.
     *
     * @param theURI
     */
    DrasatorIRI(final String theURI) {
        // The URI is trimmed before the split, so the index refers to the trimmed string.
        mURI = theURI.trim();
        int aIndex = getLocalNameIndex(mURI);

        mLocalName = mURI.substring(aIndex);
        mNamespace = mURI.substring(0, aIndex);
    }

    /**
     * Create a new URI based on a supplied name space and local name.
     *
     * @param theNS        The namespace.
     * @param theLocalName The localname.
     */
    DrasatorIRI(final String theNS, final String theLocalName) {
        // This form does no separator check. Each part is trimmed on its own before they are
        // joined.
        mLocalName = theLocalName.trim();
        mNamespace = theNS.trim();
        mURI = (mNamespace + mLocalName);
    }

    /**
     * Return the index in the URI where the local name begins.
     *
     * @return The start index of the local name portion.
     */
    public static int getLocalNameIndex(final String uri) {
        int separatorIdx = uri.indexOf('#');
        if (separatorIdx < 0) {
            separatorIdx = uri.lastIndexOf('/');
        }
        if (separatorIdx < 0) {
            separatorIdx = uri.lastIndexOf(':');
        }

        // When relative IRIs are allowed, no separator yields index 0: an empty namespace, with
        // the whole string as the local name.
        if (separatorIdx < 0 && !RELATIVE_URI) {
            throw new IllegalArgumentException("No separator character found in the URI: " + uri);
        }

        return separatorIdx + 1;
    }

    /**
     * Return the namespace portion of this URI.
     *
     * @return The namespace portion.
     */
    public String getNamespace() {
        return mNamespace;
    }

    /**
     * Return the local name portion of this URI.
     *
     * @return The local name portion.
     */
    public String getLocalName() {
        return mLocalName;
    }

    /**
     * Return the full URI as a String value.
     *
     * @return The full URI.
     */
    public String stringValue() {
        return mURI;
    }

    /**
     * Return the hash code for this URI, which equals that of the string value.
     *
     * @see String#hashCode()
     */
    @Override
    public int hashCode() {
        // Consistent with equals, which compares the full string.
        return mURI.hashCode();
    }

    /**
     * Return true if theObj is equal to this value. IRIs are equal if their full strings are
     * equal. All other objects are not equal to this URI.
     *
     * @return <tt>true</tt> if the supplied object is equal to this URI.
     */
    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }

        if (theObj == this) {
            return true;
        }

        if (theObj instanceof IRI) {
            return ((IRI) theObj).stringValue().equals(mURI);
        }
        else {
            return false;
        }
    }

    /**
     * Return the full URI as a String value.
     *
     * @return The full URI.
     * @see #stringValue
     */
    @Override
    public String toString() {
        return mURI;
    }
}
