// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.AnonIndividual
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.NamedTerm;

/**
 * A term of the Pellet API: AnonIndividual.
 */
public interface AnonIndividual extends Individual, Value, NamedTerm {
    @Override
    String getName();
}
