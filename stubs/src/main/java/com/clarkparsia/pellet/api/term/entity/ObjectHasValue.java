// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectHasValue
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectHasValue.
 */
public interface ObjectHasValue extends HasValue {
    @Override
    ObjectProperty getProperty();

    @Override
    Individual getValue();
}
