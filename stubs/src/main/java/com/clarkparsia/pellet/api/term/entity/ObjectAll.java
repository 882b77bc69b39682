// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectAll
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectAll.
 */
public interface ObjectAll extends AllRestriction {
    @Override
    ObjectProperty getProperty();

    @Override
    ClassExpression getQualification();
}
