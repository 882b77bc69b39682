// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: NamedAnnotationProperty.
 */
public interface NamedAnnotationProperty extends AnnotationProperty, NamedProperty {
    @Override
    String getName();
}
