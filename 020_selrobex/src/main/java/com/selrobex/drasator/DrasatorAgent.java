package com.selrobex.drasator;

import java.util.Arrays;
import java.util.Optional;

/**
 * Enum representation of the possible values of the "X-Drasator-Agent" header.
 */
public enum DrasatorAgent {
    STUDIO("Studio"),
    EXPLORER("Explorer"),
    DESIGNER("Designer"),
    KNOWLEDGE_CATALOG("Knowledge Catalog"),
    PORTAL("Portal"),
    VOICEBOX("Voicebox"),
    DRASATOR_INTERNAL("Drasator Internal");   // internal systems

    private final String mHeaderValue;

    DrasatorAgent(String theHeaderValue) {
        mHeaderValue = theHeaderValue;
    }


    /**
     * Retrieve the string value associated with the drasator agent
     *
     * @return The string value to be used in the "X-Drasator-Agent" header
     */
    public String getHeaderValue() {
        return mHeaderValue;
    }

    /**
     * Converts a header value string to its corresponding DrasatorAgent enum, ignoring case.
     *
     * @param theHeaderValue The value from the "X-Drasator-Agent" header.
     * @return The corresponding DrasatorAgent enum, or empty if no match is found.
     */
    public static Optional<DrasatorAgent> fromHeaderValue(String theHeaderValue) {
        // Null or empty input gives empty without scanning the constants.
        if (theHeaderValue == null || theHeaderValue.isEmpty()) {
            return Optional.empty();
        }

        // Matches the header text, not the constant name, ignoring case: "knowledge catalog"
        // matches, but "KNOWLEDGE_CATALOG" does not.
        return Arrays.stream(DrasatorAgent.values())
                .filter(agent -> agent.mHeaderValue.equalsIgnoreCase(theHeaderValue))
                .findFirst();
    }

    /**
     * Checks if a given string matches any value in the DrasatorAgent enum
     *
     * @param theHeaderValue The string value to validate
     * @return true if matches an enum, false otherwise
     */
    public static boolean isValidAgent(String theHeaderValue) {
        return fromHeaderValue(theHeaderValue).isPresent();
    }
}
