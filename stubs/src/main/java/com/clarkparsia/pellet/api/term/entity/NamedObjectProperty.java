// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.NamedObjectProperty
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: NamedObjectProperty.
 */
public interface NamedObjectProperty extends ObjectProperty, NamedProperty {
    @Override
    String getName();
}
