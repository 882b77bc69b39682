// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectMax
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectMax.
 */
public interface ObjectMax extends MaxCardinalityRestriction {
    @Override
    ObjectProperty getProperty();

    @Override
    int getCardinality();

    @Override
    ClassExpression getQualification();
}
