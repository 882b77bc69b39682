// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.NamedIndividual
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: NamedIndividual.
 */
public interface NamedIndividual extends Individual, NamedEntity, Value {
    @Override
    String getName();
}
