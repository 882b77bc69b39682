package com.selrobex.common.rdf.model;

import com.selrobex.common.base.SystemUtil;

import org.openrdf.model.URI;

/**
 * <p>Implementation of URI, keeping the namespace and local name split to assist with the
 *  namespace operations. </p>
 *
 */
final class DrasatorURI extends DrasatorResource implements URI, DrasatorValue {

    /**
     * Read once when the class loads and false by default, so a URI without any separator is
     * rejected.
     */
    private static final boolean RELATIVE_URI = SystemUtil.getPropertyAsBoolean("com.selrobex.common.rdf.model.relative_uri", false);

    /**
     * The URI this object represents.
     */
    private final String mURI;

    private final String mLocalName;

    private final String mNamespace;

    DrasatorURI(final String theURI) {
        mURI = theURI.trim();

        int aIndex = getLocalNameIndex(mURI);
        mLocalName = mURI.substring(aIndex);
        mNamespace = mURI.substring(0, aIndex);
    }

    /**
     * The parts are kept as given, while the full string is built from their trimmed forms.
     */
    DrasatorURI(String theNS, String theLocalName) {
        mLocalName = theLocalName;
        mNamespace = theNS;
        mURI = theNS.trim() + theLocalName.trim();
    }

    /**
     * Utility method for getting the index in a URI string at which the namespace ends and the
     * local name starts. The algorithm determines the start of the local name by searching the
     * URI for '#', then '/' and then ':' (i.e. it tries different separator characters). If no
     * separator can be found in the URI, an exception is thrown unless relative URIs are enabled,
     * in which case 0 is returned. If a separator is found, the index just after its position
     * in the URI is returned.
     *
     * @param theURIString A URI string.
     * @return The index at which the local name starts.
     * @throws IllegalArgumentException if no separator is found and relative URIs are not enabled
     */
    public static int getLocalNameIndex(String theURIString) {
        // first attempt 
        int aSeparatorIdx = theURIString.indexOf('#');

        // if we didnt find one we resort to simplistic approaches.
        if (aSeparatorIdx < 0) {
            // search for last /, then ...
            aSeparatorIdx = theURIString.lastIndexOf('/');
        }

        // '#' is searched from the start, so the first one splits, while '/' and ':' use their
        // last occurrence; ':' is only tried when there is neither '#' nor '/': "urn:x:y" splits
        // at index 6, leaving local name "y".
        if (aSeparatorIdx < 0) {
            aSeparatorIdx = theURIString.lastIndexOf(':');
        }

        if (aSeparatorIdx < 0 && !RELATIVE_URI) {
            throw new IllegalArgumentException("No separator character founds in URI: " + theURIString);
        }

        // Adding one keeps the separator in the namespace; with relative URIs enabled and no
        // separator, -1 becomes 0 and the whole string is the local name.
        return aSeparatorIdx + 1;
    }

    @Override
    public String getNamespace() {
        return mNamespace;
    }

    @Override
    public String getLocalName() {
        return mLocalName;
    }

    @Override
    public String stringValue() {
        return mURI;
    }

    @Override
    public int hashCode() {
        return mURI.hashCode();
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof DrasatorURI) {
            DrasatorURI aURI = (DrasatorURI) theObj;

            // compare the full-blown strings to see if the URIs are equal
            return mURI.equals(aURI.mURI);
        }
        else if (theObj instanceof URI) {
            // Other URI implementations are compared by their full string only.
            return ((URI) theObj).stringValue().equals(mURI);
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return mURI;
    }

}
