// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataCardinality
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataCardinality.
 */
public interface DataCardinality extends ExactCardinalityRestriction {
    @Override
    DataProperty getProperty();

    @Override
    int getCardinality();

    @Override
    Datatype getQualification();
}
