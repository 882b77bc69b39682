// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.AnnotationPropertyVariable
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: AnnotationPropertyVariable.
 */
public interface AnnotationPropertyVariable extends AnnotationProperty, Variable, NamedEntity {
    @Override
    String getName();
}
