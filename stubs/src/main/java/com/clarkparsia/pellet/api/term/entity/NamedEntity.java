// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.NamedEntity
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.NamedTerm;

/**
 * A term of the Pellet API: NamedEntity.
 */
public interface NamedEntity extends Entity, NamedTerm {

    default com.clarkparsia.pellet.api.term.axiom.Declaration declaration() {
        return com.clarkparsia.pellet.api.term.TermFactory.declaration(this);
    }
}
