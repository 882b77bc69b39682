// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.NamedDataProperty
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: NamedDataProperty.
 */
public interface NamedDataProperty extends DataProperty, NamedProperty {
    @Override
    String getName();
}
