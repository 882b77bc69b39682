// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.Functions
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.function.Function;

/**
 * The built-in functions of rules and filters, named as in the SWRL built-ins.
 */
public enum Functions implements Function {

    EQUAL("equal"),
    NOT_EQUAL("notEqual"),
    LESS_THAN("lessThan"),
    LESS_THAN_OR_EQUAL("lessThanOrEqual"),
    GREATER_THAN("greaterThan"),
    GREATER_THAN_OR_EQUAL("greaterThanOrEqual"),
    AND("and"),
    OR("or"),
    NOT("not"),
    ADD("add"),
    SUBTRACT("subtract"),
    MULTIPLY("multiply"),
    DIVIDE("divide"),
    MATCHES("matches"),
    REPLACE("replace"),
    STRING_CONCAT("stringConcat"),
    NEW_INDIVIDUAL("newIndividual");

    private static final String SWRLB = "http://www.w3.org/2003/11/swrlb#";

    private final String mName;

    Functions(final String theLocalName) {
        mName = SWRLB + theLocalName;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * @return the built-in function of the given name, or null if none has it
     */
    public static Functions forName(final String theName) {
        for (Functions aFunction : values()) {
            if (aFunction.mName.equals(theName)) {
                return aFunction;
            }
        }
        return null;
    }
}
