package com.selrobex.drasator.query.hints;

import com.drasator.stark.query.MalformedQuery;

/**
 * The exception that is thrown when an unsupported hint is encountered.
 *
 */
public class UnsupportedHint extends MalformedQuery {

    /**
     * Create a new UnsupportedHint exception where the default MalformedQuery
     * error message is replaced with one generated from the given parameter
     * <i>hint</i> such that it looks like, e.g.: <p> Unrecognized query
     * optimization hint: <i>hint</i>
     * @param theHint The unsupported hint that was encountered
     */
    public UnsupportedHint(String theHint) {
        // As a MalformedQuery, an unknown hint name is reported as a malformed query, just as a
        // bad hint value is.
        super("Unrecognized query optimization hint: " + theHint);
    }
}
