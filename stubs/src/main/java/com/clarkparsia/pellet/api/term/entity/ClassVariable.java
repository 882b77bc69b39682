// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ClassVariable
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ClassVariable.
 */
public interface ClassVariable extends ClassExpression, Variable, NamedEntity {
    @Override
    String getName();
}
