// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectCardinality
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectCardinality.
 */
public interface ObjectCardinality extends ExactCardinalityRestriction {
    @Override
    ObjectProperty getProperty();

    @Override
    int getCardinality();

    @Override
    ClassExpression getQualification();
}
