// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectMin
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectMin.
 */
public interface ObjectMin extends MinCardinalityRestriction {
    @Override
    ObjectProperty getProperty();

    @Override
    int getCardinality();

    @Override
    ClassExpression getQualification();
}
