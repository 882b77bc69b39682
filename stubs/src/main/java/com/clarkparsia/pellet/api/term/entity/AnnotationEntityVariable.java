// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.AnnotationEntityVariable
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: AnnotationEntityVariable.
 */
public interface AnnotationEntityVariable extends Variable, Entity {
    @Override
    String getName();
}
