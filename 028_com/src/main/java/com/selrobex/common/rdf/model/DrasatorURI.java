package com.selrobex.common.rdf.model;

/**
 * This splits like DrasatorIRI, but the relative-URI property does not apply here.
 */
final class DrasatorURI extends DrasatorResource {

    /**
     * The serialization id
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
     * Create a new DrasatorURI based on a full URI.
     *
     * @param theURI
     */
    DrasatorURI(final String theURI) {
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
    DrasatorURI(final String theNS, final String theLocalName) {
        // The parts are stored as given, while the full URI is built from their trimmed forms.
        mLocalName = theLocalName;
        mNamespace = theNS;
        mURI = theNS.trim() + theLocalName.trim();
    }

    @Override
    public String toString() {
        return mURI;
    }

    public static int getLocalNameIndex(final String uri) {
        int separatorIdx = uri.indexOf('#');
        if (separatorIdx < 0) {
            separatorIdx = uri.lastIndexOf('/');
        }
        if (separatorIdx < 0) {
            separatorIdx = uri.lastIndexOf(':');
        }
        // This always throws when the URI has no '#', '/' or ':'.
        if (separatorIdx < 0) {
            throw new IllegalArgumentException(
                    "No separator character found in the URI: " + uri);
        }
        return separatorIdx + 1;
    }

}
