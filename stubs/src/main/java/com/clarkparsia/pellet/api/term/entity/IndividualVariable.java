// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.IndividualVariable
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: IndividualVariable.
 */
public interface IndividualVariable extends Individual, Variable, Value {
    @Override
    String getName();
}
