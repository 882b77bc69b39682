/*
 * Splits a URI string into a namespace and a local name, keeping the whole string for toString.
 */
package com.selrobex.common.rdf.model;

@Deprecated
final class DrasatorURI extends DrasatorResource {

	private static final long serialVersionUID = 8492682135904384990L;

	private final String mURI;
	private final String mLocalName;
	private final String mNamespace;

    DrasatorURI(String theURI) {
        mURI = theURI.trim();
        int aIndex = getLocalNameIndex(mURI);

        mLocalName = mURI.substring(aIndex);
        mNamespace = mURI.substring(0, aIndex);
    }

    /**
     * Only the combined URI is trimmed; the namespace and local name keep any spaces they were
     * given.
     */
    DrasatorURI(String theNS, String theLocalName) {
        mLocalName = theLocalName;
        mNamespace = theNS;
        mURI = theNS.trim() + theLocalName.trim();
    }

	@Override
    public String toString() {
		return mURI;
	}

    /**
     * Find the index of the local name start
     */
    public static int getLocalNameIndex(final String uri) {
        // Uses the first '#', otherwise the last '/', otherwise the last ':'. For example,
        // "urn:a:b" splits after the last ':' into "urn:a:" and "b".
        int separatorIdx = uri.indexOf('#');

        if (separatorIdx < 0) {
            separatorIdx = uri.lastIndexOf('/');
        }


        if (separatorIdx < 0) {
            separatorIdx = uri.lastIndexOf(':');
        }

        if (separatorIdx < 0) {
            // A URI with none of these separators is rejected.
            throw new IllegalArgumentException("No separator character found in the URI: " + uri);
        }

        return separatorIdx + 1;
    }
	
}
