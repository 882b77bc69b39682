/*
 * Splits a URI string into scheme, authority, path, query and fragment with one regular
 * expression, and can put those parts back together or resolve a relative reference against this
 * URI as the base. Absent parts are null while the path is always a string, possibly empty, so
 * present-but-empty parts such as a trailing '?' survive a round trip. Resolution follows the
 * reference-resolution steps of RFC 3986 and uses merge and removeDotSegments for relative paths.
 * Equality and hashing use the recomposed string.
 */
package com.drasator.stark.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * A URI (or IRI) split into its parts as RFC 3986 (appendix B) splits it, with resolution of relative references
 * against a base (section 5.2). No character checks are made.
 */
public final class ParsedURI {

    /**
     * Group 2 is the scheme, 4 the authority, 5 the path, 7 the query and 9 the fragment; every
     * part is optional, and DOTALL lets the fragment run over line breaks.
     */
    private static final Pattern PARTS = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?", Pattern.DOTALL);

    private final String mScheme;

    private final String mAuthority;

    private final String mPath;

    private final String mQuery;

    private final String mFragment;

    public ParsedURI(final String theURI) {
        // A null URI is parsed as the empty string, which gives an empty relative reference.
        final Matcher aMatcher = PARTS.matcher(theURI == null ? "" : theURI);
        if (!aMatcher.matches()) {
            throw new IllegalArgumentException("Not a URI: " + theURI);
        }
        mScheme = aMatcher.group(2);
        mAuthority = aMatcher.group(4);
        mPath = aMatcher.group(5);
        mQuery = aMatcher.group(7);
        mFragment = aMatcher.group(9);
    }

    /**
     * Used by resolve to build results straight from parts, without parsing again.
     */
    private ParsedURI(final String theScheme, final String theAuthority, final String thePath, final String theQuery, final String theFragment) {
        mScheme = theScheme;
        mAuthority = theAuthority;
        mPath = thePath;
        mQuery = theQuery;
        mFragment = theFragment;
    }

    public String getScheme() {
        return mScheme;
    }

    public String getAuthority() {
        return mAuthority;
    }

    public String getPath() {
        return mPath;
    }

    public String getQuery() {
        return mQuery;
    }

    public String getFragment() {
        return mFragment;
    }

    /**
     * Whether this is a relative reference (it has no scheme).
     */
    public boolean isRelative() {
        return mScheme == null;
    }

    /**
     * Whether this is an absolute URI whose path does not start with '/' and that has no authority, e.g.
     * "urn:isbn:123"; relative references cannot be resolved against it.
     */
    public boolean isOpaque() {
        return mScheme != null && mAuthority == null && !mPath.startsWith("/");
    }

    /**
     * Whether this reference refers to the base document itself: it is empty, or only a fragment.
     */
    public boolean isSelfReference() {
        // Example: "" and "#top" are self references, while "?q" and "." are not.
        return mScheme == null && mAuthority == null && mPath.isEmpty() && mQuery == null;
    }

    /**
     * Resolve the reference against this URI as the base.
     */
    @Nonnull
    public ParsedURI resolve(@Nonnull final ParsedURI theRef) {
        // A reference with a scheme is taken whole; only dot segments are removed from its path.
        if (theRef.mScheme != null) {
            return new ParsedURI(theRef.mScheme, theRef.mAuthority, removeDotSegments(theRef.mPath), theRef.mQuery, theRef.mFragment);
        }
        if (isOpaque()) {
            // an opaque base only takes a fragment
            return new ParsedURI(mScheme, mAuthority, mPath, theRef.mQuery != null || !theRef.mPath.isEmpty() ? theRef.mQuery : mQuery,
                                 theRef.mFragment);
        }
        // A reference with an authority replaces everything after the scheme.
        if (theRef.mAuthority != null) {
            return new ParsedURI(mScheme, theRef.mAuthority, removeDotSegments(theRef.mPath), theRef.mQuery, theRef.mFragment);
        }
        if (theRef.mPath.isEmpty()) {
            return new ParsedURI(mScheme, mAuthority, mPath, theRef.mQuery != null ? theRef.mQuery : mQuery, theRef.mFragment);
        }
        final String aPath;
        if (theRef.mPath.startsWith("/")) {
            aPath = removeDotSegments(theRef.mPath);
        }
        else {
            // Example: base path "/b/c/d" with reference "../g" merges to "/b/c/../g", which
            // removeDotSegments reduces to "/b/g".
            aPath = removeDotSegments(merge(theRef.mPath));
        }
        return new ParsedURI(mScheme, mAuthority, aPath, theRef.mQuery, theRef.mFragment);
    }

    @Nonnull
    public ParsedURI resolve(@Nonnull final String theRef) {
        return resolve(new ParsedURI(theRef));
    }

    private String merge(final String theRefPath) {
        if (mAuthority != null && mPath.isEmpty()) {
            return "/" + theRefPath;
        }
        final int aIdx = mPath.lastIndexOf('/');
        // Otherwise the base path is kept up to and including its last '/': "/b/c/d" and "g" give
        // "/b/c/g"; a base path without any '/' is replaced by the reference.
        return aIdx < 0 ? theRefPath : mPath.substring(0, aIdx + 1) + theRefPath;
    }

    private static String removeDotSegments(final String thePath) {
        // A path without any '.' cannot hold a dot segment, so it is returned as is.
        if (thePath.indexOf('.') < 0) {
            return thePath;
        }
        String aInput = thePath;
        // The output holds whole segments, each with its leading '/', so "/.." can drop the last
        // one with removeLast.
        final Deque<String> aOutput = new ArrayDeque<>();
        while (!aInput.isEmpty()) {
            if (aInput.startsWith("../")) {
                aInput = aInput.substring(3);
            }
            else if (aInput.startsWith("./")) {
                aInput = aInput.substring(2);
            }
            else if (aInput.startsWith("/./")) {
                aInput = aInput.substring(2);
            }
            else if (aInput.equals("/.")) {
                aInput = "/";
            }
            else if (aInput.startsWith("/../")) {
                aInput = aInput.substring(3);
                // Going above the root drops nothing: "/../g" becomes "/g".
                if (!aOutput.isEmpty()) {
                    aOutput.removeLast();
                }
            }
            else if (aInput.equals("/..")) {
                aInput = "/";
                if (!aOutput.isEmpty()) {
                    aOutput.removeLast();
                }
            }
            else if (aInput.equals(".") || aInput.equals("..")) {
                aInput = "";
            }
            else {
                // Moves the first segment, with its leading '/' if any, up to the next '/' from
                // input to output; for example, "/b/c" moves "/b".
                final int aStart = aInput.startsWith("/") ? 1 : 0;
                int aEnd = aInput.indexOf('/', aStart);
                if (aEnd < 0) {
                    aEnd = aInput.length();
                }
                aOutput.addLast(aInput.substring(0, aEnd));
                aInput = aInput.substring(aEnd);
            }
        }
        return String.join("", aOutput);
    }

    /**
     * Append the URI to the builder and return the builder's content.
     */
    @Nonnull
    public String toString(@Nonnull final StringBuilder theBuilder) {
        if (mScheme != null) {
            theBuilder.append(mScheme).append(':');
        }
        if (mAuthority != null) {
            theBuilder.append("//").append(mAuthority);
        }
        theBuilder.append(mPath);
        if (mQuery != null) {
            theBuilder.append('?').append(mQuery);
        }
        if (mFragment != null) {
            theBuilder.append('#').append(mFragment);
        }
        // Returns the builder's whole content, so anything the builder held before is included.
        return theBuilder.toString();
    }

    @Override
    public String toString() {
        return toString(new StringBuilder());
    }

    @Override
    public boolean equals(final Object theObj) {
        // Compared through the recomposed string, so the parts are matched exactly as text.
        return theObj instanceof ParsedURI && toString().equals(theObj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
