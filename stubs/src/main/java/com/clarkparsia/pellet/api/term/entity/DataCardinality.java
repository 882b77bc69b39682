// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataCardinality
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataCardinality.
 */
public interface DataCardinality extends ExactCardinalityRestriction {
    @Override
    int getCardinality();

    @Override
    DataProperty getProperty();

    @Override
    Datatype getQualification();
}
