// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectProperty
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectProperty.
 */
public interface ObjectProperty extends Property {
    /**
     * @return the named property of this property expression: itself if named, the inverted property if an inverse
     */
    NamedObjectProperty getNamedProperty();
}
