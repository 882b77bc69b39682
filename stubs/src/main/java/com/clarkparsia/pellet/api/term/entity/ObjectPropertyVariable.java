// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectPropertyVariable.
 */
public interface ObjectPropertyVariable extends ObjectProperty, Variable, NamedEntity {
    @Override
    String getName();
}
