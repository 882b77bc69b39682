// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.NamedClass
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: NamedClass.
 */
public interface NamedClass extends ClassExpression, NamedEntity {
    @Override
    String getName();
}
