// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectCardinality
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectCardinality.
 */
public interface ObjectCardinality extends ExactCardinalityRestriction {
    @Override
    int getCardinality();

    @Override
    ObjectProperty getProperty();

    @Override
    ClassExpression getQualification();
}
