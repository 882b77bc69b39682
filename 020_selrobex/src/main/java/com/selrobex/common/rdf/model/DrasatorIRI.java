package com.selrobex.common.rdf.model;

import com.selrobex.common.base.SystemUtil;

/**
 * <p>Represents a URI, which is a globally unique identifier for entities such as people,
 * places and things.  Used as a wrapper around a String.</p>
 *
 */
@Deprecated
public final class DrasatorIRI extends DrasatorResource {

    /**
     * Normally, an absolute URI is required, relative URIs can be used by enabling this system property
     */
    private static final boolean RELATIVE_URI = SystemUtil.getPropertyAsBoolean("com.selrobex.common.rdf.model.relative_uri", false);

	private static final long serialVersionUID = 8492682135904384990L;

	private final String mURI;
	private final String mLocalName;
	private final String mNamespace;

    DrasatorIRI(String theURI) {
		mURI = theURI.trim();
		int aIndex = getLocalNameIndex(mURI);

		mLocalName = mURI.substring(aIndex);
		mNamespace = mURI.substring(0, aIndex);
	}

    DrasatorIRI(String theNS, String theLocalName) {
		mLocalName = theLocalName.trim();
		mNamespace = theNS.trim();
		// Namespace plus local name always equals mURI in both constructors. So objects that are
		// equal by equals() also share hashCode().
		mURI = mNamespace + mLocalName;
	}

    /**
     * Find the index of the local name start
     */
    public static int getLocalNameIndex(final String uri) {
        // The first '#' wins, even if later ones exist. Without '#', the last '/' is used, then
        // the last ':'. The result is one past the separator.
        int separatorIdx = uri.indexOf('#');

        if (separatorIdx < 0) {
            separatorIdx = uri.lastIndexOf('/');
        }
        if (separatorIdx < 0) {
            separatorIdx = uri.lastIndexOf(':');
        }
        // When relative URIs are enabled and no separator exists, the index is 0. The whole string
        // becomes the local name and the namespace is empty.
        if (separatorIdx < 0 && !RELATIVE_URI) {
            throw new IllegalArgumentException("No separator character found in the URI: " + uri);
        }

        return separatorIdx + 1;
    }

	public String getNamespace() {
		return mNamespace;
	}

	public String getLocalName() {
		return mLocalName;
	}

	public String stringValue() {
		return mURI;
	}

	@Override
	public int hashCode() {
		return mURI.hashCode();
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof DrasatorIRI) {
			DrasatorIRI aURI = (DrasatorIRI) theObj;
			return mURI.equals(aURI.mURI);
		}
		else {
			return theObj instanceof DrasatorIRI && ((DrasatorIRI) theObj).stringValue()
					.equals(mURI);
		}
	}

	@Override
	public String toString() {
		return mURI;
	}
}
