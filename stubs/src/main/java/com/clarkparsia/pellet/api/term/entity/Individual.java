// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.Individual
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: Individual.
 */
public interface Individual extends Entity {
    /**
     * The name: the IRI of a named individual, the id of an anonymous one, the name of a variable.
     */
    String getName();

    @Override
    default boolean isVariable() {
        return this instanceof IndividualVariable;
    }

    /**
     * @return true if the individual is anonymous
     */
    default boolean isAnon() {
        return this instanceof AnonIndividual;
    }

    /**
     * @return the assertion that this individual is of the given class
     */
    default com.clarkparsia.pellet.api.term.axiom.TypeAssertion type(final ClassExpression theClass) {
        return com.clarkparsia.pellet.api.term.TermFactory.type(this, theClass);
    }
}
