// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectSome
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectSome.
 */
public interface ObjectSome extends SomeRestriction {
    @Override
    ObjectProperty getProperty();

    @Override
    ClassExpression getQualification();
}
