package com.selrobex.drasator.query.hints;

import com.drasator.stark.query.MalformedQuery;

/**
 * The exception that is thrown when a hint has an invalid value.
 *
 */
public class InvalidHintValue extends MalformedQuery {

    /**
     * Create a new InvalidHintValue exception where the default MalformedQuery
     * error message is replaced with one generated from the given parameters
     * such that it looks like, e.g.:
     * <p>
     * Invalid value <i>theValue</i> for hint <i>theHint</i>
     * <p>
     * @param theHint The hint for which an invalid value was encountered
     * @param theValue The invalid value found for the given hint
     */
    public InvalidHintValue(String theHint, String theValue) {
        // Concatenation turns a null value into the text "null" rather than throwing.
        super("Invalid value " + theValue + " for hint " + theHint);
    }

    /**
     * Create a new InvalidHintValue exception where the default MalformedQuery
     * error message is replaced with one generated from the given parameter
     * <i>hint</i> such that it looks like, e.g.: <p> Missing value for hint
     * <i>hint</i>
     * @param theHint The hint for which a missing value was detected.
     */
    public InvalidHintValue(String theHint) {
        super("Missing value for hint " + theHint);
    }

    /**
     * parseEnum supplies the accepted constants comma-joined, giving e.g. "Invalid value x for
     * hint h valid values are: ON,OFF".
     */
    public InvalidHintValue(String theHint, String theValue, String theAllowed) {
        super("Invalid value " + theValue + " for hint " + theHint + " valid values are: " + theAllowed);
    }

}
